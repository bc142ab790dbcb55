/*
 * Wraps one private SharedPreferences file, reached through the application singleton, with typed
 * put and get helpers. putValue chooses the editor method from the runtime class of the value and
 * commits at once. getValueAsString first checks that the key exists, then reads it as the named
 * type and turns the result into text.
 */
package com.priravo.preventfraud.contentProvider;

import android.content.Context;
import android.content.SharedPreferences;

import com.priravo.preventfraud.config.MyApplication;

public class PreferenceHelper {
    private static final String PREFERENCE_NAME = "com.priravo.preventFraud";

    /**
     * Needs MyApplication.onCreate to have run first; before that, getInstance throws.
     */
    public static SharedPreferences getPreferences() {
        return MyApplication.getInstance().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Only Boolean, String, Integer, Long and Float values are stored. A null or any other type
     * writes nothing, but commit still runs.
     */
    public static synchronized <T> void putValue(String key, T value) {
        SharedPreferences pref = getPreferences();
        if (pref == null) {
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        }
        // commit writes synchronously before returning, and its success result is not used here.
        editor.commit();
    }

    /**
     * Returns an empty string for an absent key, null for an unknown type name, and otherwise the
     * stored value as text. For example, a key stored as int 5 and read with type "INT" gives "5",
     * because the type name is matched without regard to case.
     */
    public static String getValueAsString(String key, String type) {
        if (!contains(key)) {
            return "";
        } else {
            if (type.equalsIgnoreCase("string")) {
                return getString(key, "");
            } else if (type.equalsIgnoreCase("boolean")) {
                return getBoolean(key, false) + "";
            } else if (type.equalsIgnoreCase("int")) {
                return getInt(key, 0) + "";
            } else if (type.equalsIgnoreCase("long")) {
                return getLong(key, 0) + "";
            } else if (type.equalsIgnoreCase("float")) {
                return getFloat(key, 0) + "";
            } else {
                return null;
            }
        }
    }

    private static String getString(String key, String value) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return value;
        }

        return preferences.getString(key, value);
    }

    /**
     * Each getter falls back to the caller's default when the preference file is unavailable or
     * the key is missing.
     */
    public static int getInt(String key, int value) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return value;
        }

        return preferences.getInt(key, value);
    }

    private static float getFloat(String key, float value) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return value;
        }

        return preferences.getFloat(key, value);
    }

    public static boolean getBoolean(String key, boolean value) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return value;
        }

        return preferences.getBoolean(key, value);
    }

    private static long getLong(String key, long value) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return value;
        }

        return preferences.getLong(key, value);
    }

    /**
     * Lets getValueAsString tell an absent key apart from one that holds the default, such as a
     * stored false versus no entry at all.
     */
    private static boolean contains(String key) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return false;
        }

        return preferences.contains(key);
    }
}
