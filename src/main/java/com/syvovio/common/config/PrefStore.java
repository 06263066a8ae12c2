/*
 * Key-value store with typed get and put overloads for booleans, ints and strings; ConfigStorage
 * implements it over SharedPreferences.
 */
package com.syvovio.common.config;

/**
 * 键值形式的偏好存储。
 */
public interface PrefStore {

	boolean get(String key, boolean defValue);

	int get(String key, int defValue);

	String get(String key, String defValue);

	void put(String key, boolean value);

	void put(String key, int value);

	void put(String key, String value);
}
