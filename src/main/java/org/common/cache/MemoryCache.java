/*
 * One static HashMap shared across the process; put replaces any earlier value for the key, and
 * get returns null for an unknown key.
 */
package org.common.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * 进程内按键存放的数据，页面之间传递用。
 */
public class MemoryCache {
	private static final Map<String, Object> values = new HashMap<String, Object>();

	public static Object get(String key) {
		return values.get(key);
	}

	public static void put(String key, Object value) {
		values.put(key, value);
	}
}
