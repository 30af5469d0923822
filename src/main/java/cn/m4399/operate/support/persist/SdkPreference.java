/*
 * Wraps Android SharedPreferences for the SDK. Static getters and setters for strings, booleans
 * and ints work on one fixed file. An instance made by instance(name) reads and writes floats in
 * its own named file. Every call looks up the app context again through preferences(name), so
 * nothing is cached, and a call made before AlContext has a context returns the default or drops
 * the write. Static writes use apply and give no result, while putFloat returns an editor for the
 * caller to finish.
 */
package cn.m4399.operate.support.persist;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.support.AlContext;

import java.util.Set;

/**
 * The SDK's shared preferences: the static methods use the SDK's own file, {@link #instance(String)}
 * a file of the given name. Before the app context exists reads give the default and writes do
 * nothing.
 */
public class SdkPreference {
    /**
     * File behind every static get, set and rm; instance methods use it only when created with
     * this same name.
     */
    private static final String DEFAULT_NAME = "sdk_preference";

    private final String name;

    private SdkPreference(String name) {
        this.name = name;
    }

    /**
     * Makes a new object on each call. It holds only the file name, so an object made before the
     * app context exists works once the context appears, because the lookup happens on every call.
     */
    public static SdkPreference instance(String name) {
        return new SdkPreference(name);
    }

    /**
     * Returns null while AlContext has no app context; every caller checks for that and takes its
     * default or no-write branch. MODE_PRIVATE keeps the file to this app.
     */
    private static SharedPreferences preferences(String name) {
        final Context context = AlContext.appContext();
        return context == null ? null : context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String get(String key, String def) {
        final SharedPreferences preferences = preferences(DEFAULT_NAME);
        return preferences == null ? def : preferences.getString(key, def);
    }

    public static boolean get(String key, boolean def) {
        final SharedPreferences preferences = preferences(DEFAULT_NAME);
        return preferences == null ? def : preferences.getBoolean(key, def);
    }

    public static int get(String key, int def) {
        final SharedPreferences preferences = preferences(DEFAULT_NAME);
        return preferences == null ? def : preferences.getInt(key, def);
    }

    public static void set(String key, String value) {
        final SharedPreferences preferences = preferences(DEFAULT_NAME);
        if (preferences != null) {
            // apply queues the write and returns at once, so a failed disk write is not reported
            // to the caller.
            preferences.edit().putString(key, value).apply();
        }
    }

    public static void set(String key, boolean value) {
        final SharedPreferences preferences = preferences(DEFAULT_NAME);
        if (preferences != null) {
            preferences.edit().putBoolean(key, value).apply();
        }
    }

    public static void set(String key, int value) {
        final SharedPreferences preferences = preferences(DEFAULT_NAME);
        if (preferences != null) {
            preferences.edit().putInt(key, value).apply();
        }
    }

    public static void rm(String key) {
        final SharedPreferences preferences = preferences(DEFAULT_NAME);
        if (preferences != null) {
            preferences.edit().remove(key).apply();
        }
    }

    public float getFloat(String key, float def) {
        final SharedPreferences preferences = preferences(name);
        return preferences == null ? def : preferences.getFloat(key, def);
    }

    /**
     * The editor holding the change; the caller applies it. Before the app context exists the
     * editor keeps nothing.
     */
    public SharedPreferences.Editor putFloat(String key, float value) {
        final SharedPreferences preferences = preferences(name);
        // Only the float is staged on the returned editor; nothing reaches the file until the
        // caller calls apply or commit on it.
        return preferences == null ? new NoEditor() : preferences.edit().putFloat(key, value);
    }

    /**
     * The editor for writes before the app context exists: each change is dropped.
     */
    private static class NoEditor implements SharedPreferences.Editor {
        @Override
        public SharedPreferences.Editor putString(String key, String value) {
            return this;
        }

        @Override
        public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
            return this;
        }

        @Override
        public SharedPreferences.Editor putInt(String key, int value) {
            return this;
        }

        @Override
        public SharedPreferences.Editor putLong(String key, long value) {
            return this;
        }

        @Override
        public SharedPreferences.Editor putFloat(String key, float value) {
            return this;
        }

        @Override
        public SharedPreferences.Editor putBoolean(String key, boolean value) {
            return this;
        }

        @Override
        public SharedPreferences.Editor remove(String key) {
            return this;
        }

        @Override
        public SharedPreferences.Editor clear() {
            return this;
        }

        /**
         * false reports that nothing was written, which matches the dropped changes.
         */
        @Override
        public boolean commit() {
            return false;
        }

        @Override
        public void apply() {
        }
    }
}
