/*
 * Static helpers over one private SharedPreferences file named by Constants.SP_NAME. save picks
 * the typed put from the value's runtime class and commits synchronously. get returns a stored
 * value as text, chosen by a type tag from Constants. The other getters return the supplied
 * default when no preferences object is available.
 */
package com.priravo.preventfraud.contentProvider;

import android.content.Context;
import android.content.SharedPreferences;

import com.priravo.preventfraud.config.Constants;
import com.priravo.preventfraud.config.MyApplication;

public class SPHelper{
    public static SharedPreferences getSP(){
        return MyApplication.getInstance().getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so concurrent saves do not interleave; a value of any other class, or null,
     * writes nothing but still commits.
     */
    public static synchronized <T> void save(String key, T t) {
        SharedPreferences sp = getSP();
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();

            if (t instanceof Boolean) {
                edit.putBoolean(key, (Boolean) t);
            } else if (t instanceof String) {
                edit.putString(key, (String) t);
            } else if (t instanceof Integer) {
                edit.putInt(key, (Integer) t);
            } else if (t instanceof Long) {
                edit.putLong(key, (Long) t);
            } else if (t instanceof Float) {
                edit.putFloat(key, (Float) t);
            }
            // commit writes to disk before returning, unlike apply.
            edit.commit();
        }
    }

    public static String get(String key, String type) {
        // A missing key gives an empty string for every type, so callers cannot tell it apart from
        // a stored empty string.
        if (!contains(key)) {
            return "";
        }

        // Tags are compared ignoring case. Example: an int 3 saved under a key and read with tag
        // "INT" returns "3", and a tag that matches none returns null. Asking for a type other
        // than the stored one makes SharedPreferences throw ClassCastException.
        if (type.equalsIgnoreCase(Constants.TYPE_STRING)) {
            return getString(key, "");
        } else if (type.equalsIgnoreCase(Constants.TYPE_BOOLEAN)) {
            return getBoolean(key, false) + "";
        } else if (type.equalsIgnoreCase(Constants.TYPE_INT)) {
            return getInt(key, 0) + "";
        } else if (type.equalsIgnoreCase(Constants.TYPE_LONG)) {
            return getLong(key, 0) + "";
        } else if (type.equalsIgnoreCase(Constants.TYPE_FLOAT)) {
            return getFloat(key, 0) + "";
        }

        return null;
    }

    private static String getString(String key, String defValue) {
        SharedPreferences sp = getSP();
        if (sp != null) {
            return sp.getString(key, defValue);
        }
        return defValue;
    }

    public static int getInt(String key, int defValue) {
        SharedPreferences sp = getSP();
        if (sp != null) {
            return sp.getInt(key, defValue);
        }
        return defValue;
    }

    private static float getFloat(String key, float defValue) {
        SharedPreferences sp = getSP();
        if (sp != null) {
            return sp.getFloat(key, defValue);
        }
        return defValue;
    }

    public static boolean getBoolean(String key, boolean defValue) {
        SharedPreferences sp = getSP();
        if (sp != null) {
            return sp.getBoolean(key, defValue);
        }
        return defValue;
    }

    private static long getLong(String key, long defValue) {
        SharedPreferences sp = getSP();
        if (sp != null) {
            return sp.getLong(key, defValue);
        }
        return defValue;
    }

    private static boolean contains(String key) {
        SharedPreferences sp = getSP();
        if (sp != null) {
            return sp.contains(key);
        }
        return false;
    }

    /**
     * Removes one key and commits synchronously; a missing key leaves the file unchanged.
     */
    public static void remove(String key) {
        SharedPreferences sp = getSP();
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.remove(key);
            edit.commit();
        }
    }


    /**
     * Deletes every key in this preferences file at once.
     */
    public static void clear() {
        SharedPreferences sp = getSP();
        SharedPreferences.Editor edit = sp.edit();
        edit.clear();
        edit.commit();
    }
}
