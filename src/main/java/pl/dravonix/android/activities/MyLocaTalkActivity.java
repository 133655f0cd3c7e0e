/*
 * Runs a chat screen for one message thread of a loca: it loads the thread from the server, shows
 * it in a list and posts new messages. onCreate takes its ids either from a notification (plain
 * loca_id and thread_id extras) or from Loca and ThreadConversation objects passed by the caller.
 * onResume then queues createMessagesRequest and, in the notification case, createLocaRequest to
 * fetch the Loca. Every request carries the tag "MyLocaTalkActivity->", and onPause cancels them
 * by that tag. The callbacks share the messages list, person, loca and the sending flag, and each
 * redraw of the list sets a new MessageAdapter.
 */
package pl.dravonix.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dravonix.android.DravoNixApplication;
import pl.dravonix.android.R;
import pl.dravonix.android.model.Loca;
import pl.dravonix.android.model.Person;
import pl.dravonix.android.model.ThreadConversation;
import pl.dravonix.android.view.LoadingView;

import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.ChatMessage;
import unnamed.MessageAdapter;
import unnamed.RequestManager;
import unnamed.SettingsStore;
import unnamed.SortComparator;

public class MyLocaTalkActivity extends AppCompatActivity {
    public SettingsStore session;
    public RelativeLayout loaderLayout;
    public LoadingView loadingView;
    public ListView listView;
    public EditText messageInput;
    public RelativeLayout sendButton;
    public ImageLoader imageLoader;
    public DisplayImageOptions displayOptions;
    public InputMethodManager inputMethodManager;
    /**
     * Null on the notification path until createLocaRequest succeeds; on the other path it is the
     * Loca passed in the extras.
     */
    public Loca loca;
    /**
     * Set only on the non-notification path; while it is null, the request builders fall back to
     * threadId and locaId.
     */
    public ThreadConversation threadConversation;
    /**
     * The other party shown by MessageAdapter. It is set from the first server message on the
     * first list rebuild and then kept until the activity is recreated.
     */
    public Person person;
    /**
     * Replaced by a new list on each rebuild in createMessagesRequest; the send callback appends
     * to whichever list is current at that moment.
     */
    public List<ChatMessage> messages;
    /**
     * Blocks a second send while one is in flight. Cleared by both send callbacks, by onPause,
     * and inside createSendRequest when building the JSON fails.
     */
    public boolean sending = false;

    /**
     * Both ids stay -1 when the matching extra is missing, and that value is then sent unchanged
     * wherever the request builders fall back to them.
     */
    public int locaId = -1;
    public int threadId = -1;
    /**
     * Decides whether onResume fetches the Loca, and whether back and up hand that Loca back
     * through setResult.
     */
    public boolean fromNotification = false;

    @Override
    public void onBackPressed() {
        // Only the notification path returns the fetched Loca, which is still null if
        // createLocaRequest has not succeeded yet.
        if(fromNotification) {
            Intent resultData = new Intent();
            resultData.putExtra("loca", loca);
            setResult(Activity.RESULT_OK, resultData);
        }
        super.onBackPressed(); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_loca_talk);
        AppLog.info("MyLocaTalkActivity->", "onCreate");
        session = DravoNixApplication.getInstance().getPrefs();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            // Read before the branch so the notification path keeps it; the other path overwrites
            // it from threadConversation.
            threadId = bundle.getInt("thread_id", -1);

            fromNotification = bundle.getBoolean("from_notification", false);
            if (fromNotification) {
                locaId = bundle.getInt("loca_id", -1);
            } else {
                // This path expects both objects in the extras, because their ids are read
                // straight away.
                loca = (Loca) bundle.get("loca");
                threadConversation = (ThreadConversation) bundle.get("thread_conversation");
                locaId = loca.getId();
                threadId = threadConversation.getId();
            }

            AppLog.info("MyLocaTalkActivity->", "onCreate bundleLocaId=" + locaId + " bundleThreadId=" + threadId);
        }

        messages = new ArrayList<>();
        // Wrapped because loca is still null here on the notification path, so toString throws and
        // the error is only logged.
        try {
            AppLog.info("MyLocaTalkActivity->", "onCreate loca: " + loca.toString());
        } catch (Exception e) {
            AppLog.error("MyLocaTalkActivity->", "onCreate loca error: " + e.toString());
        }

        initImageOptions();
        initUI();
        setTitle(R.string.title_loca_activity_my_loca_talk);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        loaderLayout = null;
        loadingView = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up mirrors onBackPressed: the result is set before finish so that the caller receives
        // it.
        if (item.getItemId() == android.R.id.home) {
            if(fromNotification) {
                Intent resultData = new Intent();
                resultData.putExtra("loca", loca);
                setResult(Activity.RESULT_OK, resultData);
            }
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public final void initUI() {
        AppLog.info("MyLocaTalkActivity->", "initUI");
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "MyLocaChatScreen");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        loaderLayout = findViewById(R.id.layout_loader);
        loadingView = findViewById(R.id.loading_view);

        listView = findViewById(R.id.list_view_messages);

        // Cleared so that createMessagesRequest takes the person from the first server message.
        person = null;

        messageInput = findViewById(R.id.edit_text_message_input);
        sendButton = findViewById(R.id.layout_button_send);

        // Routing the keyboard's done action through performClick makes it obey the same sending
        // guard and empty check as a tap.
        messageInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                sendButton.performClick();
                return true;
            }
            return false;
        });

        sendButton.setOnClickListener(view -> {
            // A tap while a send is in flight is ignored without feedback. The text is trimmed
            // first, so input made only of spaces shows the toast instead of being sent.
            if(!sending) {
                final String message = messageInput.getText().toString().trim();
                if (message.length() > 0) {
                    sending = true;
                    RequestManager.getInstance(this).addToRequestQueue(createSendRequest(message));
                } else {
                    Toast.makeText(this, getString(R.string.write_something), Toast.LENGTH_LONG).show();
                }
            }
        });

    }




    /**
     * Options that MessageAdapter uses for avatars. The profile drawable stands in while an image
     * loads and when it fails, images are cached in memory and on disk, and RGB_565 uses 2 bytes
     * per pixel instead of the 4 of ARGB_8888, at the cost of transparency.
     */
    public final void initImageOptions() {
        imageLoader = ImageLoader.getInstance();
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.profile);
        builder.showImageOnFail(R.drawable.profile);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.considerExifParams(true);
        displayOptions = builder.build();
    }


    /**
     * The null checks cover calls made after onDestroy has cleared both views.
     */
    public final void showLoader() {
        AppLog.info("MyLocaTalkActivity->", "showLoader");
        if (loaderLayout != null) {
            loaderLayout.setVisibility(View.VISIBLE);
        }
        if (loadingView != null) {
            loadingView.startLoading();
        }
    }


    public final void hideKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
    }


    public final void hideLoader() {
        AppLog.info("MyLocaTalkActivity->", "hideLoader");
        if (loaderLayout != null) {
            loaderLayout.setVisibility(View.GONE);
        }
        if (loadingView != null) {
            loadingView.stopLoading();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
        // Every request built here carries this tag, so this cancels all of them. Volley then
        // delivers neither response nor error for them, so the send guard is released here.
        RequestManager.getInstance(this).getRequestQueue().cancelAll("MyLocaTalkActivity->");
        sending = false;
        hideLoader();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.info("MyLocaTalkActivity->", "onResume");
        // On the notification path the loader stays up until the messages callback hides it; the
        // loca request never touches it.
        showLoader();

        // Runs on every resume. The callback rebuilds the list only when the server holds more
        // messages than are already shown.
        RequestManager.getInstance(this).addToRequestQueue(createMessagesRequest());

        if(fromNotification) {
            AppLog.info("MyLocaTalkActivity->", "onResume pobrac dane dla loca o id = " + locaId);
            RequestManager.getInstance(this).addToRequestQueue(createLocaRequest(locaId));
        } else {
            hideLoader();
        }
    }


    /**
     * Builds the POST for one message; the click handler queues it. It returns null, with sending
     * released, if building the body fails. On an OK status the message is appended locally rather
     * than by fetching the thread again.
     */
    public final JsonObjectRequest createSendRequest(final String message) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sender_hash", session.getUserHash());
            jsonObject.put("msg", message);
            // threadConversation is null on the notification path, so the thread_id extra is used
            // there. For example, when opened from a notification with thread_id 42, the body
            // carries 42.
            jsonObject.put("thread_id", (threadConversation == null ? threadId : threadConversation.getId()));


            JsonObjectRequest jor = new JsonObjectRequest(Request.Method.POST, getString(R.string.api_prefix) + getString(R.string.api_add_message), jsonObject,
                    response -> {

                        if (response != null) {
                            AppLog.info("MyLocaTalkActivity->", "SendMessageAsyncTask.onPostExecute response=" + response);
                            // optString gives an empty string for a missing status, so that case
                            // counts as a failure without throwing.
                            if (response.optString("status").equalsIgnoreCase("OK")) {
                                // The server's create_tm is preferred; the current local time,
                                // formatted by AppUtils, is only a fallback.
                                String create_tm = response.optString("create_tm",
                                        AppUtils.formatDateTime(new Date()));

                                ChatMessage chatMessage = new ChatMessage(
                                        message,
                                        create_tm,
                                        1);
                                messages.add(chatMessage);
                                // A draft typed while the reply was on its way stays in the input.
                                if (messageInput.getText().toString().trim().equals(message)) {
                                    messageInput.setText(null);
                                }
                                hideKeyboard();
                                if (loca != null) {
                                    loca.setWatching(true);
                                }
                                // Sorting before a fresh adapter is set places the new message
                                // where SortComparator orders it, not simply at the end.
                                Collections.sort(messages, new SortComparator());
                                listView.setAdapter(new MessageAdapter(messages,
                                        person,
                                        imageLoader,
                                        displayOptions,
                                        0));
                            } else {
                                // getString throws when the body has no response field, and the
                                // failure then passes with no toast.
                                try {
                                    Toast.makeText(this, response.getString("response"), Toast.LENGTH_LONG).show();
                                } catch (JSONException ignored) {
                                }
                            }
                        }
                        // Also reached when the response is null.
                        sending = false;
                        hideLoader();
                    },
                    error -> {
                        AppLog.error("MyLocaTalkActivity->", "getSendMessageJOR.onErrorResponse error: " + error.getMessage());
                        Toast.makeText(this, R.string.sending_failed, Toast.LENGTH_LONG).show();
                        sending = false;
                        hideLoader();
                    }
            );

            jor.setTag("MyLocaTalkActivity->");
            return jor;
        } catch (JSONException e) {
            sending = false;
            return null;
        }
    }

    /**
     * Fetches the full Loca for loca_id on the notification path. On an OK status it replaces loca
     * and sets the screen title from it. On an error or a failed status it only logs, leaving loca
     * and the title as they were.
     */
    public final JsonObjectRequest createLocaRequest(int loca_id) {

        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("lat", 200D);
            jsonObj.put("lon", 200D);
            jsonObj.put("user_hash", session.getUserHash());
            jsonObj.put("background", 0);
            jsonObj.put("loca_id", loca_id);


            JsonObjectRequest jor = new JsonObjectRequest(Request.Method.POST, getString(R.string.api_prefix) + getString(R.string.api_get_loca), jsonObj,
                    response -> {
                        boolean success = false;
                        if (response != null) {
                            AppLog.info("MyLocaTalkActivity->", "getLocaJOR.onResponse response=" + response);
                            try {
                                if (response.optString("status").equalsIgnoreCase("OK")) {
                                    loca = new Loca(response.getJSONObject("loca"));
                                    success = true;
                                }
                            } catch (JSONException ignored) {
                            }
                        }
                        if (success) {
                            AppLog.info("MyLocaTalkActivity->", "getLocaJOR.onResponse success before setPerson: " + loca.getPerson().toString());

                            setTitle(loca.getTitle());
                        }
                    },
                    error -> AppLog.error("MyLocaTalkActivity->", "getMessagesJOR.onErrorResponse error: " + error.getMessage())
            );

            jor.setTag("MyLocaTalkActivity->");
            return jor;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Builds the POST that loads the whole thread. The ids come from threadConversation; when that
     * is null the access throws, the exception is logged, and the thread_id and loca_id extras are
     * sent instead.
     */
    public final JsonObjectRequest createMessagesRequest() {

        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject();
            jsonObj.put("user_hash", session.getUserHash());
            try {
                jsonObj.put("thread_id", threadConversation.getId());
                jsonObj.put("loca_id", threadConversation.getLocaId());
            } catch (Exception e) {
                AppLog.error("MyLocaTalkActivity->", "getMessagesJOR exception e: " + e.toString());

                jsonObj.put("thread_id", threadId);
                jsonObj.put("loca_id", locaId);
            }

            JsonObjectRequest jor = new JsonObjectRequest(Request.Method.POST, getString(R.string.api_prefix) + getString(R.string.api_get_messages), jsonObj,
                    response -> {

                        if (response != null) {
                            AppLog.info("MyLocaTalkActivity->", "getMessagesJOR.onResponse response=" + response);
                            try {
                                if (response.optString("status").equalsIgnoreCase("OK")) {

                                    JSONArray serverMessageList = response.getJSONArray("thread");
                                    int serverMessageListSize = serverMessageList.length();
                                    AppLog.info("MyLocaTalkActivity->", "getMessagesJOR.onResponse messageList.size= " + messages.size() + " serverMessageList.size=" + serverMessageListSize);
                                    // Rebuild the list only when the server returned more messages than are shown
                                    if (messages.size() < serverMessageListSize) {
                                        // Example: with 5 messages shown and 6 on the server, the
                                        // list is replaced by all 6 parsed messages; with 5 and 5,
                                        // nothing changes. A message appended by the send callback
                                        // counts toward the number shown.
                                        messages = new ArrayList<>();
                                        for (int i = 0; i < serverMessageListSize; i++) {
                                            messages.add(new ChatMessage(serverMessageList.getJSONObject(i)));
                                            // Only the first message sets person, because it is
                                            // non-null after that.
                                            if (person == null) {
                                                person = new Person(serverMessageList.getJSONObject(i));
                                            }
                                        }
                                        Collections.sort(messages, new SortComparator());
                                        AppLog.info("MyLocaTalkActivity->", "getMessagesJOR.onResponse try to get Person");
                                        if (person == null) {
                                            try {
                                                AppLog.info("MyLocaTalkActivity->", "getMessagesJOR.onResponse try to get Person from threadConversation");
                                                person = threadConversation.getPerson();
                                            } catch (NullPointerException e) {
                                                AppLog.info("MyLocaTalkActivity->", "getMessagesJOR.onResponse try to get Person from new");
                                                person = new Person();
                                            }
                                        }

                                        listView.setAdapter(new MessageAdapter(messages, person, imageLoader, displayOptions, 0));
                                    }
                                } else {
                                    // A missing response field throws here and is swallowed by the
                                    // outer catch, so no toast appears; the loader is still hidden
                                    // below.
                                    Toast.makeText(this, response.getString("response"), Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException ignored) {
                            }
                        }
                        // Runs for every delivered response, including one whose JSON could not be
                        // read.
                        hideLoader();
                    },
                    error -> {
                        hideLoader();
                        AppLog.error("MyLocaTalkActivity->", "getMessagesJOR.onErrorResponse error: " + error.getMessage());
                    }
            );

            jor.setTag("MyLocaTalkActivity->");
            return jor;
        } catch (JSONException e) {
            return null;
        }
    }

}
