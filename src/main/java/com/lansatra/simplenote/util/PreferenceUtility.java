/*
 * Reads and writes typed values in one private shared-preferences file named by SP_COMMON,
 * reopened through the context passed to each call. Callers get an object through getInstance,
 * which setInstance can replace, then call a save or get method for one key, and each save commits
 * its edit at once.
 */
package com.lansatra.simplenote.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Utility class for working with shared preference.
 */
public class PreferenceUtility {
    private static PreferenceUtility instance = null;

    // Global constants value for shared preference
    public static final String SP_COMMON = "justnote_common";
    // sort note by title or note
    public static final String SP_KEY_SORT_NOTES = "sort";
    // Themes is light
    public static final String SP_KEY_THEMES_LIGHT = "light";


    protected PreferenceUtility() { }

    /**
     * Returns the object given to setInstance, or a new one on each call while none has been set.
     */
    public static PreferenceUtility getInstance() {
        return (instance == null ? new PreferenceUtility() : instance);
    }

    public static synchronized void setInstance(PreferenceUtility preferenceUtility){
        instance = preferenceUtility;
    }

    /**
     * Every method goes through here, so all keys share one file opened in private mode.
     */
    private SharedPreferences sharedPreferences(Context context) {
        return context.getSharedPreferences(SP_COMMON, Context.MODE_PRIVATE);
    }

    public void savePreference(Context context, String key, String value) {
        // commit writes synchronously on the calling thread, and its boolean result is discarded.
        sharedPreferences(context).edit().putString(key, value).commit();
    }

    public String getPreferenceString(Context context, String key) {
        // Returns null when the key was never saved.
        return sharedPreferences(context).getString(key, null);
    }

    public void savePreferenceBoolean(Context context, String key, boolean value) {
        sharedPreferences(context).edit().putBoolean(key, value).commit();
    }

    public boolean getPreferenceBoolean(Context context, String key) {
        // A missing key reads as true, not false.
        return sharedPreferences(context).getBoolean(key, true);
    }

    public void savePreferenceInteger(Context context, String key, int value) {
        sharedPreferences(context).edit().putInt(key, value).commit();
    }

    public Integer getPreferenceInteger(Context context, String key) {
        // A missing key yields 0, boxed to Integer, so this never returns null.
        return sharedPreferences(context).getInt(key, 0);
    }

    public void savePreferenceLong(Context context, String key, Long value) {
        sharedPreferences(context).edit().putLong(key, value).commit();
    }

    public Long getPreferenceLong(Context context, String key) {
        return sharedPreferences(context).getLong(key, 0);
    }

    public void removeAllPreference(Context context) {
        // Clears every key in the shared file, sort and theme included.
        sharedPreferences(context).edit().clear().commit();
    }

    public void removePreference(Context context, String key) {
        sharedPreferences(context).edit().remove(key).commit();
    }

}
