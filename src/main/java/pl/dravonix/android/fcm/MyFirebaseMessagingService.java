/*
 * Handles Firebase Cloud Messaging callbacks. onMessageReceived reads the data payload, using
 * defaults for absent keys, and passes the body, thread id and loca id to
 * AppUtils.showChatNotification along with a flag chosen from action_type. onNewToken saves the
 * new token only if one is already stored, then starts RegistrationIntentService, which fetches
 * and registers the token itself.
 */
package pl.dravonix.android.fcm;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import pl.dravonix.android.DravoNixApplication;
import pl.dravonix.android.R;

import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.SettingsStore;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

  private static final String TAG = "MyFirebaseMessagingService->";
  /**
   * Compared case-insensitively with the message's action_type; it is public and non-final, so any
   * code can reassign it.
   */
  public static String threadActionType = "my-locas-thread";

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {

    Map<String, String> data = remoteMessage.getData();
    String notificationStr = data.containsKey("notification")
        ? data.get("notification")
        : "";
    String body = data.containsKey("body")
        ? data.get("body")
        : "";
    // Absent ids become -1; a value that is present but not numeric makes Integer.valueOf throw
    // NumberFormatException.
    int threadId = data.containsKey("thread_id")
        ? Integer.valueOf(data.get("thread_id"))
        : -1;
    int locaId = data.containsKey("loca_id")
        ? Integer.valueOf(data.get("loca_id"))
        : -1;
    String actionType = data.containsKey("action_type")
        ? data.get("action_type")
        : "";
    AppLog.debug(TAG, "onMessageReceived notificationStr: " + notificationStr);
    AppLog.debug(TAG, "onMessageReceived body: " + body);
    AppLog.debug(TAG, "onMessageReceived thread_id: " + threadId);
    AppLog.debug(TAG, "onMessageReceived loca_id: " + locaId);
    AppLog.debug(TAG, "onMessageReceived action_type: " + actionType);

    // A matching action_type passes 0 to showChatNotification; any other value, including an
    // absent one, passes 1.
    boolean myLocaThreadAction = actionType.equalsIgnoreCase(
        threadActionType
    );
    AppUtils.showChatNotification(
        getApplicationContext(),
        getString(R.string.app_name),
        body,
        false,
        myLocaThreadAction
            ? 0
            : 1,
        threadId,
        locaId,
        0,
        0,
        0
    );
  }

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);

    AppLog.debug(
        TAG,
        "Refreshed token received"
    );

    SettingsStore session = ((DravoNixApplication) getApplication()).getPrefs();

    // The token is stored only when a token is already saved, but registration is started
    // either way.
    if (session.getPushToken() != null) {
      session.setPushToken(token);
    }

    /**
     * Refresh Token
     */
    Intent intent = new Intent(
        this,
        RegistrationIntentService.class
    );
    // The service does not receive this token; it asks Firebase for the current one, saves it, and
    // posts it when a user hash is stored.
    startService(intent);
  }
}
