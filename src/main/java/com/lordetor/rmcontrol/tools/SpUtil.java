/*
 * Stores and reads app settings in the private "sp_util" preferences file, choosing the typed
 * putter from the value's runtime class.
 */
package com.lordetor.rmcontrol.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.lordetor.rmcontrol.AppJava;

/**
 * Simple app-wide settings in one SharedPreferences file.
 */
public class SpUtil {

    static final String FILE_NAME = "sp_util";

    private static SharedPreferences sp() {
        return AppJava.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 读取; 未保存时返回 defValue
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, T defValue) {
        // Reads through getAll so any stored type works; the cast is unchecked, so defValue must
        // have the stored type or the caller fails when it uses the result.
        Object value = sp().getAll().get(key);
        return value == null ? defValue : (T) value;
    }

    public static void put(String key, Object value) {
        SharedPreferences.Editor editor = sp().edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other value, null included, is stored as its String.valueOf text, so null
            // becomes "null".
            editor.putString(key, String.valueOf(value));
        }
        // apply writes to disk in the background and returns at once.
        editor.apply();
    }
}
