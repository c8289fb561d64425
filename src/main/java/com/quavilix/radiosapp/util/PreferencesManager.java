/*
 * Wraps one private SharedPreferences file as a singleton that must be created via
 * initializeInstance before use. It stores a first-run flag, a last-update string, a header image
 * URL and an integer counter.
 */
package com.quavilix.radiosapp.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {
    private static PreferencesManager sInstance;

    private static final String PREF_NAME = "com.radios.app.PREF_NAME";
    private static final String KEY_FIRST_TIME = "com.radios.app.FIRST_TIME";
    private static final String KEY_LAST_UPDATE = "com.radios.app.LAST_UPDATE";
    private static final String KEY_INTERSTITIAL = "com.radios.app.INTERSTITIAL";

    private static final String URL_HEADER_IMAGE = "url_header_image";

    private final SharedPreferences mPref;

    private PreferencesManager(Context context) {
        this.mPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized void initializeInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PreferencesManager(context);
        }
    }

    public static synchronized PreferencesManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException(PreferencesManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }

        return sInstance;
    }

    public void setFirstTime(boolean isFirstTime) {
        // commit writes synchronously and blocks the caller, unlike the apply used for the header
        // URL.
        mPref.edit().putBoolean(KEY_FIRST_TIME, isFirstTime).commit();
    }

    public boolean isFirstTime() {
        return mPref.getBoolean(KEY_FIRST_TIME, true);
    }

    public String getUrlHeaderImage() {
        return mPref.getString(URL_HEADER_IMAGE, "");
    }
    public void setUrlHeaderImage(String url) {
        mPref.edit().putString(URL_HEADER_IMAGE, url).apply();
    }
    public void setLastUpdate(String _lastUpdate) {
          mPref.edit().putString(KEY_LAST_UPDATE, _lastUpdate).commit();
    }

    public String getLastUpdate() {
        // Returns this fixed date until setLastUpdate has stored a value.
        return mPref.getString(KEY_LAST_UPDATE, "2010-01-01");
    }
    public void setCount(Integer _count) {
        mPref.edit().putInt(KEY_INTERSTITIAL, _count).commit();
    }

    /**
     * Starts from 0 when nothing is stored, so the first call stores 1.
     */
    public void addCount() {
        int current = getCount() + 1;
        mPref.edit().putInt(KEY_INTERSTITIAL, current).commit();
    }

    public Integer getCount() {
        return mPref.getInt(KEY_INTERSTITIAL, 0);
    }

}
