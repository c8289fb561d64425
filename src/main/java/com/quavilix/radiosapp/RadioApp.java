/*
 * Application subclass that runs once per process. It starts crash reporting, sets up the cache
 * and preferences singletons, reads the country id from resources and installs the default font.
 * It then holds the country id and a header bitmap for activities that cast getApplication() to
 * it.
 */
package com.quavilix.radiosapp;

import android.app.Application;
import android.graphics.Bitmap;

import com.crashlytics.android.Crashlytics;
import com.quavilix.radiosapp.util.CacheManager;
import com.quavilix.radiosapp.util.PreferencesManager;

import io.fabric.sdk.android.Fabric;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class RadioApp extends Application {

    /**
     * Read once from the country_id string resource in onCreate; the splash screen sends it with
     * every station and image request.
     */
    private String mAppCountryId;
    /**
     * Kept in memory only; null until some caller sets it.
     */
    private Bitmap headerBitmap;
    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        // Both singletons must be initialized here, before any activity calls getInstance(),
        // because the splash screen reads them in its onStart.
        CacheManager.initializeInstance(getApplicationContext());
        PreferencesManager.initializeInstance(getApplicationContext());

        this.mAppCountryId = getString(R.string.country_id);

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(getString(R.string.font_roboto_regular))
                .setFontAttrId(R.attr.fontPath)
                .build());
    }

    public Bitmap getHeaderBitmap() {
        return headerBitmap;
    }

    public void setHeaderBitmap(Bitmap headerBitmap) {
        this.headerBitmap = headerBitmap;
    }

    public String getAppCountryId() {
        return this.mAppCountryId;
    }
}
