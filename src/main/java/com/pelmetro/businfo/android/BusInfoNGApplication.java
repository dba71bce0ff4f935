/*
 * Application class that creates one analytics Tracker on first request, which AutoCheck uses to
 * send its events, and logs the memory callbacks it receives.
 */
package com.pelmetro.businfo.android;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class BusInfoNGApplication extends Application {
    private Tracker tracker;

    /**
     * Synchronized so callers on the UI thread and on AutoCheck's download thread get the same
     * single tracker.
     */
    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker("UA-XXXXXXXX-X");
        }
        return tracker;
    }

    @Override
    public void onLowMemory() {
        Log.i(this.getClass().getSimpleName(), "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        Log.i(this.getClass().getSimpleName(), "onTrimMemory: "+level);
        super.onTrimMemory(level);
    }
}
