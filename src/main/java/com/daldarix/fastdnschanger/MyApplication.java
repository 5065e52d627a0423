/*
 * Sets up process-wide services once, when the app process starts. It makes the font named by
 * Configuration the Calligraphy default, then turns on Timber debug logging.
 */
package com.daldarix.fastdnschanger;

import android.app.Application;

import com.daldarix.fastdnschanger.configuration.Configuration;

import timber.log.Timber;
import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The default font for every view that the activity's Calligraphy wrapper inflates.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/" + Configuration.APP_FONT_REGULAR)
                .setFontAttrId(R.attr.fontPath)
                .build());
        // Until a tree is planted Timber drops every log call; the debug tree sends them to
        // Logcat, tagged with the calling class.
        Timber.plant(new Timber.DebugTree());
    }
}
