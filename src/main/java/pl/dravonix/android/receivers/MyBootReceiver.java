/*
 * Logs each broadcast it receives and does nothing more: it neither sets the alarm nor starts the
 * location service.
 */
package pl.dravonix.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.AppLog;

public class MyBootReceiver extends BroadcastReceiver {

    public static String logTag = "MyBootReceiver->";

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.info(logTag, "onReceive");
    }
}
