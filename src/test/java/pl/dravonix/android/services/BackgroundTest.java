package pl.dravonix.android.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import localserver.LocaServer;
import pl.dravonix.android.R;
import pl.dravonix.android.TestSupport;
import pl.dravonix.android.fcm.MyFirebaseMessagingService;
import pl.dravonix.android.fcm.RegistrationIntentService;
import pl.dravonix.android.ui.main.MainActivity;
import unnamed.AppUtils;

/** Background jobs: alarm and LocaService, network receiver, push message and token. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private LocaServer server;
    private Application app;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        server = TestSupport.startHost();
        app = TestSupport.app();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        notifications = app.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void alarmStartsServiceThatSearchesNearbyAndNotifies() throws Exception {
        TestSupport.signIn(TestSupport.account("ala@x.pl", "Ala", 1), "ala@x.pl");
        String bob = TestSupport.account("bob@x.pl", "Bob", 0).getString("user_hash");
        TestSupport.post("ext_add", new JSONObject().put("user_hash", bob).put("title", "Kawa")
                .put("lat", 52.23).put("lon", 21.01).put("range", 1000));
        // Without these grants the service could not ask the location manager for updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        AppUtils.setAlarm(app);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm repeats every 5 minutes, which is 300000 ms.
        assertEquals(5 * 60 * 1000L, alarm.interval);
        alarms.fireAlarm(alarm);
        // Idling lets the alarm's broadcast reach the app, which records the start of LocaService.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = startedService(LocaService.class);

        ShadowLocationManager device = shadowOf(app.getSystemService(LocationManager.class));
        // Only the network provider is on, so the fix below has to come from it.
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        LocaService service = Robolectric.buildService(LocaService.class, started).create().startCommand(0, 1).get();
        // The fix is simulated only after the service has registered a listener; a fix sent
        // earlier would reach no one.
        until(() -> !device.getLocationUpdateListeners().isEmpty());
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(52.2301);
        fix.setLongitude(21.0101);
        device.simulateLocation(fix);

        // The service stops itself once the search is handled, and by then the nearby notification
        // must exist.
        until(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(app.getString(R.string.channel_name),
                shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void serviceStopsAtOnceWithoutUserHashKeepsOneThreadAndCountsWelcomeLocasOnlyWithFlag() throws Exception {
        // With no user hash stored, the service stops itself on its first start command.
        assertTrue(shadowOf(Robolectric.buildService(LocaService.class).create().startCommand(0, 1).get()).isStoppedBySelf());

        TestSupport.settings().setUserHash("hash");
        // Two start commands must add only one thread named MyHandlerThread.
        long threads = handlerThreads();
        ServiceController<LocaService> twice = Robolectric.buildService(LocaService.class).create()
                .startCommand(0, 1).startCommand(0, 2);
        assertEquals(threads + 1, handlerThreads());
        LocaService service = twice.get();
        // A reply with no ordinary locas and one welcome loca, so any notification can only come
        // from the welcome part.
        JSONObject welcome = new JSONObject("{\"status\":\"OK\",\"locas\":[],\"only_welcome_locas\":[{}]}");
        // The same reply notifies only while the new users' flag is on.
        TestSupport.settings().setNewUserNotificationEnabled(false);
        service.handleServerResponse(welcome);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        TestSupport.settings().setNewUserNotificationEnabled(true);
        service.handleServerResponse(welcome);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        twice.destroy();
        // Destroying the service must end its thread; the count then drops back.
        until(() -> handlerThreads() == threads);
    }

    @Test
    public void laterSearchesNotifyOnlyOfNewLocasAndOfNewUsersOnlyWithFlag() throws Exception {
        TestSupport.signIn(TestSupport.account("ala@x.pl", "Ala", 1), "ala@x.pl");
        JSONObject loca = new JSONObject().put("user_hash", TestSupport.account("bob@x.pl", "Bob", 0)
                .getString("user_hash")).put("title", "Kawa").put("lat", 52.23).put("lon", 21.01);
        TestSupport.post("ext_add", loca);
        // The first search notifies about Bob's loca, and a repeat with nothing new does not.
        assertTrue(searchNotifies());
        assertFalse(searchNotifies());

        // Bob joined today: with the new users' flag off his new loca notifies nothing.
        TestSupport.settings().setNewUserNotificationEnabled(false);
        // The same body without loca_id adds one more loca by Bob.
        TestSupport.post("ext_add", loca);
        assertFalse(searchNotifies());
        TestSupport.settings().setNewUserNotificationEnabled(true);
        TestSupport.post("ext_add", loca);
        assertTrue(searchNotifies());
    }

    @Test
    public void networkReceiverSetsAlarmWhenUpAndCancelsItWhenDown() {
        // The active network that Robolectric reports by default.
        NetworkInfo up = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        assertTrue(alarmAfterNetworkChange(up));
        // null stands for no network: the receiver must cancel the alarm.
        assertFalse(alarmAfterNetworkChange(null));
        assertTrue(alarmAfterNetworkChange(up));
    }

    @Test
    public void pushMessageBecomesChatNotificationOpeningTheThread() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // The thread ids 7 and 8 become the ids of the notifications, which is how they are
        // fetched below.
        service.onMessageReceived(message("7", "my-locas-thread"));
        service.onMessageReceived(message("8", "watching"));

        Notification mine = shadowOf(notifications).getNotification(7);
        assertEquals("Cześć", mine.extras.getString(Notification.EXTRA_TEXT));
        Intent open = tapped(mine);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // "my-locas-thread" gives u_type 0 and "watching" gives u_type 1; both ids come from the
        // push's strings.
        assertEquals(0, open.getIntExtra("n_type", -1));
        assertEquals(0, open.getIntExtra("u_type", -1));
        assertEquals(7, open.getIntExtra("thread_id", -1));
        assertEquals(3, open.getIntExtra("loca_id", -1));
        assertEquals(1, tapped(shadowOf(notifications).getNotification(8)).getIntExtra("u_type", -1));
    }

    @Test
    public void newTokenRegistersWithServerAndStoresTheOutcome() throws Exception {
        TestSupport.signIn(TestSupport.account("ala@x.pl", "Ala", 1), "ala@x.pl");
        // A new token starts RegistrationIntentService, and the test runs that recorded start
        // itself.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("nowy");
        Intent started = startedService(RegistrationIntentService.class);

        // onHandleIntent is called directly, so the work runs without the service's own worker.
        Robolectric.buildService(RegistrationIntentService.class, started).create().get().onHandleIntent(started);
        until(TestSupport.settings()::isPushTokenSent);
        // The stored token is the one reported by FirebaseInstanceId, not the "nowy" passed to
        // onNewToken.
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), TestSupport.settings().getPushToken());
    }

    /** One start of LocaService searching at a fix near the locas; true when it shows the nearby notification. */
    private boolean searchNotifies() throws InterruptedException {
        // Clears earlier notifications so that only this search's result counts.
        notifications.cancelAll();
        LocaService service = Robolectric.buildService(LocaService.class).create().get();
        // Sets up the service and skips the location provider by giving the fix directly before
        // the request.
        service.initServices();
        service.latitude = 52.2301;
        service.longitude = 21.0101;
        service.sendLocaRequest(app);
        until(() -> shadowOf(service).isStoppedBySelf());
        return !shadowOf(notifications).getAllNotifications().isEmpty();
    }

    private static long handlerThreads() {
        // Counts live threads by name, so only threads named MyHandlerThread are counted.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("MyHandlerThread")).count();
    }

    /** The app's start of the service (Facebook's SDK starts one of its own). */
    private Intent startedService(Class<?> service) {
        // Intents without a component are skipped; get fails if the app started no such service.
        return shadowOf(app).getAllStartedServices().stream().filter(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(service.getName())).findFirst().get();
    }

    private boolean alarmAfterNetworkChange(NetworkInfo active) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(active);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // An alarm still scheduled means the receiver set it; none means it was cancelled.
        return alarms.peekNextScheduledAlarm() != null;
    }

    private static Intent tapped(Notification notification) {
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        // The last saved intent is the one the tap opens; any before it form the back stack.
        return stack[stack.length - 1];
    }

    private static RemoteMessage message(String threadId, String actionType) {
        // Data as a push carries it: the message body, ids as strings, and the action type.
        return new RemoteMessage(Map.of("body", "Cześć", "thread_id", threadId, "loca_id", "3", "action_type", actionType));
    }

    /** Runs the main looper, its clock moving on, until the condition holds. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertFalse("timed out waiting", System.currentTimeMillis() > deadline);
            // Unlike waitFor, each round moves the looper's clock on by 100 ms, so delayed work
            // also runs, and the loop fails after 10 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
