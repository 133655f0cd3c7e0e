// Stand-in for Firebase Analytics: events are written to the device log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    public static final class Param {
        public static final String ITEM_NAME = "item_name";
        public static final String VALUE = "value";
    }

    public static final class Event {
        public static final String VIEW_ITEM = "view_item";
    }

    /**
     * The context argument is ignored in this stub, while the library's getInstance uses it to
     * reach the app.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "Logging event: " + name + " " + params);
    }
}
