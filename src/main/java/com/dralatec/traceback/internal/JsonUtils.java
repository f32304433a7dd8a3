/*
 * Static helpers over org.json types: deep copying by a serialize-and-reparse round trip, shallow
 * key merging, conversion to Java lists and maps, in-place truncation of long string values,
 * building a four-field record, and matching a string or key set against arrays of patterns or
 * names. truncateStrings, truncateArray and truncateValue recurse into one another, so nesting of
 * any depth is walked. Failures inside org.json calls are mostly caught and either logged through
 * LogUtils or turned into an empty or null result rather than thrown. The only shared state is a
 * static character table read by the private string helper.
 */
package com.dralatec.traceback.internal;

import com.dralatec.traceback.LogUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {

    /**
     * Source characters for decodeString, which copies a slice of it chosen by its parameters.
     */
    private static char[] charTable = {};

    public static JSONObject copy(JSONObject source) {
        return copyJson(source, false);
    }

    /**
     * Serializing and reparsing makes nested objects and arrays independent of source; a null
     * source or a parse failure yields a new empty object, never null, and removeInternal strips
     * JsonKeys.INTERNAL_KEY from the copy only.
     */
    public static JSONObject copyJson(JSONObject source, boolean removeInternal) {
        if (source == null) {
            return new JSONObject();
        }
        try {
            JSONObject copy = new JSONObject(source.toString());
            if (removeInternal) {
                copy.remove(JsonKeys.INTERNAL_KEY);
            }
            return copy;
        } catch (JSONException e) {
            // an unparsable copy falls back to an empty object
        }
        return new JSONObject();
    }

    public static JSONObject merge(JSONObject base, JSONObject source) {
        return mergeInto(base, source, false);
    }

    /**
     * Shallow merge: each top-level key of source overwrites the same key in base, which is
     * mutated and returned, while nested values stay shared with source; a null source leaves base
     * untouched, with INTERNAL_KEY not removed either.
     */
    public static JSONObject mergeInto(JSONObject base, JSONObject source, boolean removeInternal) {
        if (source != null) {
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    base.put(key, source.get(key));
                } catch (JSONException e) {
                    // A failing put is logged and skipped so the remaining keys still merge.
                    LogUtils.LogError(decodeString("", new int[]{}, false).intern(), decodeString("", new int[]{}, true).intern(), e);
                }
            }
            if (removeInternal) {
                base.remove(JsonKeys.INTERNAL_KEY);
            }
        }
        return base;
    }

    /**
     * The cast to T is unchecked, so a type mismatch only surfaces as a ClassCastException when
     * the caller reads an element; entries for which opt returns null are dropped, so the list can
     * be shorter than the array.
     */
    public static <T> List<T> toList(JSONArray jsonArray) {
        List<T> list = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                @SuppressWarnings("unchecked")
                T t = (T) jsonArray.opt(i);
                if (t != null) {
                    list.add(t);
                }
            }
        }
        return list;
    }

    /**
     * Falls back to defaultValue when the key is absent or not an array; the elements are not
     * checked to be strings.
     */
    public static List<String> getStringList(JSONObject jsonObject, String name, List<String> defaultValue) {
        JSONArray jsonArray = jsonObject.optJSONArray(name);
        if (jsonArray == null) {
            return defaultValue;
        }
        return toList(jsonArray);
    }

    /**
     * Every string value longer than length is cut to its first length characters plus a suffix,
     * and nested objects and arrays are edited in place; for example, with length 3, "abcdef"
     * becomes "abc" plus the suffix, while "ab" stays as it is.
     */
    public static void truncateStrings(JSONObject json, final int length) {
        try {
            JSONArray names = json.names();
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    String key = names.optString(i);
                    // truncateValue returns null for containers, which it has already processed,
                    // and for non-string values, so those keys are left unchanged.
                    String value = truncateValue(json.opt(key), length);
                    if (value != null) {
                        // an empty string is stored as null, which removes the key
                        if (value.equals("")) {
                            value = null;
                        }
                        json.put(key, value);
                    }
                }
            }
        } catch (JSONException e) {
            // An exception ends the walk at the key where it occurred, leaving later keys
            // untruncated.
            LogUtils.LogError(decodeString("", new int[]{}, false).intern(), decodeString("", new int[]{}, true).intern(), e);
        }
    }

    /**
     * Replaces strings at their own index, so the array keeps its length and order; containers and
     * other values are left in their slots.
     */
    private static void truncateArray(JSONArray array, final int length) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            String value = truncateValue(array.opt(i), length);
            if (value == null) {
                continue;
            }
            array.put(i, value);
        }
    }

    /**
     * Returns a replacement only for strings; for containers it recurses and returns null so
     * callers do not overwrite them.
     */
    private static String truncateValue(Object value, final int length) throws JSONException {
        if (value instanceof JSONObject) {
            truncateStrings((JSONObject) value, length);
        } else if (value instanceof JSONArray) {
            truncateArray((JSONArray) value, length);
        } else if (value instanceof String) {
            String str = (String) value;
            return str.length() > length ? str.substring(0, length) + decodeString("", new int[]{}, false).intern() : str;
        }
        return null;
    }

    /**
     * Returns null rather than a partial map if reading any value as a string throws, and json
     * must be non-null because keys() is called on it outside the catch.
     */
    public static Map<String, String> toMap(JSONObject json) {
        Map<String, String> attrs = new HashMap<>();
        final Iterator<String> keys;
        try {
            keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                attrs.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            return null;
        }
        return attrs;
    }

    public static JSONObject createRecord(final int index, final int level, final long start, final long end) {
        JSONObject record = new JSONObject();
        // Any start of -1 or below marks an empty record, so all four fields become -1 and index,
        // level and end are ignored; for example, start -5 gives four -1 values, while start 0
        // keeps the given numbers.
        if (start <= -1) {
            try {
                record.put(decodeString("", new int[]{}, true).intern(), -1);
                record.put(decodeString("", new int[]{}, true).intern(), -1);
                record.put(decodeString("", new int[]{}, false).intern(), -1);
                record.put(decodeString("", new int[]{}, false).intern(), -1);
            } catch (JSONException e) {
                LogUtils.LogError(decodeString("", new int[]{}, false).intern(), decodeString("", new int[]{}, false).intern(), e);
            }
        } else {
            try {
                record.put(decodeString("", new int[]{}, true).intern(), index);
                record.put(decodeString("", new int[]{}, true).intern(), level);
                record.put(decodeString("", new int[]{}, false).intern(), start);
                record.put(decodeString("", new int[]{}, false).intern(), end);
            } catch (JSONException e) {
                LogUtils.LogError(decodeString("", new int[]{}, false).intern(), decodeString("", new int[]{}, false).intern(), e);
            }
        }
        return record;
    }

    /**
     * Each pattern must match the whole string, as String.matches requires, so value "ab" does not
     * match pattern "a"; the scan stops at the first match, and an invalid pattern throws out of
     * this method.
     */
    public static boolean matchesAny(String value, JSONArray patterns) {
        if (value != null && patterns != null) {
            for (int i = 0; i < patterns.length(); i++) {
                if (value.matches(patterns.optString(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Array order sets priority: the first listed name present in json wins, and null means none
     * was found or an argument was null.
     */
    public static String findFirstKey(final JSONObject json, final JSONArray keys) {
        if (json != null && keys != null) {
            for (int i = 0; i < keys.length(); i++) {
                String key = keys.optString(i);
                if (json.has(key)) return key;
            }
        }

        return null;
    }

    // Rebuilds an obfuscated string from the character table.
    private static String decodeString(String encoded, int[] params, boolean reverse) {
        if (params.length < 4) return "";
        byte[] bits;
        if (encoded != null) {
            try {
                bits = encoded.getBytes("");
            } catch (UnsupportedEncodingException e) {
                throw sneakyThrow(e);
            }
        } else
            bits = null;
        int offset = params[0];
        int length = params[1];
        int shift = params[2];
        int rotation = params[3];
        char[] table = charTable;
        char[] chars = new char[length];
        System.arraycopy(table, offset, chars, 0, length);
        if (bits != null) {
            int index = 0;
            char previous = 0;
            char[] buffer = new char[length];
            while (index < length) {
                if (bits[index] == 1)
                    buffer[index] = (char)((chars[index] << 1) + 1 - previous);
                else
                    buffer[index] = (char)((chars[index] << 1) - previous);
                previous = buffer[index];
                index++;
            }
            chars = buffer;
        }
        if (rotation > 0) {
            char[] buffer = new char[length];
            System.arraycopy(chars, 0, buffer, 0, length);
            int split = length - rotation;
            System.arraycopy(buffer, 0, chars, split, rotation);
            System.arraycopy(buffer, rotation, chars, 0, split);
        }
        if (reverse) {
            char[] buffer = new char[length];
            for (int index = 0; index < length; index++) {
                buffer[index] = chars[(length - index) - 1];
            }
            chars = buffer;
        }
        if (shift > 0) {
            for (int index = 0; index < length; index++) {
                chars[index] -= params[2];
            }
        }
        return new String(chars);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure makes the cast a no-op, so the original checked exception propagates
        // unchanged; the RuntimeException return type lets callers write throw sneakyThrow(e) to
        // satisfy flow analysis.
        throw (T) thrown;
    }
}
