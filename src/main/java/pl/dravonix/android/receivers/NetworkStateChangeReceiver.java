/*
 * Keeps the alarm in step with connectivity on each broadcast. It sets the alarm when the network
 * is available and none is set, and cancels it when the network is down and one is set. The two
 * remaining cases return without logging a change.
 */
package pl.dravonix.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.AppLog;
import unnamed.AppUtils;

public class NetworkStateChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        AppLog.info("NetworkStateChangeReceiver->", "onReceive");

        // Assigned only on the two paths that change the alarm; the early returns mean it is never
        // read unassigned.
        String alarmChange;
        if(AppUtils.isNetworkAvailable(context)) {
            AppLog.info("NetworkStateChangeReceiver->", "internet is on");
            if(AppUtils.isAlarmSet(context)) {
                // alarm jest juz wlaczony
                return;
            }else{
                AppLog.info("NetworkStateChangeReceiver->", "alarm is off");
                AppUtils.setAlarm(context);
                alarmChange = "enable alarm";
            }
        } else {
            AppLog.info("NetworkStateChangeReceiver->", "internet is off");
            if(AppUtils.isAlarmSet(context)) {
                AppLog.info("NetworkStateChangeReceiver->", "alarm is on");
                AppUtils.disableAlarm(context);
                alarmChange = "disable alarm";
            }else{
                // alarm nie jet ustawiony, nie bedzie go odwolywal
                return;
            }
        }
        // Reached only after setAlarm or disableAlarm, so the log names the change that was just
        // made.
        AppLog.info("NetworkStateChangeReceiver->", alarmChange);
    }
}
