/*
 * Runs the main screen: a four-page ViewPager with icon-only tabs, plus a Google API client that
 * gets one high-accuracy location fix and hands it to the presenter, after which the near-loca
 * page loads items around that position. onCreate sets things up in a fixed order: preferences,
 * views, pager and tabs, push registration, image loader, services, location client and request,
 * then the presenter. It then either checks location settings and acts on notification extras, or
 * asks for location permission and continues in onRequestPermissionsResult. The presenter holds
 * the position and loading state; it is attached in onCreate and detached in onDestroy.
 * currentView and filterType are shared between the pager listener, the options menu and
 * filtering.
 */
package pl.dravonix.android.ui.main;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import pl.dravonix.android.DravoNixApplication;
import pl.dravonix.android.R;
import pl.dravonix.android.activities.MyLocaAnswersActivity;
import pl.dravonix.android.activities.WatchingLocaTalkActivity;
import pl.dravonix.android.fcm.RegistrationIntentService;
import pl.dravonix.android.model.LocaType;
import pl.dravonix.android.model.ViewEnum;
import pl.dravonix.android.ui.login.LoginActivity;
import pl.dravonix.android.view.LoadingView;

import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.LocationProvider;
import unnamed.MainPresenter;
import unnamed.MainPresenterImpl;
import unnamed.MyLocaFragment;
import unnamed.NearLocaFragment;
import unnamed.PositionView;
import unnamed.RequestManager;
import unnamed.SettingsFragment;
import unnamed.SettingsStore;
import unnamed.WatchingFragment;

/**
 * The activity is its own connection callback, connection-failure listener and fused location
 * listener. The client built in buildGoogleApiClient and the updates requested in
 * checkLocationSettings therefore call back into this instance.
 */
public class MainActivity
        extends AppCompatActivity
        implements
            GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener,
            LocationListener,
            PositionView,
            LocationProvider {

    public ViewPager viewPager;
    public TabLayout tabLayout;
    public Toolbar toolbar;

    public NearLocaFragment nearLocaFragment;
    public MyLocaFragment myLocaFragment;
    public WatchingFragment watchingFragment;

    public CallbackManager callbackManager;
    public LocationRequest locationRequest;
    public GoogleApiClient googleApiClient;

    public LoadingView loadingView;

    public RelativeLayout progressContainer;

    public SettingsStore preferences;

    private static final String TAG = "MainActivity->";

    /**
     * Tracks the selected pager page. onPageSelected updates it, and the options menu and
     * onOptionsItemSelected read it to decide whether the near-loca filter applies.
     */
    public ViewEnum currentView = ViewEnum.VIEW_NEAR_LOCA;
    /**
     * The last filter picked in the options menu. It starts at ALL, is exposed through
     * getFilterType, and stays unchanged when a menu id matches no case.
     */
    public LocaType filterType = LocaType.ALL;

    /**
     * Time in ms of the last back press that showed the exit hint. With 0, the next press always
     * counts as a first press, because 0 is below now minus 4000.
     */
    public long lastBackPressTime;
    /**
     * Set from the launching intent's boolean extra in onCreate, and stays false when the intent
     * has no extras.
     */
    public boolean anonymous = false;

    public MainPresenter presenter;

    /**
     * Delegates to the presenter, which receives the position in onLocationChanged. It can be null
     * before the first fix, which is why onLocationAcquired checks for null.
     */
    @Override
    public LatLng getPosition() {
        return presenter.getPosition();
    }

    /**
     * Pager adapter backed by two parallel lists. fragments and titles share an index, and
     * addFragment keeps them in step, so onPageSelected can look up a page's title by its
     * position.
     */
    public class TabAdapter extends FragmentPagerAdapter {
        public final List<Fragment> fragments = new ArrayList<>();
        public final List<String> titles = new ArrayList<>();

        public TabAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        /**
         * The order of calls sets each page's position, and the rest of the activity depends on
         * those positions.
         */
        public void addFragment(Fragment fragment, String title) {
            this.fragments.add(fragment);
            this.titles.add(title);
        }

        // icons used instead of title
        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }

    }

    /**
     * Icons by page position. Their order must match the order of addFragment calls in
     * setupViewPager, because setupTabIcons gives icon i to tab i.
     */
    public int[] tabIconResIds = new int[]{
            R.drawable.ic_tab_near_loca,
            R.drawable.ic_tab_my_loca,
            R.drawable.ic_tab_watching,
            R.drawable.ic_tab_settings
    };

    /**
     * Assigned in onCreateOptionsMenu and null until the menu is inflated, hence the null checks
     * in onPageSelected.
     */
    public MenuItem nearLocaMenuItem;

    public ImageLoader imageLoader;
    public DisplayImageOptions displayImageOptions;

    public FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Loads imageUri into imageView with the shared options built in initImageLoader, so
     * initImageLoader must have run before the first call.
     */
    public void displayImage(ImageView imageView, String imageUri) {
        imageLoader.displayImage(imageUri, imageView, displayImageOptions);
    }

    /**
     * Same load, but with options from the caller; the parameter shadows the shared
     * displayImageOptions field.
     */
    public void displayImage(ImageView imageView, String imageUri, DisplayImageOptions displayImageOptions) {
        imageLoader.displayImage(imageUri, imageView, displayImageOptions);
    }

    /**
     * Builds the pages in a fixed order: 0 near, 1 my, 2 watching, 3 settings. onPageSelected,
     * setupTabIcons, handleNotificationIntent (page 0) and onActivityResult (page 1, cast to
     * MyLocaFragment) all rely on these positions. Only the first three fragments are kept in
     * fields.
     */
    public final void setupViewPager(ViewPager viewPager) {
        final TabAdapter adapter = new TabAdapter(this.getSupportFragmentManager());
        nearLocaFragment = new NearLocaFragment();
        adapter.addFragment(nearLocaFragment, getString(R.string.near_loca));

        myLocaFragment = new MyLocaFragment();
        adapter.addFragment(myLocaFragment, getString(R.string.my_loca));

        watchingFragment = new WatchingFragment();
        adapter.addFragment(watchingFragment, getString(R.string.watching));

        adapter.addFragment(new SettingsFragment(), getString(R.string.ustawienia));

        viewPager.setAdapter(adapter);
        // Only page selection matters here. It keeps the title, currentView and the near-loca menu
        // item in step with the visible page.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // setTitle writes to getSupportActionBar, which onCreate sets up before calling
                // setupViewPager, so the action bar exists when pages change.
                setTitle(adapter.titles.get(position));
                switch (position) {
                    case 0: {
                        currentView = ViewEnum.VIEW_NEAR_LOCA;
                        // The near-loca menu item is shown only on page 0; every other case hides
                        // it.
                        if (nearLocaMenuItem != null)
                            nearLocaMenuItem.setVisible(true);
                        // A fragment's getView is null until its view is created, so invalidate is
                        // skipped for pages the pager has not built yet.
                        if (nearLocaFragment != null && nearLocaFragment.getView() != null)
                            nearLocaFragment.getView().invalidate();
                        break;
                    }

                    case 1: {
                        currentView = ViewEnum.VIEW_MY_LOCA;
                        if (nearLocaMenuItem != null)
                            nearLocaMenuItem.setVisible(false);
                        if (myLocaFragment != null && myLocaFragment.getView() != null)
                            myLocaFragment.getView().invalidate();
                        break;
                    }

                    case 2: {
                        currentView = ViewEnum.VIEW_WATCHING;
                        if (nearLocaMenuItem != null)
                            nearLocaMenuItem.setVisible(false);
                        if (watchingFragment != null && watchingFragment.getView() != null)
                            watchingFragment.getView().invalidate();
                        break;
                    }

                    // The settings page has no stored fragment, so only the state and the menu
                    // item change.
                    case 3: {
                        currentView = ViewEnum.VIEW_SETTINGS;
                        if (nearLocaMenuItem != null)
                            nearLocaMenuItem.setVisible(false);
                        break;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Starts on the near-loca page, matching the initial value of currentView.
        viewPager.setCurrentItem(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.d(TAG, "time: onCreate: " + AppUtils.formatTimestamp(System.currentTimeMillis()));

        // The Facebook SDK is initialised before the CallbackManager is created further down and
        // before any invite dialog.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_main);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle eventParams = new Bundle();
        eventParams.putString(FirebaseAnalytics.Param.ITEM_NAME, "MainActivity");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, eventParams);

        // preferences must be set before updatePushRegistrationId, initImageLoader and any
        // back-press handling, all of which read it.
        preferences = ((DravoNixApplication) getApplication()).getPrefs();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);

        loadingView = (LoadingView) findViewById(R.id.loading_view);
        progressContainer = (RelativeLayout) findViewById(R.id.progress_container);

        toolbar.setLogo(R.drawable.ic_toolbar_logo);

        // The toolbar becomes the action bar before setupViewPager, so setTitle, called on page
        // selection, finds a non-null support action bar.
        setSupportActionBar(toolbar);
        setupViewPager(viewPager);

        // setupWithViewPager creates one tab per adapter page, so setupTabIcons must come after it
        // or getTabAt would return null.
        tabLayout.setupWithViewPager(viewPager);
        setupTabIcons();

        Bundle extras = this.getIntent().getExtras();

        if (extras != null) {
            // The key defaults to false, so an intent without it behaves the same as one with no
            // extras.
            anonymous = extras.getBoolean("anonymous", false);
        }

        lastBackPressTime = 0;
        callbackManager = CallbackManager.Factory.create();

        // initServices must run before onPause, because hideKeyboard uses the input method manager
        // it fetches.
        updatePushRegistrationId();

        initImageLoader();

        initServices();

        // The client and the request are built before any call to checkLocationSettings, which
        // passes both to the settings API; the client only connects later, in onStart.
        buildGoogleApiClient();

        createLocationRequest();

        presenter = new MainPresenterImpl();
        presenter.attach(this);

        // Either location permission is enough here. Without one, both are requested under code 8
        // and the flow continues in onRequestPermissionsResult.
        if (isLocationPermissionGranted()) {
            AppLog.d(TAG, "onCreate location access granted");

            // The dialog is non-cancelable and both of its buttons finish the activity, but the
            // steps below still run while it is on screen.
            if (!isLocationEnabled()) {
                AppLog.d(TAG, "onCreate location not enable");
                showLocationSettingsDialog();
            }

            // onConnected calls this again once the client connects in onStart.
            checkLocationSettings();

            currentView = ViewEnum.VIEW_NEAR_LOCA;

            if (AppUtils.isNetworkAvailable(getApplicationContext())) {

                AppLog.d(TAG, "internet is on");

                // The alarm is set only when a network is available and it is not already set, so
                // repeated launches do not set it again.
                if (!AppUtils.isAlarmSet(getApplicationContext())) {
                    AppLog.d(TAG, "alarm is off");
                    AppUtils.setAlarm(getApplicationContext()); // enable
                    AppLog.d(TAG, "enable alarm");
                }

            }

            AppLog.d(TAG, "onCreate Intent - start");
            // Acts on notification extras in the launching intent; onNewIntent does the same for
            // intents that arrive later.
            handleNotificationIntent(getIntent());
            AppLog.d(TAG, "onCreate Intent - end");

        } else { // request the missing permissions
            // grantResults[0] in onRequestPermissionsResult refers to the first entry here, the
            // coarse permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 8);
        }
    }

    /**
     * Logs an analytics event, then shows the Facebook app invite dialog if it can be shown. With
     * finishWhenDone true, the activity finishes on success, cancel, error, when the dialog cannot
     * be shown, and on any exception, so none of these paths returns to the main screen. The
     * callback is tied to callbackManager, which receives results through onActivityResult.
     */
    public void inviteFacebookFriends(final boolean finishWhenDone) {
        AppLog.d(TAG, "getFacebookFriends");

        Bundle eventParams = new Bundle();
        eventParams.putString("value", "facebook_invite_firends");
        mFirebaseAnalytics.logEvent("main", eventParams);

        try {
            if (AppInviteDialog.canShow()) {
                AppInviteContent content = new AppInviteContent.Builder()
                        .setApplinkUrl("https://fb.me/APP_LINK_ID")
                        .setPreviewImageUrl("http://app.example/invite_dialog.png")
                        .build();

                AppInviteDialog appInviteDialog = new AppInviteDialog(this);

                appInviteDialog.show(content);

                appInviteDialog.registerCallback(callbackManager, new FacebookCallback<AppInviteDialog.Result>() {
                    @Override
                    public void onSuccess(AppInviteDialog.Result result) {
                        if (finishWhenDone) {
                            finish();
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (finishWhenDone) {
                            finish();
                        }
                    }

                    @Override
                    public void onError(FacebookException error) {
                        if (finishWhenDone) {
                            finish();
                        }
                    }
                });
            } else {
                if (finishWhenDone) {
                    finish();
                }
            }
        } catch (Exception e) {
            AppLog.e(TAG, "getFacebookFriends exception: " + e.toString());
            if (finishWhenDone) {
                finish();
            }
        }
    }

    /**
     * Gets the shared ImageLoader singleton and clears its disk cache when the stored timestamp is
     * old enough. It then builds the options that the two-argument displayImage uses.
     */
    public final void initImageLoader() {
        imageLoader = ImageLoader.getInstance();

        try {
            long lastDiscCacheClear = preferences.getLastUpdate();
            // Worked example: 10 days × 86,400,000 ms = 864,000,000 ms. A clear 11 days ago gives
            // 950,400,000, so the cache is cleared and the timestamp reset; 9 days gives
            // 777,600,000, so the cache is kept.
            long diffMilisecond = System.currentTimeMillis() - lastDiscCacheClear;
            // clear the disk cache every ten days
            if (diffMilisecond >= 864000000L) {
                imageLoader.clearDiskCache();
                AppLog.d(TAG, "initImageLoader clearDiscCache ");
                preferences.setLastUpdate(System.currentTimeMillis());
            }
        } catch (Exception e) {
            AppLog.e(TAG, "initImageLoader clearDiscCache exception: " + e.toString());
        }

        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        // The same drawable shows while loading and for an empty URI. RGB_565 uses 2 bytes per
        // pixel instead of the 4 of ARGB_8888, and drops alpha.
        optionsBuilder.showImageOnLoading(R.drawable.ic_error_load);
        optionsBuilder.showImageForEmptyUri(R.drawable.ic_error_load);
        optionsBuilder.considerExifParams(true);
        optionsBuilder.cacheInMemory(true);
        optionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
        optionsBuilder.cacheOnDisk(true);
        displayImageOptions = optionsBuilder.build();
    }

    /**
     * Fetches the input method manager that hideKeyboard needs, and resets the back-press time
     * again, as onCreate does.
     */
    public final void initServices() {
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        lastBackPressTime = 0;
    }

    @Override
    public void onStart() {
        // Connecting leads to onConnected, which rechecks settings and can request a fix. The
        // client is connected only between onStart and onStop.
        googleApiClient.connect();
        super.onStart();

        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AppLog.d(TAG, "onCreateOptionsMenu");

        // Keeps a reference to the near-loca item, so page changes can show or hide it without
        // rebuilding the menu.
        getMenuInflater().inflate(R.menu.menu_near_loca, menu);
        nearLocaMenuItem = menu.findItem(R.id.near_loca);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        AppLog.d(TAG, "onPrepareOptionsMenu");
        menu.setGroupVisible(R.id.near_loca, true);
        // After this call the group is visible only while currentView is the near-loca page.
        menu.setGroupVisible(R.id.near_loca, currentView == ViewEnum.VIEW_NEAR_LOCA);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AppLog.d(TAG, "onRequestPermissionsResult requestCode = " + requestCode);
        switch (requestCode) {

            // Code 8 is the request from onCreate. A grant goes straight to the settings check; a
            // denial shows a toast and closes the activity, because the screen needs a location.
            case 8: {

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    checkLocationSettings();
                } else {
                    Toast.makeText(this, R.string.not_granted_permission_for_location, Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            }
            // For code 18, a grant is only logged and a denial shows a toast; the activity keeps
            // running either way.
            case 18: {

                AppLog.d(TAG, "onRequestPermissionsResult");

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppLog.d(TAG, "onRequestPermissionsResult permission granted");
                } else {
                    AppLog.d(TAG, "onRequestPermissionsResult permission not granted");
                    Toast.makeText(this, R.string.Przyjmowanie_push_nie_jest_mozliwe, Toast.LENGTH_LONG).show();
                }

                break;
            }
        }
    }

    @Override
    public void onStop() {
        // The isConnected guard skips disconnect when the client never finished connecting.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
        super.onStop();

        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter is detached after super.onDestroy, once the activity is fully torn down.
        presenter.detach();
    }

    @Override
    public void onLocationChanged(Location location) {

        AppLog.d(TAG, "onLocationChanged. Current location lat " + location.getLatitude() + " lon " + location.getLongitude());

        // The fix is stored in the presenter first, so onLocationAcquired and getPosition see it.
        presenter.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));

        try {
            // Updates are removed after the first fix because one fix is enough. If the client is
            // no longer connected the exception is swallowed; the fix has already been used.
            onLocationAcquired();
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        } catch (IllegalStateException isex) {
        }
    }

    public final void onLocationAcquired() {
        // Loads near items only when the presenter has a position and the fragment exists; the
        // loading state is cleared in every case.
        if (presenter.getPosition() != null) {
            if (nearLocaFragment != null)
                nearLocaFragment.loadLocas(presenter.getPosition());
            AppLog.d(TAG, "onCreate isDidRequest set to true");
        }
        presenter.setLoading(false);
    }

    public boolean isAnonymous() {
        return this.anonymous;
    }

    @Override
    public void onSaveInstanceState(Bundle save) {
        super.onSaveInstanceState(save);
    }

    /**
     * Set in initServices and used by hideKeyboard.
     */
    public InputMethodManager inputMethodManager;
    /**
     * Kept so that a confirming second back press can cancel the hint still on screen.
     */
    public Toast exitToast;

    /**
     * Returns true when at least one of the two location permissions is granted, the same rule
     * checkLocationSettings uses.
     */
    public final boolean isLocationPermissionGranted() {
        boolean accessFine = checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean accessCoarse = checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        AppLog.d(TAG, "isLocationAccessGranted status = " + (accessFine || accessCoarse));
        return (accessFine || accessCoarse);
    }

    /**
     * Routes on the int extra n_type. Type 1 selects page 0 and clears loading. Type 0 opens an
     * answer or talk screen chosen by u_type. Any other value, including a missing key (-1), does
     * nothing. An IllegalStateException from these steps is logged and swallowed.
     */
    public final void handleNotificationIntent(Intent intent) {

        AppLog.d(TAG, "doNotificationHandling");

        Bundle bundle = intent.getExtras();
        if (bundle != null) {

            try {

                switch (bundle.getInt("n_type", -1)) {

                    case 1: {

                        AppLog.d(TAG, "doNotificationHandling notification type loca");
                        viewPager.setCurrentItem(0);

                        AppLog.d(TAG, "Constants.NOTIFICATION_TYPE_LOCA hideLoader");
                        presenter.setLoading(false);

                        break;
                    }

                    case 0: {

                        // Missing keys give -1, and those values are forwarded unchanged to the
                        // opened activity.
                        int userType = bundle.getInt("u_type", -1);
                        int threadId = bundle.getInt("thread_id", -1);
                        int locaId = bundle.getInt("loca_id", -1);

                        // u_type 0 opens MyLocaAnswersActivity and 1 opens
                        // WatchingLocaTalkActivity, each with the same three extras; any other
                        // u_type opens nothing.
                        switch (userType) {

                            case 0: {

                                Intent returnIntent = new Intent(this, MyLocaAnswersActivity.class);
                                returnIntent.putExtra("loca_id", locaId);
                                returnIntent.putExtra("thread_id", threadId);
                                returnIntent.putExtra("from_notification", true);

                                startActivity(returnIntent);

                                AppLog.d(TAG, "Constants.UNREAD_TYPE_MY hideLoader");
                                presenter.setLoading(false);

                                break;
                            }

                            case 1: {

                                Intent returnIntent = new Intent(this, WatchingLocaTalkActivity.class);
                                returnIntent.putExtra("loca_id", locaId);
                                returnIntent.putExtra("thread_id", threadId);
                                returnIntent.putExtra("from_notification", true);

                                startActivity(returnIntent);

                                AppLog.d(TAG, "Constants.UNREAD_TYPE_WATCHING hideLoader");
                                presenter.setLoading(false);

                                break;
                            }

                        }
                        break;
                    }

                }

            } catch (IllegalStateException ex) {
                AppLog.e(TAG, "doNotificationHandling IllegalStateException " + ex.toString());
            }

        } else {
            AppLog.d(TAG, "doNotificationHandling po bundle");
        }

    }

    @Override
    public void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        // setIntent makes later getIntent calls return this newer intent rather than the one that
        // first launched the activity.
        setIntent(intent);

        AppLog.d(TAG, "onNewIntent - start");
        handleNotificationIntent(intent);
        AppLog.d(TAG, "onNewIntent - end");

    }

    @Override
    public void onBackPressed() {

        AppLog.d(TAG, "onBackPressed actualShowingView = " + currentView);

        // Passing false means the back button itself never leads to the Facebook invite.
        handleBackPress(false);
    }

    /**
     * Worked example: a first press at time t shows the hint and records t. A press at t+3000
     * checks t < t−1000, which is false, so it exits. A press at t+5000 checks t < t+1000, which
     * is true, so the hint shows again and the window restarts.
     */
    public final void handleBackPress(boolean inviteFriends) {

        if (lastBackPressTime < System.currentTimeMillis() - 4000) {
            exitToast = Toast.makeText(this, getResources().getString(R.string.Kliknij_ponownie_aby_wyjsc_z_loca), Toast.LENGTH_SHORT);
            exitToast.show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            if (exitToast != null) {
                exitToast.cancel();
            }
            // The invite is offered only with inviteFriends set, after a Facebook login and from the
            // fifth launch on. inviteFacebookFriends(true) finishes the activity on every outcome,
            // including errors.
            if (inviteFriends && preferences.isFacebookLogin() && preferences.getLaunchCount() >= 5) {
                // The launch count is reset before the invite, so the next invite needs five more
                // launches.
                preferences.setLaunchCount(0);
                inviteFacebookFriends(true);
            } else {
                finish();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
        // Cancels only the requests in the shared queue that are tagged with this class's TAG
        // string; other requests keep running.
        RequestManager.getInstance(getApplicationContext()).getRequestQueue().cancelAll(TAG);
    }

    public void hideKeyboard() {
        // Uses the toolbar's window token, so toolbar and inputMethodManager must both be set, as
        // onCreate ensures before any pause.
        inputMethodManager.hideSoftInputFromWindow(toolbar.getWindowToken(), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        AppLog.d(TAG, "onActivytResult requestCode=" + requestCode + " resultCode=" + resultCode);

        super.onActivityResult(requestCode, resultCode, data);

        // Every result passes through callbackManager first, so the Facebook invite callback can
        // fire. Codes 14 and 16 then act only on RESULT_OK.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 14: {
                if (resultCode == RESULT_OK) {
                    // Position 1 holds the MyLocaFragment added in setupViewPager, so the cast
                    // holds as long as the page order is unchanged.
                    MyLocaFragment fragment = (MyLocaFragment) ((FragmentPagerAdapter) viewPager.getAdapter()).getItem(1);
                    viewPager.setCurrentItem(1);
                    fragment.refresh();
                }
                break;
            }

            case 16: {

                AppLog.d(TAG, "onActivityResult REQUEST_CODE_WATCHING_LOCA_TALK");

                if (resultCode == RESULT_OK) {

                    if (nearLocaFragment != null) {

                        AppLog.d(TAG, "onActivityResult REQUEST_CODE_WATCHING_LOCA_TALK nearLocaFragment.doGetLocas");

                        // Reloads near items at the presenter's current position, which is the
                        // last stored fix.
                        nearLocaFragment.loadLocas(presenter.getPosition());
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item is marked checked before dispatch, including items that match no filter id.
        item.setChecked(true);

        switch (item.getItemId()) {
            case R.id.all: {
                filterType = LocaType.ALL;
                break;
            }
            case R.id.need: {
                filterType = LocaType.NEED;
                break;
            }
            case R.id.offer: {
                filterType = LocaType.OFFER;
                break;
            }
            case R.id.general: {
                filterType = LocaType.GENERAL;
                break;
            }
            case R.id.ad: {
                filterType = LocaType.AD;
                break;
            }
        }

        // The filter is applied and the event consumed only on the near-loca page; exceptions from
        // filtering are ignored. On other pages the event goes to the superclass.
        if (currentView == ViewEnum.VIEW_NEAR_LOCA) {
            try {
                nearLocaFragment.filterLocasByType(filterType);
            } catch (Exception e) {
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public LocaType getFilterType() {
        return filterType;
    }

    /**
     * Built only once. It uses the application context, and this activity receives the connection
     * callbacks.
     */
    public final void buildGoogleApiClient() {
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    /**
     * Asks for at most one high-accuracy fix, with 5000 ms as both the normal and fastest
     * interval. The null check makes later calls reuse the same request.
     */
    public final void createLocationRequest() {
        if (locationRequest == null) {
            locationRequest = new LocationRequest();
            locationRequest.setInterval(5000L);
            locationRequest.setFastestInterval(5000L);
            locationRequest.setNumUpdates(1); // kontrolowac jak otrzyma i nie przesyla nic wiecej
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
    }

    public final void checkLocationSettings() {
        // Either fine or coarse will do, as in isLocationPermissionGranted.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {

            // The settings API checks whether locationRequest can be met with the device's current
            // settings, using the shared client, and replies asynchronously through the callback.
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().
                    addLocationRequest(locationRequest);

            PendingResult<LocationSettingsResult> result =
                    LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());

            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult result) {
                    final Status status = result.getStatus();
                    final LocationSettingsStates locationSettingsStates = result.getLocationSettingsStates();

                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            // all location settings are satisfied, can initialize location
                            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                                    PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) ==
                                    PackageManager.PERMISSION_GRANTED) {
                                // Fixes go to this activity's onLocationChanged; with
                                // setNumUpdates(1) at most one is delivered.
                                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, MainActivity.this);
                            }
                            // no break: continues to the resolution attempt
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // location settings are not satisfied, but this can be fixed
                            // by showing the user a dialog
                            try {
                                // Shows the system resolution dialog with request code 2; a
                                // SendIntentException is ignored.
                                status.startResolutionForResult(MainActivity.this, 2);
                            } catch (IntentSender.SendIntentException e) {
                            }
                            break;
                        // This status does nothing, and nor do status codes not listed here.
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // location settings are not satisfied, and no way to fix the settings
                            break;
                    }
                }
            });
        }
    }

    /**
     * Returns true when the network or GPS provider is on, and false only when both are off.
     */
    public final boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = false;
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            enabled = true;
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            enabled = true;
        return enabled;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        AppLog.d(TAG, "onConnected");
        // Runs once the client is connected, which lets checkLocationSettings use it.
        checkLocationSettings();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Only the error code is logged; the activity makes no retry or resolution attempt.
        AppLog.d(TAG, "onConnectionFailed Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

    @Override
    public void onConnectionSuspended(int cause) {
        AppLog.d(TAG, "onConnectionSuspended Connection suspended");
    }

    /**
     * Yes opens LoginActivity and finishes this activity; No only dismisses the dialog, which can
     * also be cancelled by tapping outside.
     */
    public void showLoginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(true);
        builder.setMessage(R.string.Chcesz_przejsc_do_logowania);

        builder.setPositiveButton(R.string.Tak, (dialog, which) -> {
            startActivity(new Intent(MainActivity.this, LoginActivity.class));
            finish();
        });

        builder.setNegativeButton(R.string.Nie, (dialog, which) -> dialog.dismiss());

        AlertDialog loginDialog = builder.create();
        loginDialog.show();

        // Button colours are set after show, because getButton returns null until the dialog has
        // been shown.
        loginDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.holo_blue_dark));
        loginDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.holo_blue_dark));
    }

    /**
     * Not cancelable, so the user must choose: Settings opens the system location settings and
     * closes this activity, while the other button just closes it.
     */
    public final void showLocationSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.Usluga_lokalizacji_jest_wylaczona);

        builder.setPositiveButton(R.string.USTAWIENIA, (dialog, which) -> {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            finish();
        });

        builder.setNegativeButton(R.string.Zamknij, (dialog, which) -> finish());

        builder.setCancelable(false);

        AlertDialog locationSettingsDialog = builder.create();
        locationSettingsDialog.show();

        locationSettingsDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.holo_blue_dark));
        locationSettingsDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.holo_blue_dark));
    }

    public final void setupTabIcons() {
        // Needs at least four tabs; with fewer, getTabAt returns null for the missing index.
        tabLayout.getTabAt(0).setIcon(tabIconResIds[0]);
        tabLayout.getTabAt(1).setIcon(tabIconResIds[1]);
        tabLayout.getTabAt(2).setIcon(tabIconResIds[2]);
        tabLayout.getTabAt(3).setIcon(tabIconResIds[3]);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Sends every title to the support action bar, so it is valid only after
        // setSupportActionBar.
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void setLoadingVisible(boolean visible) {

        // Each view is null-checked separately, so a missing container or loading view skips only
        // its own step.
        if (progressContainer != null)
            progressContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (loadingView != null) {

            if (visible) {
                loadingView.startLoading();
            } else {
                loadingView.stopLoading();
            }

        }

    }

    public final void updatePushRegistrationId() {

        AppLog.d(TAG, "updatePushRegID GCM");

        String fcmToken = preferences.getPushToken();
        // Registration is skipped only when a token is stored and was sent to the server. Otherwise
        // the registration service starts, but only if Play services are available.
        boolean isTokenSendToServer = preferences.isPushTokenSent();

        if (fcmToken != null && isTokenSendToServer) {
            AppLog.d(TAG, "GCM token already present and saved to server, do nothing: " + fcmToken);
        } else {

            if (!isGooglePlayServicesAvailable()) {
                return;
            }

            if (fcmToken == null) {
                AppLog.d(TAG, "GCM token null, get token");
            }

            if (!isTokenSendToServer) {
                AppLog.d(TAG, "GCM token not send, try to send");
            }

            // Reached when no token is stored, or when a stored token was never sent; both cases
            // start the same service, and the logs above only report which case applies.
            AppLog.d(TAG, "GCM before startService");
            Intent registrationIntent = new Intent(this, RegistrationIntentService.class);
            startService(registrationIntent);
            AppLog.d(TAG, "GCM after startService");

        }
    }

    public final boolean isGooglePlayServicesAvailable() {
        // Only SUCCESS counts; any other result from GoogleApiAvailability, such as an update
        // being required, returns false and skips push registration.
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        return result == ConnectionResult.SUCCESS;
    }
}
