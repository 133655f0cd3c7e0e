/*
 * Runs a three-step pager for creating or editing a loca, with a map preview of its position above
 * the pager. onCreate reads the intent extras and builds the views and the StepperController. On
 * recreation it restores the step list and position that onSaveInstanceState wrote. The next
 * button, the back button and the system back key move the stepper and keep the back button and
 * keyboard in step with it. On the last step, onStepperCompleted copies the map position into the
 * loca, may post an Open Graph story through the Facebook SDK, and sendLocaRequest POSTs the loca
 * as JSON through Volley, finishing with RESULT_OK when the server answers status OK.
 */
package pl.dravonix.android.ui.addEditLoca;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tbuonomo.viewpagerdotsindicator.SpringDotsIndicator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import pl.dravonix.android.DravoNixApplication;
import pl.dravonix.android.R;
import pl.dravonix.android.model.Loca;
import pl.dravonix.android.view.LoadingView;

import unnamed.AddEditLocaFragment;
import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.LocaDetailsFragment;
import unnamed.LocaIcons;
import unnamed.LocaSummaryFragment;
import unnamed.RequestManager;
import unnamed.SettingsStore;
import unnamed.StepperController;

public class AddEditLocaActivity extends AppCompatActivity implements View.OnClickListener, OnMapReadyCallback {
    private static final String TAG = "AddEditLocaActivity->";

    /**
     * Decides add versus edit: it picks the title, the exit-dialog message, whether location comes
     * from the extras or the loca, and whether loca_id is sent.
     */
    public boolean newLoca = true;
    /**
     * Compared with the Facebook access token's permissions and requested when any are missing;
     * onCreate fills it with a single entry.
     */
    public List<String> publishPermissions;
    /**
     * Pager fragment classes in display order; held as classes so the list can go into the
     * saved-state bundle and be rebuilt after recreation.
     */
    public List<Class> stepClasses;
    /**
     * Built by publishStory and reused by its retry callback.
     */
    public ShareOpenGraphContent shareContent;

    /**
     * Static accessor for the content last built by publishStory; it is null until a story has
     * been built.
     */
    public static ShareOpenGraphContent getShareContent(AddEditLocaActivity activity) {
        return activity.shareContent;
    }

    public Loca loca;
    public SettingsStore userSession;
    public double latitude;
    public double longitude;

    public SupportMapFragment mapFragment;
    public GoogleMap map;
    /**
     * Position drawn on the map and copied into the loca on submit; initViews sets it from the
     * extras or from the existing loca.
     */
    public LatLng location = null;
    /**
     * Index into both the zoom array resource and LocaIcons.circleRadius in showMeOnMap, so it
     * must stay within both arrays; the default 2 picks the third entry of each.
     */
    public int zoomLevel = 2;

    public RelativeLayout rootLayout;
    public Toolbar toolbar;
    public RelativeLayout loaderLayout;
    public LoadingView loadingView;

    public StepperController stepper;
    public Button backButton;
    public SpringDotsIndicator dotsIndicator;
    public ViewPager viewPager;
    public InputMethodManager inputMethodManager;

    /**
     * Only carries a restored pager position into the stepper; onCreate resets it to 0 right
     * after.
     */
    public int stepIndex = 0;
    /**
     * Set through setShareOnFacebook and read once, in onStepperCompleted.
     */
    public boolean shareOnFacebook = false;

    public FirebaseAnalytics analytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_edit_loca);
        AppLog.debug(TAG, "onCreate");

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            newLoca = bundle.getBoolean("new_loca", true);
            latitude = bundle.getDouble("latitude");
            longitude = bundle.getDouble("longitude");
            // When extras exist but hold no loca, an empty Loca is created so later calls such as
            // setLat have an object.
            loca = (Loca) bundle.get("loca");
            if (loca == null)
                loca = new Loca();
        }
        userSession = DravoNixApplication.getInstance().getPrefs();

        CallbackManager.Factory.create();

        publishPermissions = new ArrayList<>();
        publishPermissions.add("publish_actions");

        // initViews must run before the stepper is built, because it assigns viewPager, backButton
        // and dotsIndicator, which the lines below use; the title it sets is replaced on the next
        // line.
        initViews();
        setTitle(newLoca ? R.string.add : R.string.edit);

        analytics = FirebaseAnalytics.getInstance(this);
        Bundle eventParams = new Bundle();
        eventParams.putString(FirebaseAnalytics.Param.ITEM_NAME, "AddEditLocaScreen");
        analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, eventParams);

        // Step list and position come back only when a saved list is present; any exception while
        // reading them falls back to the default three-step list with stepIndex left at 0.
        if (savedInstanceState != null) {
            Serializable stepperBaseData = savedInstanceState.getSerializable("HSTEPPERBASE");
            if (stepperBaseData != null) {
                try {
                    stepClasses = (List<Class>) savedInstanceState.getSerializable("HSTEPPERBASE");
                    stepIndex = savedInstanceState.getInt("HCURRENT");
                } catch (Exception e) {
                    stepClasses = createStepList();
                }
            } else {
                stepClasses = createStepList();
            }
        } else {
            stepClasses = createStepList();
        }
        stepper = new StepperController(viewPager, stepClasses, getSupportFragmentManager());
        // Position is assigned directly, so a restored index such as 2 reopens the summary step.
        stepper.currentPosition = stepIndex;
        stepIndex = 0;

        // Syncs the back button with the restored position: a fresh start at 0 hides it, and a
        // restored 2 shows it.
        updateBackButton();
        onStepChanged();
        dotsIndicator.setViewPager(viewPager);

        // If the map is not ready yet, showMeOnMap fails inside its try block and only logs;
        // onMapReady draws again once the map exists.
        if (location != null)
            showMeOnMap();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // These keys must match the ones onCreate reads; the cast relies on the list being an
        // ArrayList, which is Serializable.
        bundle.putSerializable("HSTEPPERBASE", (Serializable) stepClasses);
        bundle.putInt("HCURRENT", stepper.currentPosition);
        super.onSaveInstanceState(bundle);
    }

    public final void onStepChanged() {

    }

    public void setZoomLevel(int newZoomLevel) {
        zoomLevel = newZoomLevel;
    }

    public void setShareOnFacebook(boolean checked) {
        shareOnFacebook = checked;
    }

    public void updateBackButton() {
        // INVISIBLE rather than GONE keeps the button's space, so the bar layout does not shift on
        // the first step.
        backButton.setVisibility(stepper.currentPosition == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    // Returns true if another step follows; otherwise submits the loca.
    public boolean isStepValid() {
        // The keyboard is hidden before deciding; a false result keeps onClick from calling next
        // after the loca has been submitted.
        hideKeyboard();
        if (stepper.hasNext()) {
            return true;
        } else {
            onStepperCompleted();
            return false;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.stepper_next:
                if (isStepValid()) {
                    stepper.next();
                    updateBackButton();
                    onStepChanged();
                }
                break;
            case R.id.stepper_back:
                stepper.previous();
                updateBackButton();
                onStepChanged();
                break;
            default:
                // Clicks from any other view return here, before hideKeyboard runs.
                return;
        }
        // Runs after the move, so the keyboard does not stay open over the newly shown step.
        hideKeyboard();
    }

    public void onStepperCompleted() {
        Toast.makeText(this, newLoca ? "Dodawanie loca..." : "Edytowanie loca...", Toast.LENGTH_LONG).show();
        // location must be non-null here; its double coordinates are narrowed to float.
        loca.setLat((float) location.latitude);
        loca.setLon((float) location.longitude);
        loca.setMine(true);

        // Short-circuit order matters: isPublishPermissionGranted may start a Facebook login and
        // return false, so it runs only after a Facebook login with sharing checked, and the story
        // is then skipped for this submission.
        if (userSession.isFacebookLogin() && shareOnFacebook && isPublishPermissionGranted()) {
            publishStory(loca.getTitle(), loca.getDescription());
            Bundle bundle = new Bundle();
            bundle.putString("value", "on facebook");
            analytics.logEvent("add_loca", bundle);
        }
        AppLog.debug(TAG, "onStepperCompleted loca: " + loca.toString());
        // The request is sent whether or not a story was published.
        sendLocaRequest();
    }

    public int getCurrentStep() {
        return stepper.currentPosition;
    }

    public Loca getLoca() {
        return loca;
    }

    public void hideKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(toolbar.getWindowToken(), 0);
    }

    public List<Class> createStepList() {
        // Default order: details first, then AddEditLocaFragment, then the summary, which is the
        // step that submits.
        List<Class> tmpList = new ArrayList<>();
        tmpList.add(LocaDetailsFragment.class);
        tmpList.add(AddEditLocaFragment.class);
        tmpList.add(LocaSummaryFragment.class);
        return tmpList;
    }

    public final void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        }

        setTitle(R.string.add);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        rootLayout = (RelativeLayout) findViewById(R.id.rl_root_layout);
        Button next = (Button) findViewById(R.id.stepper_next);
        backButton = (Button) findViewById(R.id.stepper_back);
        dotsIndicator = (SpringDotsIndicator) findViewById(R.id.spring_dots_indicator);
        viewPager = (ViewPager) findViewById(R.id.sv_pager);
        next.setOnClickListener(this);
        backButton.setOnClickListener(this);

        mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
        // For a new loca the coordinates come from the extras, 0.0 each when those keys are
        // absent; for an edit they come from the loca.
        location = newLoca ? new LatLng(latitude, longitude) : new LatLng(loca.getLat(), loca.getLon());

        // On the first step, slide the map up while the soft keyboard is open
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            // The difference grows when the soft keyboard shrinks the layout; for example, a root
            // of 1920 px and a layout of 1100 px give 820, which then has to exceed the
            // layout_change_delta value.
            int heightDiff = rootLayout.getRootView().getHeight() - rootLayout.getHeight();
            View view;

            if (getCurrentStep() == 0) {
                try {
                    if (heightDiff > getResources().getInteger(R.integer.layout_change_delta)) {
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)mapFragment.getView().getLayoutParams();
                        // The early returns matter: requestLayout triggers another layout pass
                        // that calls this listener again, so the margin changes only when it
                        // differs, which stops a repeated relayout.
                        if (params.topMargin != 0)
                            return;
                        // A negative margin equal to the map height pushes the map up out of view;
                        // for example, a 200 px map height gives -200.
                        params.topMargin = (int)getResources().getDimension(R.dimen.loca_map_height) * -1;
                        view = mapFragment.getView();
                    } else {
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mapFragment.getView().getLayoutParams();
                        if (params.topMargin == 0)
                            return;
                        params.topMargin = 0;
                        view = mapFragment.getView();
                    }
                    view.requestLayout();
                } catch (Exception ex) {
                    // Failures such as a missing map view are only logged, and the layout is left
                    // as it was.
                    AppLog.error(TAG, "onCreateView OnGlobalLayoutListener exception: " + ex.toString());
                }
            } else {
                // On later steps the map margin is reset when set, so leaving step 0 with the
                // keyboard open shows the map again.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)mapFragment.getView().getLayoutParams();
                if (params.topMargin == 0)
                    return;
                params.topMargin = 0;
                view = mapFragment.getView();
                view.requestLayout();
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map must be stored before initMap and showMeOnMap use it.
        map = googleMap;
        initMap();
        showMeOnMap();
    }

    public final void initMap() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        AppLog.debug(TAG, "initMap status= " + status);
        // Only a SUCCESS status turns off the my-location layer; otherwise a toast is shown, and
        // the map is still drawn by showMeOnMap.
        if (status == ConnectionResult.SUCCESS) {
            //noinspection MissingPermission
            map.setMyLocationEnabled(false);
        } else {
            Toast.makeText(this, getString(R.string.play_services_not_available), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mItem) {
        if (mItem.getItemId() == android.R.id.home) {
            showExitDialog();
        }
        // The superclass result is returned even after the dialog is shown.
        return super.onOptionsItemSelected(mItem);
    }

    @Override
    public void onBackPressed() {
        // On the first step, back asks to confirm leaving; on later steps it steps back like the
        // back button.
        if (stepper.currentPosition == 0) {
            showExitDialog();
        } else {
            stepper.previous();
            updateBackButton();
            onStepChanged();
            hideKeyboard();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only request code 18 is handled. Only the first result entry is checked, and an
            // empty result, as from a cancelled request, counts as denied.
            case 18:
                AppLog.debug(TAG, "onRequestPermissionsResult");
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppLog.debug(TAG, "onRequestPermissionsResult permission granted");
                } else {
                    AppLog.debug(TAG, "onRequestPermissionsResult permission not granted");
                    Toast.makeText(this, R.string.permission_denied,
                            Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    public final void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AddEditLocaActivity.this);
        // An edited loca gets the edit message; a new one gets the add message.
        builder.setMessage(!newLoca ? R.string.cancel_edit_msg_alert : R.string.cancel_add_msg_alert);
        // Yes closes the activity without sending anything; No only dismisses the dialog.
        builder.setPositiveButton(R.string.yes, (dialog, id) -> AddEditLocaActivity.this.finish());
        builder.setNegativeButton(R.string.no, (dialog, id) -> dialog.dismiss());
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // getButton returns null until the dialog has been shown, so the colours are applied after
        // show().
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.blue_text));
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.blue_text));
    }

    public boolean isPublishPermissionGranted() {
        AppLog.debug(TAG, "isPermissionToPublishGranted");
        // Returns true only when a current token holds every publish permission. A token missing
        // one starts a publish login and returns false, and no token returns false without a
        // login.
        boolean granted = false;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            Set<String> permissions = accessToken.getPermissions();
            if (isSubsetOf(publishPermissions, permissions)) {
                granted = true;
            } else {
                LoginManager.getInstance().logInWithPublishPermissions(this, publishPermissions);
            }
        }
        return granted;
    }

    public void publishStory(String title, String description)
    {
        // Checks permissions itself, so it can be called without a prior check; a missing
        // permission starts a login and returns without sharing.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            Set<String> permissions = accessToken.getPermissions();
            if (!isSubsetOf(publishPermissions, permissions)) {
                LoginManager.getInstance().logInWithPublishPermissions(this, publishPermissions);
                return;
            }
            AppLog.debug(TAG, "publishStory caption: " + title + " ; descrption: " + description);
            // The image and url come from string resources, while the title and description come
            // from the loca.
            ShareOpenGraphObject object = new ShareOpenGraphObject.Builder()
                    .putString("og:type", "app_namespace:loca")
                    .putString("og:title", title)
                    .putString("og:description", description)
                    .putString("og:image", getString(R.string.loca_share_image_url))
                    .putString("og:url", getString(R.string.loca_share_app_url))
                    .build();
            ShareOpenGraphAction action = new ShareOpenGraphAction.Builder()
                    .setActionType("app_namespace:add")
                    .putBoolean("fb:explicitly_shared", true)
                    .putObject("loca", object)
                    .build();
            // The preview property name must equal the key passed to putObject above, so the share
            // finds the object it previews.
            shareContent = new ShareOpenGraphContent.Builder()
                    .setPreviewPropertyName("loca")
                    .setAction(action)
                    .build();

            // The success and cancel paths only log; an error triggers one more share of the
            // stored shareContent, and a second failure is only logged.
            FacebookCallback<Sharer.Result> callback = new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    String postId = result.getPostId();
                    AppLog.debug(TAG, "ShareApi.share onSuccess: postId= " + postId);
                }

                @Override
                public void onCancel() {
                    AppLog.debug(TAG, "ShareApi.share onCancel");
                }

                @Override
                public void onError(FacebookException error) {
                    AppLog.debug(TAG, "ShareApi.share onError: " + error.getMessage() + " " + error.toString());
                    // Retry the share once
                    ShareApi.share(shareContent, new FacebookCallback<Sharer.Result>() {
                        @Override
                        public void onSuccess(Sharer.Result result) {
                            String postId = result.getPostId();
                            AppLog.debug(TAG, "ShareApi.share2 onSuccess: postId= " + postId);
                        }

                        @Override
                        public void onCancel() {
                            AppLog.debug(TAG, "ShareApi.share2 onCancel");
                        }

                        @Override
                        public void onError(FacebookException error) {
                            AppLog.debug(TAG, "ShareApi.share2 onError: " + error.getMessage() + " " + error.toString());
                        }
                    });
                }
            };
            ShareApi.share(shareContent, callback);
        }
    }

    public final boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        // An empty subset returns true. For example, a required ["publish_actions"] against
        // granted {"email"} returns false on the first element.
        for (String permission : subset) {
            AppLog.debug(TAG, "isSubsetOf: " + permission);
            if (!superset.contains(permission)) {
                return false;
            }
        }
        return true;
    }

    public final void showLoader() {
        AppLog.debug(TAG, "showLoader");
        // The null checks let these calls run even when the loader views are absent.
        if (loaderLayout != null)
            loaderLayout.setVisibility(View.VISIBLE);
        if (loadingView != null)
            loadingView.startLoading();
    }

    public final void hideLoader() {
        AppLog.debug(TAG, "hideLoader");
        if (loaderLayout != null)
            loaderLayout.setVisibility(View.GONE);
        if (loadingView != null)
            loadingView.stopLoading();
    }

    public final void sendLocaRequest() {
        // When offline, only a toast is shown: no request is queued, and the loca is not saved.
        if (AppUtils.isNetworkAvailable(this)) {
            RequestManager.getInstance(getApplicationContext()).addToRequestQueue(buildLocaRequest());
        } else {
            Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
        }
    }

    public final JsonObjectRequest buildLocaRequest() {
        AppLog.debug(TAG, "getAddEditLocaJOR loca: " + loca.toString());
        JsonObjectRequest jsonRequest = null;
        JSONObject jsonObject;

        try {
            showLoader();
            // user_hash is added after toJson so it goes into the sent payload; loca_id is added
            // only for edits, which lets the server tell an edit from an add.
            jsonObject = loca.toJson();
            AppLog.debug(TAG, "getAddEditLocaJOR before add user hash json: " + jsonObject.toString());
            jsonObject.put("user_hash", userSession.getUserHash());
            if (!newLoca)
                jsonObject.put("loca_id", loca.getId());
            // Mask the user hash before logging
            JSONObject loggedJson = new JSONObject(jsonObject.toString());
            loggedJson.put("user_hash", "***");
            AppLog.debug(TAG, "getAddEditLocaJOR json: " + loggedJson.toString());
            Bundle bundle = new Bundle();
            bundle.putString("value", "add_edit_loca");
            analytics.logEvent("add_loca", bundle);

            // Adds and edits both POST to the same URL, formed by joining the server and ext_add
            // string resources.
            jsonRequest = new JsonObjectRequest(Request.Method.POST,
                    getString(R.string.loca_server_url) + getString(R.string.ext_add),
                    jsonObject,
                    response -> {
                        if (response != null) {
                            AppLog.debug(TAG, "getAddEditLocaJOR.onResponse result=" + response);
                            // optString gives an empty string when status is absent, so a missing
                            // status counts as failure, and the toast shows the response text,
                            // which may be empty.
                            String status = response.optString("status");
                            try {
                                if (status.equalsIgnoreCase("OK")) {
                                    hideLoader();
                                    // RESULT_OK tells the calling activity that the save
                                    // succeeded.
                                    setResult(Activity.RESULT_OK);
                                    finish();
                                } else {
                                    Toast.makeText(this, response.optString("response"), Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception ex) {  }
                        }
                        hideLoader();
                    },
                    error -> {
                        // Network and server errors only log and hide the loader; the activity
                        // stays open, so pressing next on the last step submits again.
                        AppLog.error(TAG, "getAddEditLocaJOR.onErrorResponse error: " + error.getMessage());
                        hideLoader();
                    });
            // The tag lets the request queue cancel this activity's requests by tag.
            jsonRequest.setTag(TAG);
        } catch (Exception ex) {
            // Any exception while building is logged and the loader hidden, and the method then
            // returns null.
            AppLog.error(TAG, "getAddEditLocaJOR jsonexception error: " + ex.toString());
            hideLoader();
        }
        return jsonRequest;
    }

    public void showMeOnMap() {
        try {
            // Clearing first removes the previous marker and circle, so repeated calls don't stack
            // them.
            map.clear();
            // zoomLevel selects both the camera zoom and the circle radius; the default 2 takes
            // the third entry of each array.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(location,
                    getResources().getIntArray(R.array.location_zoom_arrays)[zoomLevel]));
            MarkerOptions marker = new MarkerOptions();
            marker.position(location);
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_marker));
            map.addMarker(marker);
            // Zoom controls and gestures are turned off, so the view stays at the level zoomLevel
            // chose.
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setZoomGesturesEnabled(false);
            map.addCircle(new CircleOptions()
                    .center(location)
                    .radius(LocaIcons.circleRadius[zoomLevel])
                    .strokeColor(getResources().getColor(R.color.blue_text))
                    .strokeWidth(getResources().getDimension(R.dimen.stroke_width))
                    .fillColor(getResources().getColor(R.color.loca_circle)));
        } catch (Exception ex) {
            // An out-of-range zoomLevel or a null map ends here and is only logged; after a
            // failure past clear, the map may be left partly drawn.
            AppLog.error(TAG, "showMeOnMap exception: " + ex.toString());
        }
    }
}
