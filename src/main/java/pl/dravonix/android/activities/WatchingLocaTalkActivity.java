/*
 * Shows one loca in a screen with a map, an info header with pictures and owner details, and a
 * message thread, and syncs it with the server through Volley JSON POST requests. onCreate reads
 * the loca and its position from the intent extras and binds the views. It then asks for the map
 * asynchronously and queues emissions and thread requests through RequestManager. Every request
 * carries TAG as its Volley tag, so onPause can cancel them all, and onResume queues the thread
 * request again. A successful thread response replaces the loca, refills the message adapter when
 * the server has more messages, recentres the map and redraws the header. The callbacks share the
 * loca, messageAdapter, sending and messagesShown fields, and all of them run on the main thread.
 */
package pl.dravonix.android.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dravonix.android.DravoNixApplication;
import pl.dravonix.android.R;
import pl.dravonix.android.model.Loca;
import pl.dravonix.android.model.Person;
import pl.dravonix.android.view.LoadingView;

import unnamed.MessageAdapter;
import unnamed.LocaIcons;
import unnamed.ChatMessage;
import unnamed.AppLog;
import unnamed.SortComparator;
import unnamed.SettingsStore;
import unnamed.AppUtils;
import unnamed.RequestManager;

/**
 * Implements OnMapReadyCallback so that getMapAsync(this) in onCreate hands the map to onMapReady
 * once it has loaded.
 */
public class WatchingLocaTalkActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Serves as the log prefix and also as the Volley tag on every request built here, which is
     * what lets cancelAll(TAG) in onPause find them.
     */
    private static final String TAG = "WatchingLocaTalkActivity->";

    /**
     * Supplies the user hash that goes into the body of every request.
     */
    public SettingsStore userSession;
    public ListView messagesList;
    public MessageAdapter messageAdapter;

    public RelativeLayout infoPanel;
    public RelativeLayout chatPanel;
    public LinearLayout inputBar;
    /**
     * Set by either tab button and by sendMessage. Once it is true, a thread response that carries
     * messages no longer switches the panels.
     */
    public boolean messagesShown = false;

    /**
     * Stays null until onMapReady runs and is set back to null in onDestroy. moveMapToLocation and
     * the thread callback both check it first.
     */
    public GoogleMap map;

    public ImageView locaTypeIcon;
    public TextView locaTitle;
    public TextView locaDescription;
    public TextView distanceText;
    public TextView timeLeftText;
    public TextView createdText;
    public TextView watchersText;

    public ImageView watchIcon;
    public TextView watchLabel;

    public ImageView personAvatar;
    public TextView personName;
    public TextView personDetails;
    public Button infoTabButton;
    public Button chatTabButton;
    public View infoTabIndicator;
    public View chatTabIndicator;
    public LinearLayout picturesLayout;
    public ImageView firstPicture;
    public ImageView secondPicture;
    public ImageView thirdPicture;

    public EditText messageInput;

    /**
     * Assigned only when the intent has extras, and replaced whole by each successful thread
     * response. Without extras it stays null until then.
     */
    public Loca loca;

    /**
     * Sent as lat and lon by createLocaThreadRequest. onCreate overwrites both only from the
     * launching intent's extras.
     */
    public double latitude = 200;
    public double longitude = 200;

    /**
     * Taken from the "loca_id" extra with -1 as the default. The thread request falls back to it
     * when the loca's own id is not positive, and the notification path requests emissions by it.
     */
    public int locaId = -1;

    public Toolbar toolbar;
    public InputMethodManager inputMethodManager;
    public RelativeLayout loaderLayout;
    public LoadingView loadingView;

    public ImageLoader imageLoader;
    public DisplayImageOptions avatarOptions;
    public DisplayImageOptions pictureOptions;
    public FirebaseAnalytics analytics;
    /**
     * Blocks a second send while one is in flight; it is reset in the success callback, the error
     * callback, the JSONException path and onPause, so every outcome releases it.
     */
    public boolean sending = false;
    /**
     * When true, onCreate also queues emissions and thread requests by locaId and opens with the
     * input bar and the info panel visible.
     */
    public boolean fromNotification = false;

    /**
     * Wires the three picture slots to the gallery. Each slot passes its picture's position in the
     * filtered list from getPictureUrls, which leaves the empty slots out.
     */
    public final void bindPictureViews()
    {
        picturesLayout = findViewById(R.id.pictures_container);
        firstPicture = findViewById(R.id.loca_picture_1);
        secondPicture = findViewById(R.id.loca_picture_2);
        thirdPicture = findViewById(R.id.loca_picture_3);

        // The first slot always opens at position 0, the start of the filtered list.
        firstPicture.setOnClickListener(view -> {
            Intent intent = new Intent(WatchingLocaTalkActivity.this, GalleryActivity.class);
            intent.putExtra("picture_number", 0);
            intent.putExtra("pictures_table", getPictureUrls());
            startActivity(intent);
        });

        secondPicture.setOnClickListener(view -> {
            Intent intent = new Intent(WatchingLocaTalkActivity.this, GalleryActivity.class);
            // getPictureUrls drops an empty picture1, which moves picture2 to index 0. So this
            // slot opens at 1 only when picture1 is present: picture1 "a" and picture2 "b" give
            // index 1, while picture1 "" and picture2 "b" give index 0.
            intent.putExtra("picture_number", loca.getPicture1().length() > 0 ? 1 : 0);
            intent.putStringArrayListExtra("pictures_table", getPictureUrls());
            startActivity(intent);
        });

        thirdPicture.setOnClickListener(view -> {
            Intent intent = new Intent(WatchingLocaTalkActivity.this, GalleryActivity.class);
            // The third slot opens at the last index of the filtered list. With all three URLs
            // present that is 2; with picture2 empty the list holds two entries, so it is 1.
            intent.putExtra("picture_number", getPictureUrls().size() - 1);
            intent.putExtra("pictures_table", getPictureUrls());
            startActivity(intent);
        });
    }

    /**
     * Builds two display option sets that differ only in placeholder: the avatar image for people
     * and the no-picture image for loca pictures. Both cache in memory and on disk, decode as
     * RGB_565 (2 bytes per pixel against 4 for ARGB_8888) and follow EXIF orientation.
     */
    public final void initImageOptions()
    {
        imageLoader = ImageLoader.getInstance();

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.avatar);
        builder.showImageOnFail(R.drawable.avatar);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.considerExifParams(true);
        avatarOptions = builder.build();


        builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.ic_no_picture_yet);
        builder.showImageOnFail(R.drawable.ic_no_picture_yet);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.considerExifParams(true);

        pictureOptions = builder.build();
    }

    /**
     * The null checks let this run even if the loader views are missing. Every caller that shows
     * the loader hides it again in each callback path.
     */
    public final void showLoader()
    {
        AppLog.debug(TAG,"showLoader");
        if(loaderLayout != null)
            loaderLayout.setVisibility(View.VISIBLE);
        if(loadingView != null)
            loadingView.startLoading();
    }

    /**
     * Called from request callbacks and from onPause, so it can run several times in a row. Hiding
     * an already hidden loader changes nothing.
     */
    public final void hideLoader()
    {
        AppLog.debug(TAG,"hideLoader");
        if(loaderLayout != null)
            loaderLayout.setVisibility(View.GONE);
        if(loadingView != null)
            loadingView.stopLoading();
    }

    /**
     * Always returns false, so the watch and ban taps queue their request on every tap.
     */
    public final boolean isBusy()
    {
        return false;
    }

    /**
     * The order matters here. initImageOptions must come before the adapter is built, because
     * imageLoader and avatarOptions are handed to it. initViews must come before showLoader and
     * before any use of messagesList, the panels or the picture views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commit_contract_old);

        AppLog.debug(TAG,"onCreate");

        analytics = FirebaseAnalytics.getInstance(this);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "FollowedChatScreen");
        analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        userSession = DravoNixApplication.getInstance().getPrefs();

        toolbar = (Toolbar) this.findViewById(R.id.watch_talk_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        PreferenceManager.getDefaultSharedPreferences(this);
        ArrayList<ChatMessage> messages = new ArrayList<>();

        initImageOptions();
        initViews();

        showLoader();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map_view);
        // onMapReady is called later on the main thread, and map stays null until then. Code that
        // runs before that skips the map step.
        mapFragment.getMapAsync(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            locaId = extras.getInt("loca_id", -1);
            int threadId = extras.getInt("thread_id", -1);
            fromNotification = extras.getBoolean("from_notification", false);

            // Reads the Loca object passed in the extras. If it is absent, an empty Loca is used,
            // so loca is non-null from here on whenever extras exist.
            loca = (Loca) extras.get("loca");
            if(loca == null)
            {
                loca = new Loca();
            }

            // A missing position keeps the 200 defaults, as on the notification path.
            latitude = extras.getDouble("latitude", latitude);
            longitude = extras.getDouble("longitude", longitude);
            AppLog.debug(TAG, "onCreate bundle latitude=" + latitude + " longitude=" + longitude);
            AppLog.debug(TAG, "onCreate bundleLocaId=" + locaId + " bundleThreadId=" + threadId + " lcoa=" + loca.toString());
            setTitle(loca.getTitle());
        }

        Collections.sort(messages, new SortComparator());

        Person user = new Person();

        // The adapter starts with no messages and a blank Person. setPerson swaps in the loca's
        // owner below, and the thread response fills the messages.
        messageAdapter = new MessageAdapter(messages, user, imageLoader, avatarOptions,
                1);

        messagesList.setAdapter(messageAdapter);

        // Reached with a non-null loca only when extras existed. The thread request is queued here
        // only for a watched loca; onResume, which follows onCreate, queues one in every case.
        if(loca != null)
        {
            setTitle(loca.getTitle());
            messageAdapter.setPerson(loca.getPerson());
            RequestManager.getInstance(getApplicationContext()).addToRequestQueue(createLocaEmissionsRequest(loca.getId()));
            updateLocaInfo();
            if(loca.isWatching())
            {
                AppLog.debug(TAG,"onResum loca is watching");
                RequestManager.getInstance(getApplicationContext()).addToRequestQueue(createLocaThreadRequest());
            }
            // When the loca has pictures, all three slots are loaded, including any whose URL is
            // empty. Otherwise the whole row is hidden.
            if(loca.hasPictures())
            {
                picturesLayout.setVisibility(View.VISIBLE);
                imageLoader.displayImage(loca.getPicture1(),
                        firstPicture, pictureOptions);
                imageLoader.displayImage(loca.getPicture2(),
                        secondPicture, pictureOptions);
                imageLoader.displayImage(loca.getPicture3(),
                        thirdPicture, pictureOptions);
            }
            else
            {
                picturesLayout.setVisibility(View.GONE);
            }
        }

        // These requests use the locaId extra instead of the loca's id, so a screen opened from a
        // notification is filled from the server even when the passed loca is empty.
        if(fromNotification)
        {
            AppLog.debug(TAG,"onCreate loca is null from notification");
            AppLog.debug(TAG,"onCreate pobrac dane dla loca o id = " + locaId);
            RequestManager.getInstance(getApplicationContext()).addToRequestQueue(createLocaEmissionsRequest(locaId));
            RequestManager.getInstance(getApplicationContext()).addToRequestQueue(createLocaThreadRequest());
            inputBar.setVisibility(View.VISIBLE);
            chatPanel.setVisibility(View.GONE);
            infoPanel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        AppLog.debug(TAG,"onDestroy");
        // Clearing the map reference makes late callbacks skip the map step through their map !=
        // null checks.
        map = null;
    }

    /**
     * Turns off the my-location layer, the zoom buttons and zoom gestures, then centres on the
     * loca. A thread response that arrived earlier has already replaced loca, so either order ends
     * with the map on the latest position.
     */
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        map = googleMap;

        map.setMyLocationEnabled(false);

        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setZoomGesturesEnabled(false);

        moveMapToLocation(loca.getLat(), loca.getLon());
    }

    /**
     * Calling clear first removes the previous marker, so only one marker is ever shown. The float
     * coordinates widen to double for LatLng, and the camera jumps straight to zoom level 11
     * without animation.
     */
    public final void moveMapToLocation(float latitude, float longitude)
    {
        if (map != null)
        {
            map.clear();
            LatLng latLng = new LatLng(latitude, longitude);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 11));
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng);
            markerOptions.icon(BitmapDescriptorFactory
                    .fromResource(R.drawable.ic_destination_location));
            map.addMarker(markerOptions);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow reports RESULT_OK to the caller before finishing, and the item is still
        // passed on to super.
        if (item.getItemId() == android.R.id.home)
        {
            setResult(RESULT_OK);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        AppLog.debug(TAG,"onPause");
        hideKeyboard();
        // Cancels every pending request tagged with TAG so no callback touches this screen while
        // it is paused; onResume queues the thread request again. A cancelled send delivers no
        // callback, so its guard is released here.
        RequestManager.getInstance(getApplicationContext()).getRequestQueue().cancelAll(TAG);
        sending = false;
        // The loader is hidden here for the same reason the guard is released: cancelled requests
        // no longer reach the callbacks that would hide it.
        hideLoader();
    }

    /**
     * Needs messageInput and inputMethodManager, so it only works after initViews has bound them.
     */
    public void hideKeyboard()
    {
        inputMethodManager.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
    }

    /**
     * Runs after onCreate and after every pause, so the thread is fetched again each time the
     * screen comes back, which replaces the requests onPause cancelled.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        hideKeyboard();
        RequestManager.getInstance(this).addToRequestQueue(createLocaThreadRequest());
    }

    /**
     * infoPanel is bound here together with the message list. The tab listeners and the thread
     * response switch its visibility against chatPanel.
     */
    public final void bindListViews()
    {
        infoPanel = findViewById(R.id.threadloca_info);

        messagesList = (ListView) findViewById(R.id.messages_list);
    }

    /**
     * The loader views are bound first so that showLoader in onCreate finds them. bindHeaderViews
     * must run before the tab listeners fire, because it binds chatPanel.
     */
    public final void initViews()
    {
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        loaderLayout = (RelativeLayout) findViewById(R.id.loaderLayout);
        loadingView = (LoadingView) findViewById(R.id.loading_view);

        bindHeaderViews();

        bindListViews();

        inputBar = findViewById(R.id.edit_chat_layout);
        chatTabButton = findViewById(R.id.chat_tab);
        infoTabButton = findViewById(R.id.info_tab);
        chatTabIndicator = findViewById(R.id.chat_indicator);
        infoTabIndicator = findViewById(R.id.info_indicator);
        // The input bar stays hidden until a thread with messages arrives, the chat tab is picked, a
        // message is sent, or the screen is opened from a notification.
        inputBar.setVisibility(View.GONE);

        // The chat tab shows chatPanel, hides infoPanel and highlights itself. It leaves the input
        // bar as it is.
        chatTabButton.setOnClickListener(view -> {
            messagesShown = true;
            chatPanel.setVisibility(View.VISIBLE);
            infoPanel.setVisibility(View.GONE);
            setTabSelected(true);
        });

        // The info tab does the opposite and also reveals the input bar. This is the same panel
        // state that sendMessage and the thread response switch to.
        infoTabButton.setOnClickListener(view -> {
            messagesShown = true;
            inputBar.setVisibility(View.VISIBLE);
            chatPanel.setVisibility(View.GONE);
            infoPanel.setVisibility(View.VISIBLE);
            setTabSelected(false);
        });

        messageInput = findViewById(R.id.message_edit_text);
        RelativeLayout sendButton = (RelativeLayout) findViewById(R.id.send_message_button);

        // Only the IME Done action sends, and returning true consumes it. Any other action returns
        // false, so the keyboard handles it as usual.
        messageInput.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if(actionId == EditorInfo.IME_ACTION_DONE)
            {
                sendMessage();
                return true;
            }
            return false;
        });

        sendButton.setOnClickListener(view -> sendMessage());
    }

    /**
     * true highlights the chat tab and false highlights the info tab. Each call sets the colours
     * of both tabs and both indicators, so the two never end up highlighted together.
     */
    public final void setTabSelected(boolean tabState)
    {
        if (tabState)
        {
            chatTabButton.setTextColor(getResources().getColor(R.color.white));
            infoTabButton.setTextColor(getResources().getColor(R.color.info_tab_selected));

            chatTabIndicator.setBackgroundColor(getResources().getColor(R.color.monzo));
            infoTabIndicator.setBackgroundColor(getResources().getColor(R.color.selected_tab_indicator));
        }
        else
        {
            chatTabButton.setTextColor(getResources().getColor(R.color.info_tab_selected));
            infoTabButton.setTextColor(getResources().getColor(R.color.white));

            chatTabIndicator.setBackgroundColor(getResources().getColor(R.color.selected_tab_indicator));
            infoTabIndicator.setBackgroundColor(getResources().getColor(R.color.monzo));
        }
    }

    /**
     * The cast requires chatPanel's parent to be a RelativeLayout. Calling this again simply sets
     * the same BELOW rule again.
     */
    public final void alignPanelBelowHeader()
    {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) chatPanel.getLayoutParams();
        layoutParams.addRule(RelativeLayout.BELOW, R.id.watch_talk_header);
        chatPanel.setLayoutParams(layoutParams);
    }

    /**
     * Binds chatPanel along with the header views, and finishes by binding the picture slots
     * through bindPictureViews.
     */
    public final void bindHeaderViews()
    {
        chatPanel = findViewById(R.id.watching_loca_layout);
        locaTypeIcon = findViewById(R.id.loca_type_icon);
        locaTitle = findViewById(R.id.loca_name);
        locaDescription = findViewById(R.id.loca_description);
        distanceText = findViewById(R.id.distance_text);
        createdText = findViewById(R.id.created_text);
        timeLeftText = findViewById(R.id.time_left_text);
        watchersText = findViewById(R.id.loca_participants);
        watchIcon = findViewById(R.id.watch_icon);

        personAvatar = findViewById(R.id.person_icon);
        personName = findViewById(R.id.person_name);
        personDetails = findViewById(R.id.person_details);

        RelativeLayout watchContainer = findViewById(R.id.watch_container);
        RelativeLayout banUserContainer = findViewById(R.id.ban_user_container);
        watchLabel = findViewById(R.id.watch_label);

        // Each tap queues a request that adds or deletes the watch depending on loca.isWatching at
        // the moment of the tap.
        watchContainer.setOnClickListener(view -> {
            if(!isBusy())
                RequestManager.getInstance(WatchingLocaTalkActivity.this
                        .getApplicationContext()).addToRequestQueue(createAddDeleteWatchingRequest());
        });

        banUserContainer.setOnClickListener(view -> {
            if(!isBusy())
                RequestManager.getInstance(WatchingLocaTalkActivity.this
                        .getApplicationContext()).addToRequestQueue(createBannedUserRequest());
        });

        // Opens a title-less dialog showing the owner's avatar at full size. If loca or its person
        // is null the lookup throws, the catch ignores it, and the dialog still opens with no
        // image loaded.
        personAvatar.setOnClickListener(view -> {

            Dialog dialog = new Dialog(WatchingLocaTalkActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            View pictureContainer = getLayoutInflater().inflate(R.layout.fragment_picture, null);
            ImageView pictureView = pictureContainer.findViewById(R.id.loca_picture);
            dialog.setContentView(pictureContainer);

            try
            {
                imageLoader.displayImage(loca.getPerson().getAvatarUrl(),
                        pictureView, avatarOptions);

            }
            catch(Exception e)
            {
            }
            dialog.show();
        });

        bindPictureViews();
    }

    /**
     * Fills the header from the current loca and then the owner block. The whole body sits in one
     * try, so an exception stops filling at that field and the fields after it keep their old
     * text.
     */
    public final void updateLocaInfo()
    {
        AppLog.debug(TAG,"setLocaInfo");

        // Refreshes the list only while the adapter holds at most one item.
        if(messageAdapter.getCount() <= 1)
        {
            if(messagesList != null)
            {
                ((MessageAdapter)messagesList.getAdapter()).notifyDataSetChanged();
            }
        }

        try
        {
            locaTitle.setText(loca.getTitle());
            // The type's value is used as an index into LocaIcons.TYPE_ICONS. An index outside the
            // array throws, and the catch below logs it.
            locaTypeIcon.setImageResource(LocaIcons.TYPE_ICONS[loca.getType().getValue()]);
            locaDescription.setText(loca.getDescription());
            distanceText.setText(String.format("%s%s", loca.getDistance(), getString(R.string.from_me_text)));
            setWatchState(loca.isWatching());
            createdText.setText(String.format(getString(R.string.created_value_text),
                    AppUtils.getTimeSince(loca.getCreateTime(), this)));
            // The expiry text is derived from the create time plus the time to live, placed after
            // the "expires" label.
            timeLeftText.setText(String.format("%s%s", getString(R.string.expires), AppUtils.getTimeUntilLocaExpires(loca.getCreateTime(),
                    loca.getTimeToLive(), this)));
            watchersText.setText(String.format(getString(R.string.watchers_value_text),
                    loca.getEmissions()));
            if(loca.isWatching())
            {
                loca.setWatching(true);

                setWatchState(true);
            }
            // Runs last, so an exception in any of the header fields above also skips the owner
            // block.
            updatePersonInfo();
        }
        catch(Exception ex)
        {
            AppLog.error(TAG,"setLocaInfo error: " + ex.toString());
        }
    }

    /**
     * Changes only the label, its colour and the icon. Callers must update loca.isWatching
     * themselves to keep the two in step.
     */
    public final void setWatchState(boolean isWatching)
    {
        if(isWatching)
        {
            watchLabel.setText(R.string.watching);
            watchLabel.setTextColor(getResources().getColor(R.color.monzo));
            watchIcon.setImageResource(R.drawable.ic_eye_enabled);
        }
        else
        {
            watchLabel.setText(R.string.watch);
            watchLabel.setTextColor(getResources().getColor(R.color.disabled_text));
            watchIcon.setImageResource(R.drawable.ic_eye);
        }
    }

    /**
     * Sex 0 maps to the male string and any other value to female. For example, sex 0 and age 25
     * give the male string, then ", 25", then the year_counter text. The lint suppression covers
     * %d being formatted with the default locale.
     */
    @SuppressLint("DefaultLocale")
    public final void updatePersonInfo()
    {
        Person person = loca.getPerson();
        if(person != null)
        {
            imageLoader.displayImage(loca.getPerson().getAvatarUrl(),
                    personAvatar, avatarOptions);

            personName.setText(person.getNick());
            personDetails.setText(String.format("%s, %d%s",
                    getString(person.getSex() == 0 ? R.string.male
                            : R.string.female), person.getAge(),
                    getString(R.string.year_counter)));
        }
        else
        {
            // With no person set, the avatar is loaded with a null URI and both text fields are
            // cleared.
            imageLoader.displayImage(null, personAvatar, avatarOptions);
            personName.setText("");
            personDetails.setText("");
        }
    }

    /**
     * Keeps the non-empty picture URLs in order picture1, picture2, picture3. For example "", "a",
     * "b" gives ["a", "b"]. Each URL must be non-null because length() is called on it.
     */
    public final ArrayList<String> getPictureUrls()
    {
        String url1 = loca.getPicture1();
        String url2 = loca.getPicture2();
        String url3 = loca.getPicture3();

        ArrayList<String> urls = new ArrayList<>();
        if(url1.length() > 0)
        {
            urls.add(url1);
        }
        if(url2.length() > 0)
        {
            urls.add(url2);
        }
        if(url3.length() > 0)
        {
            urls.add(url3);
        }

        return urls;
    }

    public final void sendMessage()
    {
        // Returns early while a send is in flight; the flag is cleared in that request's
        // callbacks, or by onPause, which cancels it.
        if(sending)
            return;
        // The text is trimmed before both the emptiness check and the send, so input made only of
        // spaces produces the toast.
        String messageToSend = messageInput.getText().toString().trim();

        if(AppUtils.isNotEmpty(messageToSend))
        {
            hideKeyboard();
            // Set before the request is queued, so a second tap or Done press in the meantime
            // returns at the guard above.
            sending = true;

            RequestManager.getInstance(WatchingLocaTalkActivity.this
                    .getApplicationContext()).addToRequestQueue(createSendMessageRequest(messageToSend));
            // The analytics event is logged when the message is queued, not when the server
            // accepts it.
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.VALUE, "msg_to_loca");
            analytics.logEvent("watching_loca_talk", bundle);
            messagesShown = true;
            // This is the same switch the thread response makes: the panel moves below the header,
            // the input bar shows, infoPanel replaces chatPanel and the info tab is highlighted.
            if(chatPanel.getVisibility() == View.VISIBLE)
            {
                alignPanelBelowHeader();
                inputBar.setVisibility(View.VISIBLE);
                toolbar.setBackgroundColor(getResources().getColor(R.color.selected_tab_indicator));
                chatPanel.setVisibility(View.GONE);
                infoPanel.setVisibility(View.VISIBLE);
                setTabSelected(false);
            }
        }
        else
        {
            Toast.makeText(WatchingLocaTalkActivity.this, getString(R.string.cant_send_empty_message),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the loader while the request is still being built, and hides it again if building
     * fails. Returns null when the body cannot be built.
     */
    public final JsonObjectRequest createAddDeleteWatchingRequest()
    {
        showLoader();
        AppLog.debug(TAG,"getAddDeleteWatchingJOR loca: " + loca.toString());
        JsonObjectRequest jsonObjRequest = null;
        try
        {
            final JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("user_hash", userSession.getUserHash());
            jsonRequest.put("loca_id", loca.getId());
            // Chosen from the state at build time: a watched loca sends "delete" and an unwatched
            // one sends "add".
            jsonRequest.put("type", loca.isWatching() ? "delete" : "add");

            jsonObjRequest = new JsonObjectRequest(Request.Method.POST,
                    getString(R.string.base_url) + getString(R.string.get_watching_locas_url),
                    jsonRequest, response -> {

                if (response != null)
                {

                    AppLog.debug(TAG,"getAddDeleteWatchingJOR.onResponse result=" + response);

                    String status = response.optString("status");
                    try
                    {
                        // The status is compared ignoring case. A response with no status gives ""
                        // from optString, which falls through to the toast with the server's
                        // "response" text.
                        if (status.equalsIgnoreCase("OK"))
                        {
                            // Only an OK status flips the local watch flag, so the button changes
                            // only after the server agrees.
                            loca.setWatching(!loca.isWatching());
                            setWatchState(loca.isWatching());
                        }
                        else
                        {
                            Toast.makeText(WatchingLocaTalkActivity.this,
                                    response.optString("response"),
                                    Toast.LENGTH_LONG).show();
                        }

                    }
                    catch (Exception ex)
                    {}
                }
                hideLoader();

            }, error -> {
                hideLoader();
                AppLog.error(TAG,"getAddDeleteWatchingJOR.onErrorResponse error: " + error.getMessage());

            });

            jsonObjRequest.setTag(TAG);
        }
        catch(JSONException e)
        {
            hideLoader();
            AppLog.error(TAG,"getAddDeleteWatchingJOR jsonexception error: " + e.toString());
        }

        return jsonObjRequest;
    }

    /**
     * Asks the server to ban the loca's owner for this loca. The loader is shown at build time and
     * hidden in every callback.
     */
    public final JsonObjectRequest createBannedUserRequest()
    {
        showLoader();
        AppLog.debug(TAG,"getBannedUserJOR");
        JsonObjectRequest jsonObjRequest = null;
        try
        {
            final JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("user_hash", userSession.getUserHash());
            jsonRequest.put("loca_id", loca.getId());
            jsonRequest.put("operation_type", "ban");

            jsonObjRequest = new JsonObjectRequest(Request.Method.POST,
                    getString(R.string.base_url) + getString(R.string.ban_user_url),
                    jsonRequest, response -> {

                boolean success = false;
                if (response != null)
                {
                    AppLog.debug(TAG,"getBannedUserJOR.onResponse response=" + response);

                    String status = response.optString("status");
                    try
                    {
                        if (status.equalsIgnoreCase("OK"))
                        {
                            success = true;

                        }
                        else
                        {
                            Toast.makeText(WatchingLocaTalkActivity.this,
                                    response.optString("response"),
                                    Toast.LENGTH_LONG).show();
                        }

                    }
                    catch (Exception ex)
                    {}
                }
                hideLoader();
                // On success the screen reports RESULT_OK and closes itself. Any other status
                // leaves it open and shows the toast instead.
                if(success)
                {
                    setResult(RESULT_OK);
                    finish();
                }

            }, error -> {
                hideLoader();
                AppLog.error(TAG,"getBannedUserJOR.onErrorResponse error: " + error.getMessage());

            });

            jsonObjRequest.setTag(TAG);
        }
        catch(JSONException e)
        {
            hideLoader();
            AppLog.error(TAG,"getBannedUserJOR jsonexception error: " + e.toString());
        }

        return jsonObjRequest;
    }

    /**
     * The message is captured by the callback, which uses it both to build the local ChatMessage
     * and to compare it with the input field afterwards.
     */
    public final JsonObjectRequest createSendMessageRequest(String message)
    {
        showLoader();
        AppLog.debug(TAG,"getSendMessageJOR");
        JsonObjectRequest jsonObjRequest = null;
        try
        {
            final JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("sender_hash", userSession.getUserHash());
            jsonRequest.put("msg", message);
            jsonRequest.put("loca_id", loca.getId());

            jsonObjRequest = new JsonObjectRequest(Request.Method.POST,
                    getString(R.string.base_url) + getString(R.string.send_direct_message_url),
                    jsonRequest, response -> {

                if (response != null)
                {
                    AppLog.debug(TAG,"getSendMessageJOR.onResponse result=" + response);

                    String status = response.optString("status");
                    try
                    {
                        if (status.equalsIgnoreCase("OK"))
                        {
                            // Uses the server's create_tm when the response has it. Otherwise the
                            // local time, formatted by AppUtils, is used.
                            String timeDate = response.optString("create_tm", AppUtils.formatDateTime(new Date()));
                            ChatMessage sentChatMessage = new ChatMessage(message, timeDate, 0);
                            ((MessageAdapter) messagesList.getAdapter()).addMessage(sentChatMessage);

                            // A draft typed while the reply was on its way stays in the input.
                            if (messageInput.getText().toString().trim().equals(message))
                                messageInput.setText(null);
                            hideKeyboard();
                            // Sending a message marks the loca as watched locally without another
                            // request, and the watch button shows it.
                            loca.setWatching(true);
                            setWatchState(true);
                            messageAdapter.sortMessages();
                            messageAdapter.notifyDataSetChanged();
                        }
                        else
                        {
                            Toast.makeText(WatchingLocaTalkActivity.this,
                                    response.optString("response"),
                                    Toast.LENGTH_LONG).show();
                        }

                    }
                    catch (Exception ex)
                    {}
                }
                // Runs for every non-error response whatever its status, so a rejected message
                // also releases the guard.
                hideLoader();
                sending = false;

            }, error -> {
                sending = false;
                hideLoader();
                AppLog.error(TAG,"getSendMessageJOR.onErrorResponse error: " + error.getMessage());

            });

            jsonObjRequest.setTag(TAG);
        }
        catch(JSONException e)
        {
            sending = false;
            hideLoader();
            AppLog.error(TAG,"getSendMessageJOR jsonexception error: " + e.toString());
        }

        return jsonObjRequest;
    }

    /**
     * Does not show the loader itself; onCreate's showLoader covers the first fetch. Any exception
     * while building, not only JSONException, is caught and returns null.
     */
    public final JsonObjectRequest createLocaThreadRequest()
    {
        AppLog.debug(TAG,"getLocaThread");
        JsonObjectRequest jsonObjRequest;
        try
        {
            final JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("user_hash", userSession.getUserHash());
            jsonRequest.put("lat", latitude);
            jsonRequest.put("lon", longitude);
            // Prefers the loca's own id. A fresh empty Loca whose id is not positive, opened with
            // the "loca_id" extra 42, sends 42.
            jsonRequest.put("loca_id", (loca.getId() > 0) ? loca.getId() : locaId);
            String url = String.format("%s%s", getString(R.string.base_url),
                    getString(R.string.get_loca_thread_url));
            jsonObjRequest = new JsonObjectRequest(Request.Method.POST, url,
                    jsonRequest, response -> {

                boolean success = false;
                if(response != null)
                {
                    AppLog.debug(TAG,"getLocaThread.onResponse result=" + response);
                    String status = response.optString("status");
                    try
                    {
                        if(status.equalsIgnoreCase("OK"))
                        {
                            JSONObject locaObj = response.getJSONObject("loca");
                            // The whole loca is replaced by the server copy, so any local watch
                            // change not yet confirmed is overwritten. The screen shows it even if
                            // its messages fail to parse.
                            loca = new Loca(locaObj);
                            success = true;

                            setTitle(loca.getTitle());
                            messageAdapter.setPerson(loca.getPerson());
                            AppLog.debug(TAG,"getLocaThread.onResponse loca: " + loca.toString());

                            JSONArray messagesArray = locaObj.getJSONArray("messages");

                            int size = messagesArray.length();

                            // Switches to the info panel and input bar only when the server has
                            // messages and neither a tab nor a send has set messagesShown yet.
                            if(size > 0 && !messagesShown)
                            {
                                alignPanelBelowHeader();
                                inputBar.setVisibility(View.VISIBLE);
                                toolbar.setBackgroundColor(getResources().getColor(R.color.selected_tab_indicator));
                                chatPanel.setVisibility(View.GONE);
                                infoPanel.setVisibility(View.VISIBLE);
                                setTabSelected(false);
                            }

                            AppLog.debug(TAG,"getLocaThread.onResponse size= " + size + " messagesList.size= " +
                                    messageAdapter.getCount());
                            // The list is reloaded only when the server holds more messages than
                            // the adapter. For example, 3 local and 5 on the server clears the
                            // list and adds all 5, while 3 and 3 leaves it alone, so a locally
                            // added sent message stays.
                            if(size > messageAdapter.getCount())
                            {
                                AppLog.debug(TAG,"getLocaThread.onResponse weszlismy w ifa z rozmiarami przed messageAdapter.clear()");

                                messageAdapter.clearMessages();
                                for(int i = 0; i < size; i++)
                                {
                                    ChatMessage chatMessage = new ChatMessage(messagesArray.getJSONObject(i));
                                    messageAdapter.addMessage(chatMessage);
                                }
                                messageAdapter.sortMessages();
                                messageAdapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(WatchingLocaTalkActivity.this,
                                    response.optString("response"),
                                    Toast.LENGTH_LONG).show();
                        }

                    }
                    catch(Exception ex)
                    {
                        AppLog.error(TAG,"getLocaThread.onResponse exception: " + ex.toString());
                    }


                }
                hideLoader();
                // The map and the header are redrawn only on an OK status. If the map is not ready
                // yet, onMapReady centres it later from the new loca.
                if(success)
                {
                    if(map != null)
                        moveMapToLocation(loca.getLat(), loca.getLon());
                    updateLocaInfo();

                }

            }, error -> {
                hideLoader();
                AppLog.error(TAG,"getLocaThread.onErrorResponse error: " + error.getMessage());

            });

            jsonObjRequest.setTag(TAG);
        }
        catch(Exception e)
        {
            hideLoader();
            AppLog.error(TAG,"getLocaThread jsonexception error: " + e.toString());
            jsonObjRequest = null;
        }

        return jsonObjRequest;
    }

    /**
     * The parameter shadows the locaId field, so the caller decides which id is sent. The response
     * is only logged and nothing on screen changes, and no loader is shown.
     */
    public final JsonObjectRequest createLocaEmissionsRequest(int locaId)
    {
        AppLog.debug(TAG,"getLocaEmissionsJOR");
        JsonObjectRequest jsonObjRequest;
        try
        {
            final JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("user_hash", userSession.getUserHash());
            jsonRequest.put("loca_id", locaId);

            jsonObjRequest = new JsonObjectRequest(Request.Method.POST,
                    getString(R.string.base_url) + getString(R.string.po_loca_emission_url_url),
                    jsonRequest, response -> {

                if (response != null)
                {
                    AppLog.debug(TAG,"getLocaEmissionsJOR.onResponse result=" + response);


                }

            }, error -> {

                AppLog.error(TAG,"getLocaEmissionsJOR.onErrorResponse error: " + error.getMessage());

            });

            jsonObjRequest.setTag(TAG);
        }
        catch(JSONException e)
        {
            AppLog.error(TAG,"getLocaEmissionsJOR jsonexception error: " + e.toString());
            // Returns null when the body cannot be built, and that null is what the caller passes
            // on to the request queue.
            jsonObjRequest = null;
        }

        return jsonObjRequest;
    }
}
