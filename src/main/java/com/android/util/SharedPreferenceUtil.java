/*
 * Static wrappers over a private SharedPreferences file that the caller names, so get and set see
 * each other's values only when given the same file name.
 */
package com.android.util;

import android.content.Context;

/**
 * String values kept in the preferences file named by the caller.
 */
public class SharedPreferenceUtil {

    public static String get(Context context, String name, String key, String def) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, def);
    }

    public static void set(Context context, String name, String key, String value) {
        // apply updates the in-memory values at once and writes to disk later, so a get right
        // after this set already sees the new value.
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
