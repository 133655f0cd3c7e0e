/*
 * A started service that gets one location fix, posts it with the user hash to the server, and
 * shows a notification when the reply's lists are non-empty. onStartCommand runs initServices,
 * which reads the user hash, creates a background HandlerThread and a runnable that calls
 * sendLocaRequest, and records location permission. It then connects a Google API client and posts
 * the runnable with a five-second delay. A fix from onConnected, or from
 * getMyLocalizationOldFashion and its listener, updates latitude and longitude and reposts the
 * runnable at once. The server reply or error calls stopSelf, and onDestroy removes the listener,
 * disconnects the client and quits the thread.
 */
package pl.dravonix.android.services;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dravonix.android.DravoNixApplication;
import pl.dravonix.android.R;

import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.LocaIcons;
import unnamed.RequestManager;
import unnamed.SettingsStore;

public class LocaService extends Service implements GoogleApiClient.ConnectionCallbacks,
                                                    GoogleApiClient.OnConnectionFailedListener{

    /**
     * Rebuilt on each permitted start; onConnected reads the last location through it and
     * onConnectionSuspended reconnects it.
     */
    public GoogleApiClient googleApiClient;

    public SettingsStore session;
    /**
     * Starts false and is set by initServices; connectGoogleApi builds a client only when it is
     * true.
     */
    public boolean locationPermitted;

    public Context appContext;

    public LocationManager locationManager;
    public LocationListener locationListener;

    /**
     * After initServices succeeds this runs on handlerThread's looper, so sendLocaRequest and the
     * enqueue happen off the main thread.
     */
    public Handler handler;
    public HandlerThread handlerThread;

    /**
     * 200.0 lies outside both coordinate ranges (latitude ±90, longitude ±180); it is what gets
     * sent if the delayed send fires before any fix is stored.
     */
    public double longitude = 200.0;
    public double latitude = 200.0;

    public String userHash;

    /**
     * Rebuilt on each start; the same instance is posted and removed, so removeCallbacks only
     * cancels posts of the current runnable.
     */
    public Runnable runnable;

    public LocaService(){
        super();
        locationPermitted = false;

        AppLog.info( "LocaService->", "konstruktor");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppLog.info("LocaService->", "onCreate");

    }

    /**
     * Order matters: initServices sets locationPermitted, the handler and the runnable before
     * connectGoogleApi and the post read them. The five-second post is a fallback that sends
     * whatever coordinates are held; a fix arriving sooner cancels it and posts immediately.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.info( "LocaService->", "onStartCommand");

        initServices();
        connectGoogleApi();
        // Only when initServices returned before creating a handler, as with no user hash on a
        // first start, does this fall back to a handler on the calling thread's looper.
        if(handler == null) {
            handler = new Handler();
        }
        try{
            handler.postDelayed(runnable, 5 * 1000);
        }catch(Exception e){
            AppLog.error("LocaService->", "onStartCommand handler exception: " + e.toString());
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Skipped when initServices found no location permission; location then comes only from the
     * coordinates already held when the delayed send fires.
     */
    public final void connectGoogleApi(){

        if(locationPermitted){
            // A client left by an earlier start is let go before the new one replaces it.
            if(googleApiClient != null) {
                googleApiClient.disconnect();
            }
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            // connect is asynchronous; the outcome arrives later in onConnected or
            // onConnectionFailed.
            googleApiClient.connect();
        }

    }

    public final void initServices(){
        appContext = this.getApplicationContext();
        session = DravoNixApplication.getInstance().getPrefs();

        userHash = session.getUserHash();

        // Without a user hash there is no user_hash to send. The service stops, and locationPermitted,
        // runnable and the listener keep their previous values.
        if(userHash == null || userHash.isEmpty()){
            this.stopSelf();
            return;
        }

        AppLog.info("LocaService->", "creating handlerthread and looper");
        // One thread for the service's life; onDestroy quits it.
        if(handlerThread == null) {
            handlerThread = new HandlerThread("MyHandlerThread");
            handlerThread.start();
        }
        // A later start cancels the earlier start's pending send, so only its own goes out.
        if(handler != null) {
            handler.removeCallbacks(runnable);
        }
        // Each start gets a new handler on the same background looper; the old handler's pending
        // post was removed just above.
        handler = new Handler(handlerThread.getLooper());

        runnable = () -> sendLocaRequest(appContext);

        // Below API 23 permissions are granted at install time, so the runtime check is skipped
        // and permission is taken as given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                locationPermitted = true;

                locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

                locationListener = new LocationUpdateListener();

            } else {
                // With neither permission the manager and listener are cleared and the method
                // returns, so connectGoogleApi skips the client and only the delayed send runs.
                locationPermitted = false;

                locationManager = null;
                locationListener = null;

                return;
            }

        } else {
            locationPermitted = true;

            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

            locationListener = new LocationUpdateListener();
        }

        AppLog.info( "LocaService->", "Service created and location manager and listener created");
    }

    /**
     * Runs on whichever thread the handler uses. With no network nothing is queued, so neither the
     * response nor the error callback runs to call stopSelf.
     */
    public final void sendLocaRequest(Context context) {
        AppLog.info("LocaService->", "postForNotification:------------------------");

        if (AppUtils.isNetworkAvailable(context)) {
            AppLog.info("LocaService->", "addToRequestQueue");
            RequestManager.getInstance(context).addToRequestQueue(buildLocaRequest(), "LocaService->");
        } else {
            AppLog.info("LocaService->", "isNetworkAvailable = false");
        }
    }

    /**
     * JSONObject.put with a double throws JSONException only for NaN or infinite values; keys put
     * before the failure stay and the partly filled object is still returned.
     */
    public final JSONObject buildRequestParams() {

        JSONObject params = new JSONObject();

        try {

            params.put("lat", this.latitude);
            params.put("lon", this.longitude);
            params.put("user_hash", this.userHash);
            params.put("background", 1);
            params.put("range", LocaIcons.RANGE);

        } catch (JSONException e) {
            AppLog.error("LocaService->", "setMyDataToSend error:" + e.toString());
        }

        return params;
    }

    /**
     * The URL is the host resource joined directly to the path resource with no separator added,
     * so the separating slash has to come from one of the two strings.
     */
    public final JsonObjectRequest buildLocaRequest() {
        AppLog.info("LocaService->", "getNewNearLocaJOR");

        JSONObject json = buildRequestParams();

        JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST,
                this.getString(R.string.host) + this.getString(R.string.dravonix_service_search_locas),
                json,
                response -> {
                    AppLog.info("LocaService->", "getNewNearLocaJOR.onResponse: " + response);
                    handleServerResponse(response);
                },
                error -> {
                    AppLog.info("LocaService->", "getNewNearLocaJOR onErrorResponse: " + error.toString());
                    // An error ends the service just as a handled reply does.
                    this.stopSelf();
                });

        // The tag lets the Volley queue cancel this service's requests together with cancelAll.
        jsonObjRequest.setTag("LocaService->");

        return jsonObjRequest;
    }

    /**
     * Acts only when status equals "OK", ignoring case; a missing status reads as an empty string
     * and shows nothing. With new-user notifications on, both arrays count: a reply with 0 locas
     * and 2 welcome entries totals 2 and notifies. With them off only locas counts, so the same
     * reply shows nothing. The service stops in every case, including after a JSONException.
     */
    public final void handleServerResponse(JSONObject response) {
        AppLog.info("LocaService->", "performServerResponse: " + response.toString());

        boolean notificationsOn = session.isNewUserNotificationEnabled();

        try {
            if (response.optString("status").equalsIgnoreCase("OK")) {

                JSONArray locas = response.getJSONArray("locas");
                int locaCount = locas.length();

                // Read even when notifications are off and its count is unused, so a reply missing
                // this key throws and skips the notification for locas too.
                JSONArray welcomeLocas = response.getJSONArray("only_welcome_locas");
                int welcomeCount = welcomeLocas.length();

                if(notificationsOn) {

                    if ((locaCount + welcomeCount) > 0) {
                        AppUtils.showNotification(
                                appContext,
                                appContext.getString(R.string.channel_name),
                                appContext.getString(R.string.channel_message)
                        );
                    }

                }else{

                    if(locaCount > 0){
                        AppUtils.showNotification(
                                appContext,
                                appContext.getString(R.string.channel_name),
                                appContext.getString(R.string.channel_message)
                        );
                    }

                }
            }
        } catch (JSONException e) {
            AppLog.error("LocaService->", "performServerResponse JSONException: " + e.toString());
        }

        this.stopSelf();
    }

    /**
     * Reconnects the same client; a later onConnected then triggers the send again.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        AppLog.info("LocaService->", "onConnectionSuspended retry");
        googleApiClient.connect();
    }

    /**
     * A null last location falls back to the LocationManager path. Otherwise the pending delayed
     * send is cancelled and the runnable posted now, so the request carries this fix.
     */
    @Override
    public void onConnected(Bundle connectionHint) {

        Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

        if(location == null){

            AppLog.info("LocaService->", "onConnected location is NULL");

            // try old fashion
            getMyLocalizationOldFashion();

            return;
        }

        AppLog.info("LocaService->", "onConnected location= " + location.toString());

        latitude = location.getLatitude();
        longitude = location.getLongitude();

        handler.removeCallbacks(runnable);
        handler.post(runnable);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        AppLog.info("LocaService->", "onConnectionFailed try to get location old fashion");

        getMyLocalizationOldFashion();

    }

    /**
     * Requires coarse permission. With fine permission and GPS enabled, only its last known fix is
     * read and no listener is registered. Otherwise the network provider is read, and a listener
     * is registered if that provider is enabled.
     */
    public final void getMyLocalizationOldFashion(){
        AppLog.info("LocaService->", "getMyLocalizationOldFashion");

        if (this.getPackageManager().checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, this.getPackageName()) != PackageManager.PERMISSION_GRANTED ){
            return;
        }

        // Checked through PackageManager rather than checkSelfPermission, so this path also runs
        // below API 23.
        boolean fineGranted = this.getPackageManager().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, this.getPackageName()) == PackageManager.PERMISSION_GRANTED;

        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        AppLog.info("LocaService->", "getMyLocalizationOldFashion got permission to location");


        if(fineGranted && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_LOW);

            Location lastKnown = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            // No send is posted on this branch; the coordinates wait for the delayed send queued
            // by onStartCommand.
            if (lastKnown != null) {
                longitude = lastKnown.getLongitude();
                latitude = lastKnown.getLatitude();

                AppLog.info("LocaService->", "gps lastKnownLocation lon=" + longitude + " lat=" + latitude);
            }

        }else {

            // This first network read happens whether or not the provider is enabled; a failure is
            // logged and the method carries on.
            try {
                Location lastKnown = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                if (lastKnown != null) {
                    longitude = lastKnown.getLongitude();
                    latitude = lastKnown.getLatitude();

                    AppLog.info("LocaService->", "network lastKnownLocation lon=" + longitude + " lat=" + latitude);
                }
            } catch (Exception e) {
                AppLog.info("LocaService->", "network lastKnownLocation exception: " + e.toString());
            }

            // get location from network
            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_LOW);

                Location lastKnown = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                if (lastKnown != null) {
                    longitude = lastKnown.getLongitude();
                    latitude = lastKnown.getLatitude();

                    AppLog.info("LocaService->", "network lastKnownLocation lon=" + longitude + " lat=" + latitude);
                }
                locationListener = new LocationUpdateListener();
                // Zero minimum time and distance ask for every update; the first one reaches
                // updateLocation, which removes this listener, so only one fix is used.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.info("LocaService->", "onDestroy");

        try{
            // Both are null when permission was missing, and the listener is null once
            // updateLocation has already removed it.
            if(locationManager != null && locationListener != null) {
                locationManager.removeUpdates(locationListener);
            }
        }catch(SecurityException soe){
            AppLog.error("LocaService->", "onDestroy SecurityException: " + soe.toString());
        }

        // Disconnecting also cancels a connect still pending.
        if(googleApiClient != null) {
            googleApiClient.disconnect();
        }
        // Drops a send still waiting, so a stopped service sends nothing.
        if(handlerThread != null) {
            handlerThread.quit();
        }

    }

    public static void dispatchLocation(LocaService service, Location location) {
        service.updateLocation(location);
    }

    /**
     * Stores the fix, unregisters the listener so only the first update counts, and reposts the
     * runnable for an immediate send. When locationManager is null the fix is stored but nothing
     * is reposted.
     */
    public final void updateLocation(Location location) {
        this.longitude = location.getLongitude();
        this.latitude = location.getLatitude();

        AppLog.info("LocaService->", "network listener lon=" + this.longitude + " lat=" + this.latitude);

        if (locationManager != null) {
            try {
                locationManager.removeUpdates(locationListener);
            }catch (SecurityException soe){AppLog.error("LocaService->","setLocationDisableListener SecurityException: " + soe.toString());}
            catch (Exception e){AppLog.error("LocaService->","setLocationDisableListener Exception: " + e.toString());}

            // Cleared so onDestroy does not try to remove the same listener again.
            locationListener = null;

            handler.removeCallbacks(runnable);
            handler.post(runnable);
        }
    }

    /**
     * Start-only service: returning null means clients cannot bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Forwards each update to the outer service; exceptions from that update are logged here and
     * go no further.
     */
    public class LocationUpdateListener  implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            try {
                dispatchLocation(LocaService.this, location);
            } catch (Exception e) {
                AppLog.error("LocaService->", "onLocationChange error: " + e.toString());
            }
        }

        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

    }

}
