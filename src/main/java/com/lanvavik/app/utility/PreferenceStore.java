/*
 * Wraps one private SharedPreferences file for string values. getString returns an empty string
 * for a missing key, and setString writes synchronously with commit through a single editor reused
 * across calls.
 */
package com.lanvavik.app.utility;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

    private SharedPreferences.Editor editor;
    private SharedPreferences preferences;

    public PreferenceStore(Context cntx) {
        preferences = cntx.getSharedPreferences("WIFI_MAP_PRO_KEY", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void setString(String key, String value) {
        editor.putString(key, value).commit();
    }
}
