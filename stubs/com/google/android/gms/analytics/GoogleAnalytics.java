// Stand-in for Google Analytics v4's GoogleAnalytics: activity starts and stops go to the device log.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {

    private static final String TAG = "GoogleAnalytics";

    private static GoogleAnalytics instance;

    /**
     * The context is ignored here, while the library's getInstance uses it to set up the shared
     * instance.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void reportActivityStart(Activity activity) {
        Log.i(TAG, "Activity started: " + activity.getClass().getName());
    }

    public void reportActivityStop(Activity activity) {
        Log.i(TAG, "Activity stopped: " + activity.getClass().getName());
    }
}
