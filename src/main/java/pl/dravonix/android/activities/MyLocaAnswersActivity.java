/*
 * Shows one of the user's own loca items in a header (icon, title, description, created, expiry
 * and count texts) above the list of conversation threads that answered it, with a message box
 * that sends one text to every listed thread at once, plus edit and delete actions. The loca
 * arrives as the "loca" extra, or back from MyLocaTalkActivity under request code 15, and
 * populateLoca copies it into the header. onResume and every onActivityResult queue a thread-list
 * POST whose success replaces both threads and the list adapter. Every create*Request method shows
 * the loading overlay when it builds its request, and that request's listeners hide it again. All
 * requests carry the tag "MyLocaAnswersActivity->", so onPause cancels them together.
 */
package pl.dravonix.android.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dravonix.android.DravoNixApplication;
import pl.dravonix.android.R;
import pl.dravonix.android.model.Loca;
import pl.dravonix.android.model.ThreadConversation;
import pl.dravonix.android.ui.addEditLoca.AddEditLocaActivity;
import pl.dravonix.android.view.LoadingView;

import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.RequestManager;
import unnamed.SettingsStore;
import unnamed.ThreadListAdapter;

public class MyLocaAnswersActivity extends AppCompatActivity {

    public SettingsStore userSession;
    public Toolbar toolbar;

    public Loca loca;
    public EditText messageInput;
    public ListView threadListView;
    /**
     * Stays null until the first thread-list response parses, and is replaced by a fresh list on
     * each later success; the send button checks it for null and empty before sending.
     */
    public List<ThreadConversation> threads;
    public ImageView iconView;
    public ImageView sendButton;
    public RelativeLayout editButton;
    public RelativeLayout deleteButton;
    public InputMethodManager inputMethodManager;
    public TextView descriptionView;
    public TextView titleView;
    public TextView createdView;
    public TextView expiresView;
    public TextView countView;
    /**
     * Set from the "from_notification" extra; when true, onCreate opens the conversation screen
     * straight away instead of waiting for a list tap.
     */
    public boolean fromNotification = false;

    public RelativeLayout loadingLayout;
    public LoadingView loadingView;

    /**
     * Both are built in initImageLoader before any list response can arrive, and are handed to
     * every new ThreadListAdapter.
     */
    public ImageLoader imageLoader;
    public DisplayImageOptions displayOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(2131492972);

        userSession = DravoNixApplication.getInstance().getPrefs();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        initImageLoader();

        setTitle(2131689683);

        // -1 is kept when there are no extras or a key is absent, and is forwarded as is to the
        // conversation screen.
        int locaId = -1;
        int threadId = -1;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fromNotification = extras.getBoolean("from_notification", false);
            locaId = extras.getInt("loca_id", -1);
            threadId = extras.getInt("thread_id", -1);
            loca = (Loca) extras.get("loca");
        }
        // An absent "loca" extra leaves loca null, so an empty Loca is put in its place before
        // populateLoca and the request builders call its getters.
        if (loca == null) loca = new Loca();

        // bindViews must run before populateLoca, which writes into the views bound there, and
        // before anything that calls hideKeyboard, which needs inputMethodManager.
        bindViews();
        populateLoca();

        if (fromNotification) {
            Intent intent = new Intent(MyLocaAnswersActivity.this, MyLocaTalkActivity.class);
            intent.putExtra("loca_id", locaId);
            intent.putExtra("thread_id", threadId);
            intent.putExtra("from_notification", true);
            // Request code 15 is the one onActivityResult checks to take an updated loca back from
            // this screen.
            startActivityForResult(intent, 15);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also follows onCreate, so this fetches the first list and refetches it every
        // time the screen comes back to the front.
        RequestManager.getInstance(this).addToRequestQueue(createThreadListRequest());
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
        // A request cancelled by tag never delivers to its listeners, so none of them would hide
        // the overlay; hideLoading is therefore called directly afterwards.
        RequestManager.getInstance(this).getRequestQueue().cancelAll("MyLocaAnswersActivity->");
        hideLoading();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        AppLog.info("MyLocaAnswersActivity->", "onActivityResult requestCode="+requestCode+" resultCode="+resultCode);
        // Only a RESULT_OK under code 15 replaces the loca; the list refetch below runs for every
        // returned activity and result code.
        if(resultCode == RESULT_OK) {
            if(requestCode == 15) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    loca = (Loca) extras.get("loca");
                }
                if (loca == null) loca = new Loca();
                populateLoca();
            }
        }
        RequestManager.getInstance(this).addToRequestQueue(createThreadListRequest());
    }

    public final void initImageLoader() {
        imageLoader = ImageLoader.getInstance();
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // The same drawable serves as the placeholder while loading and when the URI is empty.
        builder.showImageOnLoading(2131230812);
        builder.showImageForEmptyUri(2131230812);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        // RGB_565 stores two bytes per pixel instead of the four of ARGB_8888, at the cost of
        // transparency.
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.considerExifParams(true);
        displayOptions = builder.build();
    }

    public final void bindViews() {
        loadingLayout = (RelativeLayout) findViewById(R.id.rl_loading);
        loadingView = (LoadingView) findViewById(R.id.loading);
        threadListView = (ListView) findViewById(R.id.list_messages);
        iconView = (ImageView) findViewById(R.id.icon);
        sendButton = (ImageView) findViewById(R.id.btn_send);
        editButton = (RelativeLayout) findViewById(R.id.layout_edit_loca);
        deleteButton = (RelativeLayout) findViewById(R.id.layout_delete_loca);
        titleView = (TextView) findViewById(R.id.title);
        descriptionView = (TextView) findViewById(R.id.description);
        // Lets a long description scroll inside its own TextView instead of stretching the header.
        descriptionView.setMovementMethod(new ScrollingMovementMethod());
        createdView = (TextView) findViewById(R.id.created);
        // This view receives the expiry text in populateLoca.
        expiresView = (TextView) findViewById(R.id.location);
        countView = (TextView) findViewById(R.id.count);
        messageInput = (EditText) findViewById(R.id.input_message);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        //akcja Done na klawiaturze klika przycisk wysylania
        messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendButton.performClick();
                    return true;
                }
                // Any action other than Done is left to the default handling.
                return false;
            }
        });

        threadListView.setOnItemClickListener(new ListView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ThreadConversation thread = (ThreadConversation) parent.getItemAtPosition(position);
                // The current loca id is stamped on the tapped thread before the thread is passed
                // to the conversation screen.
                thread.setLocaId(loca.getId());

                Intent intent = new Intent(MyLocaAnswersActivity.this, MyLocaTalkActivity.class);
                intent.putExtra("loca", loca);
                intent.putExtra("thread_conversation", thread);
                startActivity(intent);
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // Nothing is sent until at least one thread is loaded; createSendMessageRequest
                // depends on this because it trims a trailing comma from the joined ids.
                if(threads != null && threads.size() > 0) {
                    //pobierz tresc wiadomosci
                    final String message = messageInput.getText().toString().trim();
                    // Input that is only whitespace trims to empty and sends nothing.
                    if (message.length() > 0) {
                        RequestManager.getInstance(MyLocaAnswersActivity.this).addToRequestQueue(createSendMessageRequest(message));
                    }
                } else {
                    Toast.makeText(MyLocaAnswersActivity.this, getString(2131689876), Toast.LENGTH_LONG).show();
                }
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyLocaAnswersActivity.this, AddEditLocaActivity.class);
                // false asks the editor to edit the passed loca rather than create a new one.
                intent.putExtra("new_loca", false);
                intent.putExtra("loca", loca);
                startActivity(intent);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network check happens before the confirmation dialog; the delete request
                // itself is queued only from the dialog's positive button.
                if (AppUtils.isNetworkAvailable(MyLocaAnswersActivity.this)) {
                    showDeleteDialog();
                }
                else {
                    Toast.makeText(MyLocaAnswersActivity.this, getString(2131689875), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public final void populateLoca() {
        AppLog.info("MyLocaAnswersActivity->", "onCreateView loca:"+loca.toString());
        iconView.setImageResource(loca.getType().getWhiteIconId());
        titleView.setText(loca.getTitle());
        descriptionView.setText(loca.getDescription());

        AppLog.info("MyLocaAnswersActivity->", "onCreateView loca.createTime: "+loca.getCreateTime());
        // The text since creation is put into the format string from resources.
        createdView.setText(String.format(getString(2131689692), AppUtils.getTimeSince(loca.getCreateTime(), this)));
        // The expiry text is built from the loca's update time and time to live and appended after
        // a fixed resource prefix.
        expiresView.setText(getString(2131689663) + AppUtils.getTimeUntilLocaExpires(loca.getUpdateTime(), loca.getTimeToLive(), this));
        countView.setText(String.format(getString(2131689694), loca.getEmissions()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public final void showLoading() {
        if (loadingLayout != null) loadingLayout.setVisibility(View.VISIBLE);
        if (loadingView != null) loadingView.startLoading();
    }

    public final void hideLoading() {
        if (loadingLayout != null) loadingLayout.setVisibility(View.GONE);
        if (loadingView != null) loadingView.stopLoading();
    }

    public final void showDeleteDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(2131689588);
        alertDialogBuilder
                .setPositiveButton(2131689754,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // The dialog closes right away; the overlay shown by
                        // createDeleteLocaRequest covers the wait for the response.
                        RequestManager.getInstance(MyLocaAnswersActivity.this).addToRequestQueue(createDeleteLocaRequest());
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(2131689645,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        // AlertDialog gives access to its buttons only once it is shown, so the colours are set
        // after show().
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(2131099702));
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(2131099702));
    }

    public void hideKeyboard() {
        // Any view in the window gives the same window token, so the toolbar's token closes the
        // keyboard whichever view has focus.
        inputMethodManager.hideSoftInputFromWindow(toolbar.getWindowToken(), 0);
    }

    public final JsonObjectRequest createSendMessageRequest(final String message) {

        // The overlay appears as soon as the request is built, so the caller must queue the
        // returned request for one of its listeners to hide it again.
        showLoading();
        JSONObject message_request = new JSONObject();
        try {
            message_request.put("sender_hash", userSession.getUserHash());
            message_request.put("msg", message);
            // Thread ids are joined with a trailing comma each, e.g. ids 4, 7 and 9 give "4,7,9,",
            // and deleteCharAt drops the last character to leave "4,7,9". With no threads the
            // builder is empty and deleteCharAt(-1) throws, hence the caller's size check.
            StringBuilder thread_ids = new StringBuilder();
            for (ThreadConversation thread : threads) {
                thread_ids.append(thread.getId()).append(",");
            }
            thread_ids.deleteCharAt(thread_ids.length()-1);
            message_request.put("thread_id", thread_ids.toString());

            JsonObjectRequest getSendMessageJOR = new JsonObjectRequest(
                    Request.Method.POST, ((getString(2131689523)+getString(2131689507))),
                    message_request, new com.android.volley.Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if(response != null) {
                        AppLog.info("MyLocaAnswersActivity->", "SendMessageAsyncTask.onPostExecute response=" + response);
                        // The toast shows the server's "response" field, or "Error" when that
                        // field is missing.
                        Toast.makeText(MyLocaAnswersActivity.this, response.optString("response", "Error"),
                                Toast.LENGTH_LONG).show();
                    }
                    // The input is cleared on any delivered response, even a null one; the error
                    // path keeps the typed text so it can be sent again.
                    messageInput.setText("");
                    hideLoading();
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hideLoading();
                    AppLog.error("MyLocaAnswersActivity->",
                            "getSendMessageJOR.onErrorResponse error: " + error.getMessage());
                }
            });

            // set tag
            getSendMessageJOR.setTag("MyLocaAnswersActivity->");

            return getSendMessageJOR;

        } catch (JSONException e) { /* ignore */ }
        // Reached only when putting a value into the JSON body throws.
        return null;
    }

    public final JsonObjectRequest createThreadListRequest() {

        showLoading();

        AppLog.info("MyLocaAnswersActivity->", "getThreadConversationJOR");
        JSONObject thread_request = new JSONObject();
        try {
            thread_request.put("user_hash", userSession.getUserHash());
            thread_request.put("loca_id", loca.getId());

            JsonObjectRequest getThreadConversationJOR = new JsonObjectRequest(
                    Request.Method.POST, ((getString(2131689523)+getString(2131689517))),
                    thread_request, new com.android.volley.Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    boolean result = false;
                    if(response != null) {
                        AppLog.info("MyLocaAnswersActivity->", "getThreadConversationJOR.onPostExecute result=" + response);
                        // optString returns an empty string for a missing field, so a missing
                        // status simply fails the OK test instead of throwing.
                        String status = response.optString("status");
                        if (status.equalsIgnoreCase("OK")) {
                            try {
                                // threads and the adapter are replaced only after every entry
                                // has parsed, so a parse error leaves the previous list in both.
                                ArrayList<ThreadConversation> parsed = new ArrayList<>();
                                JSONArray threadsJson = response.getJSONArray("threads");
                                int len = threadsJson.length();
                                for(int i=0; i < len; i++){
                                    JSONObject threadJson = threadsJson.getJSONObject(i);
                                    ThreadConversation thread = new ThreadConversation(threadJson);
                                    parsed.add(thread);
                                }
                                threads = parsed;
                                result = true;
                            } catch(Exception e){
                                AppLog.error("MyLocaAnswersActivity->", "getThreadConversationJOR.onResponse exception: " + e.toString());
                            }
                        }
                    }

                    // On failure the list keeps its previous adapter, and threads keeps the
                    // previous list that the send button relies on.
                    if(result) {
                        threadListView.setAdapter(new ThreadListAdapter(threads, MyLocaAnswersActivity.this, imageLoader, displayOptions));
                    }

                    // Reached on every delivered response, so the overlay shown by this request is
                    // hidden whatever the status.
                    hideLoading();
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hideLoading();
                    AppLog.error("MyLocaAnswersActivity->",
                            "getThreadConversationJOR.onErrorResponse error: " + error.getMessage());
                }
            });

            // set tag
            getThreadConversationJOR.setTag("MyLocaAnswersActivity->");

            return getThreadConversationJOR;

        } catch (JSONException e) {
            AppLog.error("MyLocaAnswersActivity->", "getThreadConversationJOR jsonexception error: " + e.toString());
        }
        return null;
    }

    public final JsonObjectRequest createDeleteLocaRequest() {

        showLoading();

        AppLog.info("MyLocaAnswersActivity->", "getThreadConversationJOR");
        JSONObject loca_request = new JSONObject();
        try {
            loca_request.put("user_hash", userSession.getUserHash());
            // The body sends the same user hash and loca id as the thread-list request; only the
            // endpoint differs.
            loca_request.put("loca_id", loca.getId());

            JsonObjectRequest deleteLocaRequest = new JsonObjectRequest(
                    Request.Method.POST, ((getString(2131689523)+getString(2131689511))),
                    loca_request, new com.android.volley.Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if(response != null) {
                        AppLog.info("MyLocaAnswersActivity->", "getThreadConversationJOR.onPostExecute result=" + response);
                        String status = response.optString("status");
                        if (status.equalsIgnoreCase("OK")) {
                            // RESULT_OK tells whoever started this screen for a result that the
                            // loca was deleted, before the screen closes.
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            // A non-OK status shows the server's "response" text, which is empty
                            // when the field is missing.
                            Toast.makeText(MyLocaAnswersActivity.this, response.optString("response"), Toast.LENGTH_LONG).show();
                        }
                    }
                    // Runs for every delivered response, including after finish(), so the overlay
                    // is always hidden.
                    hideLoading();
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hideLoading();
                    AppLog.error("MyLocaAnswersActivity->",
                            "getThreadConversationJOR.onErrorResponse error: " + error.getMessage());
                }
            });

            // set tag
            deleteLocaRequest.setTag("MyLocaAnswersActivity->");

            return deleteLocaRequest;

        } catch (JSONException e) {
            AppLog.error("MyLocaAnswersActivity->", "getThreadConversationJOR jsonexception error: " + e.toString());
        }
        // Like the other builders, returns null only when putting a value into the JSON body
        // throws.
        return null;
    }
}
