/*
 * Wraps org.json parsing, reads, writes, copying and comparison so that callers get null, a
 * skipped write or false instead of an exception. Typed getters rely on org.json's own coercion
 * and swallow failures silently, while parse, put and copy failures are logged at warning level.
 * jsonObjectsEqual and jsonArraysEqual call each other to compare nested objects and arrays by
 * structure, and objectOfType gives a strict class-checked read with no coercion.
 */
package com.melvalor.android.internal.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvalor.android.LogLevel;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil {

    private static final String TAG = "JSONUtil";

    /**
     * Gets a {@code JSONObject} representation of a JSON string.
     *
     * @param string JSON string
     * @return JSON object. If string is null, empty or invalid, returns null.
     */
    @Nullable
    public static JSONObject jsonObjectFromString(@NonNull String string) {
        if (!StringUtil.isValid(string)) {
            Logger.log(LogLevel.WARN, TAG, null, "JSONObject: string null/empty");
            return null;
        }

        try {
            // A string holding a JSON array rather than an object also fails here and returns
            // null.
            return new JSONObject(string);
        } catch (Exception e) {
            Logger.log(LogLevel.WARN, TAG, e, "JSONObject: Couldn't deserialize : ", string);
            return null;
        }
    }

    @Nullable
    public static JSONObject shallowCopy(@NonNull JSONObject object) {
        if (object == null) {
            return null;
        }

        // names() is null for an object with no keys; in that case the same instance is returned
        // rather than a copy, so writes to the result change the input.
        JSONArray namesArray = object.names();
        if (namesArray == null) {
            return object;
        }

        try {
            String[] names = new String[namesArray.length()];
            for (int i = 0; i < names.length; ++i) {
                names[i] = namesArray.optString(i);
            }

            // Copies only the top-level mappings, so nested objects and arrays are shared between
            // the copy and the original.
            return new JSONObject(object, names);
        } catch (Exception e) {
            Logger.log(LogLevel.WARN, TAG, e, "JSONObject: Error making shallow copy of ",
                    object.toString());
            return null;
        }
    }

    public static void put(@NonNull JSONObject object,
                           @NonNull String key,
                           @Nullable Object value) {
        // A key that StringUtil.isValid rejects is refused with a warning, and the object is left
        // unchanged.
        if (!StringUtil.isValid(key)) {
            Logger.log(LogLevel.WARN, TAG, null, "JSONObject: Not allowing inserting null/empty ",
                    "key for value [", value == null ? null : value.toString(), "]");
            return;
        }

        try {
            // org.json rejects some values, such as a non-finite double, and that error is logged
            // rather than thrown; a null value removes any existing mapping for the key.
            object.put(key, value);
        } catch (Exception e) {
            Logger.log(LogLevel.WARN, TAG, e, "JSONObject: Error inserting [", key, "] into value [",
                    value == null ? null : value.toString(), "]");
        }
    }

    public static void putAll(@NonNull JSONObject toObject, @NonNull JSONObject fromObject) {
        if (toObject == null || fromObject == null) {
            Logger.log(LogLevel.WARN, TAG, null, "JSONObject: Put all: ",
                        toObject == null ? "toObject null " : "",
                        fromObject == null ? "fields null" : "");
            return;
        }

        Iterator<String> keys = fromObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Each value is copied by reference through put, so nested objects become shared, and
            // existing keys in toObject are overwritten.
            put(toObject, key, get(fromObject, key));
        }
    }

    @Nullable
    public static Object get(@NonNull JSONObject object,
                             @NonNull String key) {
        try {
            // A missing key yields null, while an explicit JSON null comes back as
            // JSONObject.NULL, which is not Java null.
            return object.get(key);
        } catch (Exception e) {
            // unable to get; not logged
            return null;
        }
    }

    @Nullable
    public static String getString(@NonNull JSONObject object,
                                   @NonNull String key) {
        try {
            // Other value types are converted to text, so a stored number 5 comes back as "5";
            // only a missing key gives null.
            return object.getString(key);
        } catch (Exception e) {
            // unable to get string; not logged
            return null;
        }
    }

    @Nullable
    public static Boolean getBoolean(@NonNull JSONObject object,
                                     @NonNull String key) {
        try {
            // Accepts a boolean or the strings "true" and "false" in any letter case; anything
            // else returns null.
            return object.getBoolean(key);
        } catch (Exception e) {
            // unable to get boolean; not logged
            return null;
        }
    }

    @Nullable
    public static Integer getInteger(@NonNull JSONObject object,
                                     @NonNull String key) {
        try {
            // Numbers and numeric strings are coerced and truncated, so 3.7 yields 3; a
            // non-numeric value returns null.
            return object.getInt(key);
        } catch (Exception e) {
            // unable to get int; not logged
            return null;
        }
    }

    @Nullable
    public static Double getDouble(@NonNull JSONObject object,
                                   @NonNull String key) {
        try {
            return object.getDouble(key);
        } catch (Exception e) {
            // unable to get double; not logged
            return null;
        }
    }

    @Nullable
    public static Long getLong(@NonNull JSONObject object,
                               @NonNull String key) {
        // Uses the same coercion as getInteger, but to 64 bits, so 3.7 yields 3L.
        try {
            return object.getLong(key);
        } catch (Exception e) {
            // unable to get long; not logged
            return null;
        }
    }

    @Nullable
    public static JSONObject getJSONObject(@NonNull JSONObject object, @NonNull String key) {
        try {
            // Nested objects are not coerced: a value that is not a JSONObject returns null.
            return object.getJSONObject(key);
        } catch (Exception e) {
            // unable to get JSON object; not logged
            return null;
        }
    }

    @Nullable
    public static JSONArray getJSONArray(@NonNull JSONObject object, @NonNull String key) {
        try {
            return object.getJSONArray(key);
        } catch (Exception e) {
            // unable to get JSON array; not logged
            return null;
        }
    }

    @Nullable
    public static Object objectOfType(@NonNull Class cls,
                                      @NonNull String keyPath,
                                      @NonNull JSONObject fromObject) {
        // The public form never logs a type mismatch; only the private overload with nullLog set
        // to true does.
        return objectOfType(cls, keyPath, fromObject, false);
    }

    @Nullable
    private static Object objectOfType(@NonNull Class cls,
                                       @NonNull String keyPath,
                                       @NonNull JSONObject fromObject,
                                       boolean nullLog) {
        if (!StringUtil.isValid(keyPath) || fromObject == null || cls == null) {
            return null;
        }

        Object obj = get(fromObject, keyPath);
        if (obj == null) {
            return null;
        }

        // Accepts the exact class or any subclass or implementer, without the coercion the getters
        // apply, so Number.class matches a stored Integer while String.class against a stored 5
        // returns null.
        if (obj.getClass().equals(cls) || cls.isAssignableFrom(obj.getClass())) {
            return obj;
        }

        if (nullLog) {
            Logger.log(LogLevel.ERROR, TAG, null,
                    "keyPath: ",
                    keyPath,
                    " expected class: ",
                    cls.getSimpleName(),
                    " but found class: ",
                    obj.getClass().getSimpleName());
        }

        return null;
    }

    public static boolean jsonObjectsEqual(@Nullable JSONObject one, @Nullable JSONObject two) {
        // The same reference or two nulls count as equal; exactly one null does not.
        if (one == two) {
            return true;
        }

        if (one == null || two == null) {
            return false;
        }

        if (one.equals(two)) {
            return true;
        }

        // When the sizes are equal, finding a matching value in two for every key of one also
        // proves that two has no extra keys, so walking one direction is enough.
        if (one.length() != two.length()) {
            return false;
        }

        Iterator<String> oneKeys = one.keys();
        while (oneKeys.hasNext()) {
            String oneKey = oneKeys.next();
            Object oneValue = get(one, oneKey);
            Object twoValue = get(two, oneKey);

            if (oneValue == twoValue) {
                continue;
            }

            if (oneValue == null || twoValue == null) {
                return false;
            }

            if (oneValue instanceof JSONObject && twoValue instanceof JSONObject) {
                JSONObject oneObject = (JSONObject) oneValue;
                JSONObject twoObject = (JSONObject) twoValue;

                if (!jsonObjectsEqual(oneObject, twoObject)) {
                    return false;
                }
                continue;
            }

            if (oneValue instanceof JSONArray && twoValue instanceof JSONArray) {
                JSONArray oneArray = (JSONArray) oneValue;
                JSONArray twoArray = (JSONArray) twoValue;

                if (!jsonArraysEqual(oneArray, twoArray)) {
                    return false;
                }
                continue;
            }

            // Leaf values are compared by their own equals, so the Java type matters: Integer 1
            // and Long 1 or Double 1.0 are unequal even though they are the same JSON number.
            if (!oneValue.equals(twoValue)) {
                return false;
            }
        }

        return true;
    }


    /**
     * Gets a {@code JSONArray} representation of a JSON string.
     *
     * @param string JSON string
     * @return JSON array. If string is null, empty or invalid, returns null.
     */
    @Nullable
    public static JSONArray jsonArrayFromString(@NonNull String string) {
        if (!StringUtil.isValid(string)) {
            Logger.log(LogLevel.WARN, TAG, null, "JSONArray: string null/empty");
            return null;
        }

        try {
            // A string holding a JSON object instead of an array fails to parse and returns null.
            return new JSONArray(string);
        } catch (Exception e) {
            Logger.log(LogLevel.WARN, TAG, e, "JSONArray: Couldn't deserialize : ", string);
            return null;
        }
    }


    public static void arrayPut(@NonNull JSONArray array,
                                @NonNull Object value,
                                boolean logMessage) {
        try {
            array.put(value);
        } catch (Exception e) {
            // With logMessage false, a failure is dropped silently and the array is unchanged.
            if (logMessage) {
                Logger.log(LogLevel.WARN, TAG, e, "JSONArray: Error putting ",
                        value == null ? null : value.toString());
            }
        }
    }

    @Nullable
    public static Object arrayGet(@NonNull JSONArray array,
                                  int index) {
        try {
            // An index outside 0 to length minus 1 is caught and returns null, as it is in every
            // arrayGet variant here.
            return array.get(index);
        } catch (Exception e) {
            // unable to get
            return null;
        }
    }

    @Nullable
    public static String arrayGetString(@NonNull JSONArray array,
                                        int index) {
        try {
            return array.getString(index);
        } catch (Exception e) {
            // unable to get string
            return null;
        }
    }

    @Nullable
    public static Double arrayGetDouble(@NonNull JSONArray array,
                                        int index) {
        try {
            return array.getDouble(index);
        } catch (Exception e) {
            // unable to get double
            return null;
        }
    }

    @Nullable
    public static JSONObject arrayGetJSONObject(@NonNull JSONArray array,
                                                int index) {
        try {
            return array.getJSONObject(index);
        } catch (Exception e) {
            // unable to get json object
            return null;
        }
    }

    public static boolean jsonArraysEqual(@Nullable JSONArray one, @Nullable JSONArray two) {
        if (one == two) {
            return true;
        }

        if (one == null || two == null) {
            return false;
        }

        if (one.equals(two)) {
            return true;
        }

        if (one.length() != two.length()) {
            return false;
        }

        // Elements are compared position by position, so the same elements in another order are
        // unequal; for example, [1,2] and [2,1] differ.
        for (int ix = 0; ix < one.length(); ++ix) {
            Object oneValue = arrayGet(one, ix);
            Object twoValue = arrayGet(two, ix);

            // Equal references, including two JSONObject.NULL entries, count as a match without
            // further checks.
            if (oneValue == twoValue) {
                continue;
            }

            if (oneValue == null || twoValue == null) {
                return false;
            }

            if (oneValue instanceof JSONObject && twoValue instanceof JSONObject) {
                JSONObject oneObject = (JSONObject) oneValue;
                JSONObject twoObject = (JSONObject) twoValue;

                if (!jsonObjectsEqual(oneObject, twoObject)) {
                    return false;
                }
                continue;
            }

            if (oneValue instanceof JSONArray && twoValue instanceof JSONArray) {
                JSONArray oneArray = (JSONArray) oneValue;
                JSONArray twoArray = (JSONArray) twoValue;

                if (!jsonArraysEqual(oneArray, twoArray)) {
                    return false;
                }
                continue;
            }

            if (!oneValue.equals(twoValue)) {
                return false;
            }
        }

        return true;
    }
}
