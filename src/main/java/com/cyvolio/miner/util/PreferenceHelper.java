/*
 * Reads and writes single typed values in one private preferences file, named "miner", through one
 * shared instance. Each setter commits synchronously, so the value is stored before the call
 * returns. The getters return the caller's default for a key that was never set.
 */
package com.cyvolio.miner.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvolio.miner.app.MinerApplication;

/**
 * Typed access to the app's SharedPreferences.
 */
public class PreferenceHelper {
    private static final String PREFERENCE_NAME = "miner";
    private static final PreferenceHelper mInstance = new PreferenceHelper();

    public static PreferenceHelper getInstance() {
        return mInstance;
    }

    /**
     * Fetched on every call rather than kept in a field, so any access needs
     * MinerApplication.getInstance() to return the running application.
     */
    private SharedPreferences getPreferences() {
        return MinerApplication.getInstance().getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public void setString(String key, String value) {
        getPreferences().edit().putString(key, value).commit();
    }

    public int getInt(String key, int defValue) {
        return getPreferences().getInt(key, defValue);
    }

    public void setInt(String key, int value) {
        getPreferences().edit().putInt(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).commit();
    }
}
