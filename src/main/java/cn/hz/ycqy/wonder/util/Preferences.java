/*
 * Stores and reads the app's settings in one private SharedPreferences file, reached only through
 * the single instance that getInstance creates on first use and returns on every later call.
 */
package cn.hz.ycqy.wonder.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file.
 */
public class Preferences {
    private static Preferences instance;
    private final SharedPreferences prefs;

    /**
     * Synchronized so two threads racing on the first call cannot build two instances. The
     * application context is kept rather than the caller's, so a passed Activity is not held for
     * the life of the process.
     */
    public static synchronized Preferences getInstance(Context context) {
        if (instance == null) {
            instance = new Preferences(context.getApplicationContext());
        }
        return instance;
    }

    private Preferences(Context context) {
        prefs = context.getSharedPreferences("wonder", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background but updates the in-memory values at once, so a
        // get right after a put already sees the new value.
        prefs.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
