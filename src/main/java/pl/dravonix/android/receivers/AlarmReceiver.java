package pl.dravonix.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.AppLog;

/**
 * Only logs each broadcast; it neither schedules nor starts anything itself.
 */
public class AlarmReceiver extends BroadcastReceiver {

    public static String logTag = "AlarmReceiver->";

    public AlarmReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.info(logTag, "onReceive");
    }

}
