/*
 * Null-tolerant emptiness checks for strings, collections, arrays and maps, each treating null the
 * same as empty so callers need no separate null test.
 */
package com.syvovio.common;

import java.util.Collection;
import java.util.Map;

public class EmptyUtils {

    /**
     * 判断字符串是否为空
     */
    public static boolean isEmptyString(String str) {
        if (str == null) {
            return true;
        }
        // Trimming first makes whitespace-only input count as empty, and the literal text "null"
        // (for example " null ") is treated as empty too.
        String trimed = str.trim();
        if (trimed.length() == 0 || trimed.equals("null")) {
            return true;
        }
        return false;
    }

    /**
     * 集合大小，空集合返回0
     */
    public static int collectionSize(Collection<?> collection) {
        return isEmptyCollection(collection) ? 0 : collection.size();
    }

    public static boolean isEmptyCollection(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * 数组空判断
     */
    public static boolean isEmptyArray(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * Map空判断
     */
    public static boolean isEmptyMap(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }


}
