package com.velrefen;

import android.app.Application;
import android.util.Log;

/**
 * The app's Application. Its analytics hits are written to the log only: no analytics service is
 * rebuilt here.
 */
public class TaclConApplication extends Application {
    private static final String TAG = TaclConApplication.class.getSimpleName();

    public void trackEvent(String screen, String category, String label) {
        Log.i(TAG, "event: " + screen + " / " + category + " / " + label);
    }

    public void trackScreenOpen(String screenName) {
        Log.i(TAG, "screen: " + screenName);
    }
}
