/*
 * Runs push-token registration on the IntentService worker. onHandleIntent loads the SettingsStore
 * into session and requests the instance id asynchronously. The completion callback saves the
 * token in prefs and in the token field, and calls sendRegistrationToServer only when a user hash
 * is stored. That method posts a JSON body through ApiRequest, or marks the token unsent when
 * offline. onResponse and onErrorResponse read session and token, so onHandleIntent must set both
 * first.
 */
package pl.dravonix.android.fcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import pl.dravonix.android.DravoNixApplication;
import pl.dravonix.android.R;

import unnamed.ApiRequest;
import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.SettingsStore;

/**
 * Fetches the push token and, when a user hash is stored, posts it to the push register endpoint. It
 * is its own Volley listener.
 */
public class RegistrationIntentService
    extends IntentService
    implements Response.Listener<String>,
               Response.ErrorListener {

  private static final String TAG = "RegistrationIntentService->";

  /**
   * Assigned in onHandleIntent; the Volley callbacks dereference it.
   */
  public SettingsStore session;
  /**
   * Set from the Firebase result so onResponse can save again the exact token that was posted.
   */
  public String        token = null;

  public RegistrationIntentService() {
    // The name passed to IntentService labels its worker thread.
    super(TAG);
    AppLog.debug(TAG, " GCM RegistrationIntentService");
  }

  //--------------------------------------- REST REQUESTS/RESPONSES CALLBACKS --->>

  @Override
  public void onResponse(String response) {

    AppLog.debug(
        TAG,
        "onResponse: " + response
    );

    JSONObject jsResponse;

    try {
      jsResponse = new JSONObject(response);
    } catch (JSONException e) {
      // An unparseable body becomes an empty object, whose missing status yields "" and lands in
      // the failure branch.
      jsResponse = new JSONObject();
    }

    // Only status "OK", in any case, stores the token again. The token-sent flag tracks the
    // outcome: false on a bad status, a network error or no network.
    if (jsResponse.optString("status", "").equalsIgnoreCase("OK")) {
      AppLog.debug(
          TAG,
          "onResponse successful send to server"
      );
      session.setPushToken(token);
      session.setPushTokenSent(true);
    } else {
      AppLog.debug(
          TAG,
          "onResponse error"
      );
      session.setPushTokenSent(false);
    }
  }

  @Override
  public void onErrorResponse(VolleyError error) {

    AppLog.debug(
        TAG,
        "onErrorResponse, don't save token to prefs"
    );
    // Only the sent flag changes; the token already saved in onHandleIntent stays in prefs.
    session.setPushTokenSent(false);
  }

  //--------------------------------------- INTERNAL --->>

  public final void sendRegistrationToServer(
      String userHash,
      String pushRegistrationId,
      Context ctx
  ) {
    // Language code of the default locale, for example "pl" for a Polish locale.
    String lng = Locale.getDefault().getLanguage().trim();
    JSONObject jsonRequest = new JSONObject();
    try {
      jsonRequest.put("user_hash", userHash);
      jsonRequest.put("lang", lng);
      jsonRequest.put("platform", "android");
      jsonRequest.put("push_registration_id", pushRegistrationId);
      AppLog.debug(
          TAG,
          "sendRegistrationToServer jsonRequest prepared"
      );
    } catch (JSONException e) {
      AppLog.error(
          TAG,
          "sendRegistrationToServer exception: " + e.toString()
      );
    }
    // Without a network nothing is posted and the sent flag is cleared at once, so neither
    // listener is called.
    if (AppUtils.isNetworkAvailable(ctx)) {
      // The service passes itself as both the success and the error listener, so the outcome
      // arrives in onResponse or onErrorResponse.
      ApiRequest.send(
          Request.Method.POST,
          getString(R.string.api_url) + getString(R.string.api_push_register),
          jsonRequest.toString(),
          this,
          this,
          ctx
      );
    } else {
      session.setPushTokenSent(false);
    }
  }

  @Override
  public void onHandleIntent(Intent intent) {

    AppLog.debug(TAG, "GCM onHandleIntent");
    // Must come before the Firebase request, because the completion callback and the Volley
    // listeners all use session.
    session = DravoNixApplication.getInstance().getPrefs();

    try {
      // onComplete runs later, after this call returns, so the catch below only sees exceptions
      // from starting the request, not from the callback.
      FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
        @Override
        public void onComplete(Task<InstanceIdResult> task) {
          if (!task.isSuccessful()) {
            AppLog.debug(
                TAG,
                "getInstanceId failed",
                task.getException());
            // On failure nothing is saved or sent, and the sent flag is left as it was.
            return;
          }

          token = task.getResult().getToken();

          AppLog.debug(
              TAG,
              "GCM Registration Token received");

          // Saved before the user check, so the token is kept even when no user hash is stored.
          session.setPushToken(token);

          // The stored user hash is sent as user_hash.
          String userHash = session.getUserHash();
          if (userHash != null) {
            AppLog.debug(
                TAG,
                "User present, send GCM token to prefs"
            );
            sendRegistrationToServer(
                userHash,
                token,
                getApplicationContext()
            );
          } else {
            AppLog.debug(
                TAG,
                "No user, just save GCM token to prefs"
            );
          }
        }
      });
    } catch (Exception e) {
      AppLog.debug(
          TAG,
          "Failed to complete token refresh"
      );
      // Sets the stored token to an empty string when the request could not be started.
      session.setPushToken("");
      e.printStackTrace();
    }
  }
}
