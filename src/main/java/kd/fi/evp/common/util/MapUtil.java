/*
 * Reads loosely typed map values as String, Long or Date and returns null where the value is
 * absent. It also has HashMap factories with and without a size.
 */
package kd.fi.evp.common.util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Map工具
 */
public class MapUtil {

    public static <K, V> Map<K, V> newHashMap() {
        return new HashMap<>();
    }

    public static <K, V> Map<K, V> newHashMap(int size) {
        return new HashMap<>(size);
    }

    public static boolean isEmpty(Map<?, ?> map) {
        // A null map counts as empty, so callers need no separate null check.
        return map == null || map.isEmpty();
    }

    public static String getStr(Map<String, Object> map, String key) {
        Object value = map.get(key);
        // Any non-null value is turned into a String through its toString.
        return value == null ? null : value.toString();
    }

    /**
     * @return 数值或数字文本，不存在或为空时为null
     */
    public static Long getLong(Map<String, Object> map, String key) {
        Object value = map.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Numbers are truncated by longValue, so 12.9 gives 12. Text is trimmed before parsing, so
        // " 42 " gives 42, and non-numeric text throws NumberFormatException.
        return value == null || value.toString().isEmpty() ? null : Long.valueOf(value.toString().trim());
    }

    /**
     * @return 日期、yyyy-MM-dd文本或毫秒数
     */
    public static Date getDate(Map<String, Object> map, String key) {
        Object value = map.get(key);
        // Returns null for a missing value, and returns a Date (including java.sql.Date) as it is.
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            // A number is taken as epoch milliseconds.
            return new Date(((Number) value).longValue());
        }
        // Any other value is parsed as yyyy-MM-dd text; text that does not match throws
        // KDBizException from stringToDate.
        return DateFomatUtils.stringToDate(value.toString(), "yyyy-MM-dd");
    }
}
