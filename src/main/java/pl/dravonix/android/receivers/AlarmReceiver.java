/*
 * A broadcast receiver that turns each received alarm into a start request for the location
 * service, which does the location lookup and the server query.
 */
package pl.dravonix.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import pl.dravonix.android.services.LocaService;

import unnamed.AppLog;

/**
 * Starts LocaService on each alarm broadcast; it schedules nothing itself.
 */
public class AlarmReceiver extends BroadcastReceiver {

    public static String logTag = "AlarmReceiver->";

    public AlarmReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.info(logTag, "onReceive");
        // startService delivers a fresh onStartCommand even to a running service, so each alarm
        // reinitialises it and queues a new delayed send.
        context.startService(new Intent(context, LocaService.class));
    }

}
