/*
 * Robolectric tests of MainActivity and its near, my locas and watching tabs, together with the
 * refresh alarm, the location permission, back handling and notification intents. Data is seeded
 * by posting ext_add as two accounts while "me" is signed in, with each loca placed a given
 * distance north of a base point. Locations are delivered directly through onLocationChanged.
 * Lists load asynchronously, so they are polled with waitFor through titles(). Screens opened from
 * the tabs are checked through started intents and their request codes, 14 for adding and 16 for a
 * loca's talk screen, and results are fed back with receiveResult.
 */
package pl.dravonix.android.ui.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import localserver.LocaServer;
import pl.dravonix.android.R;
import pl.dravonix.android.TestSupport;
import pl.dravonix.android.activities.MyLocaAnswersActivity;
import pl.dravonix.android.activities.WatchingLocaTalkActivity;
import pl.dravonix.android.model.Loca;
import pl.dravonix.android.receivers.AlarmReceiver;
import pl.dravonix.android.ui.addEditLoca.AddEditLocaActivity;
import pl.dravonix.android.ui.login.LoginActivity;
import unnamed.MyLocaFragment;
import unnamed.NearLocaFragment;
import unnamed.WatchingFragment;

/** MainActivity and its near, my locas and watching tabs against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Base point; every seeded loca sits on this longitude, metresNorth of LAT.
     */
    private static final double LAT = 52.0;
    private static final double LON = 21.0;

    private LocaServer server;
    private JSONObject me;
    private JSONObject ola;
    /**
     * Kept so tests can send onNewIntent through newIntent.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startHost();
        me = TestSupport.account("ja@example.pl", "Ja", 0);
        ola = TestSupport.account("ola@example.pl", "Ola", 1);
        TestSupport.signIn(me, "ja@example.pl");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Converts metres to degrees of latitude at 111195 m per degree (2 * pi * 6371000 / 360). For
     * example, 600 m gives about 0.0054 degrees. Every loca gets range 10000, and the new id is
     * returned.
     */
    private static int loca(JSONObject who, String title, int type, double metresNorth, int ttl) throws Exception {
        return TestSupport.post("ext_add", new JSONObject().put("user_hash", who.getString("user_hash"))
                .put("title", title).put("desc", "Opis " + title).put("loca_type", type).put("ttl", ttl)
                .put("range", 10000).put("lat", LAT + metresNorth / 111195.0).put("lon", LON)).getInt("id");
    }

    private MainActivity start(Intent intent) {
        // Permissions are granted before setup so onCreate does not ask for them.
        shadowOf(TestSupport.app()).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION");
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Delivers a location directly to the activity; "fused" is only the provider name.
     */
    private static void fix(MainActivity activity, double lat) {
        Location fix = new Location("fused");
        fix.setLatitude(lat);
        fix.setLongitude(LON);
        activity.onLocationChanged(fix);
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Returns an empty list while there is no adapter, so waitFor predicates do not throw.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            titles.add(((Loca) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String ids(Intent intent) {
        // Gives "loca/thread", with -1 for a missing extra.
        return intent.getIntExtra("loca_id", -1) + "/" + intent.getIntExtra("thread_id", -1);
    }

    private static Intent opened(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static Intent opened(Class<?> screen, int requestCode, ShadowActivity.IntentForResult started) {
        assertEquals(requestCode, started.requestCode);
        return opened(screen, started.intent);
    }

    @Test
    public void launcherOpensTabsAlarmFixAndBack() throws Exception {
        loca(ola, "Rower", 2, 600, 24);
        // Signed in, LoginActivity starts MainActivity, and that intent is used here to cover the
        // launcher path.
        MainActivity a = start(shadowOf(Robolectric.buildActivity(LoginActivity.class).setup().get()).getNextStartedActivity());

        int[] icons = {R.drawable.ic_tab_near_loca, R.drawable.ic_tab_my_loca, R.drawable.ic_tab_watching,
                R.drawable.ic_tab_settings};
        assertEquals(4, a.tabLayout.getTabCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(icons[i], shadowOf(a.tabLayout.getTabAt(i).getIcon()).getCreatedFromResId());
        }
        // A repeating alarm every 300000 ms (five minutes) targets AlarmReceiver.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(a.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(300000L, alarm.interval);
        opened(AlarmReceiver.class, shadowOf(alarm.operation).getSavedIntent());

        // The first location is stored as the position and hides the progress view that loading
        // showed.
        a.presenter.setLoading(true);
        assertEquals(View.VISIBLE, a.progressContainer.getVisibility());
        fix(a, LAT);
        assertEquals(new LatLng(LAT, LON), a.presenter.getPosition());
        assertEquals(View.GONE, a.progressContainer.getVisibility());
        TestSupport.waitFor(() -> titles(a.nearLocaFragment.listView).contains("Rower"));

        // The first back press only shows a toast. Moving lastBackPressTime 5000 ms earlier makes
        // the next press count as a first press again, so the exit window is shorter than that. A
        // third press right after it exits.
        a.onBackPressed();
        assertEquals(a.getString(R.string.Kliknij_ponownie_aby_wyjsc_z_loca), ShadowToast.getTextOfLatestToast());
        a.lastBackPressTime -= 5000;
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void missingPermissionAskedDenialCloses() {
        // Without permission, location is requested with code 8. A grant keeps the activity open;
        // a denial shows a toast and finishes it.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(8, request.requestCode);
        assertTrue(List.of(request.requestedPermissions).contains("android.permission.ACCESS_FINE_LOCATION"));
        a.onRequestPermissionsResult(8, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(a.isFinishing());
        a.onRequestPermissionsResult(8, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(a.getString(R.string.not_granted_permission_for_location), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void nearListFiltersRefreshesOpens() throws Exception {
        // Four locas at 600, 3000, 8000 and 9000 m, with types 1, 2, 4 and 3.
        loca(ola, "Potrzeba", 1, 600, 24);
        loca(ola, "Oferta", 2, 3000, 24);
        loca(ola, "Ogólne", 4, 8000, 24);
        loca(ola, "Ogłoszenie", 3, 9000, 24);
        MainActivity a = start(new Intent());
        NearLocaFragment f = a.nearLocaFragment;
        // Before any location is known, adding is refused with a toast.
        f.getView().findViewById(R.id.near_loca_fab).performClick();
        assertEquals(a.getString(R.string.cant_add_loca_no_location), ShadowToast.getTextOfLatestToast());
        // A type chosen and the bar released before the first answer: nothing to filter yet.
        Menu menu = a.toolbar.getMenu();
        SeekBar.OnSeekBarChangeListener bar = shadowOf(f.seekBar).getOnSeekBarChangeListener();
        // true means the filter item was handled.
        assertTrue(menu.performIdentifierAction(R.id.ad, 0));
        bar.onStopTrackingTouch(f.seekBar);
        menu.performIdentifierAction(R.id.all, 0);

        fix(a, LAT);
        TestSupport.waitFor(() -> f.listView.getAdapter() != null);
        // The first list after the location arrives uses progress 10 and holds only the 600 m
        // loca.
        assertEquals(10, f.seekBar.getProgress());
        assertEquals(List.of("Potrzeba"), titles(f.listView));
        View row = f.listView.getAdapter().getView(0, null, f.listView);
        ImageView icon = row.findViewById(R.id.loca_list_item_type_image_view);
        // Type 1 is drawn with ic_privacy_black.
        assertEquals(R.drawable.ic_privacy_black, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("Opis Potrzeba", text(row, R.id.loca_list_item_desc_text_view));
        // The distance text is within 2 m of 600, and a new loca shows zero minutes ago.
        assertEquals(600, Float.parseFloat(text(row, R.id.loca_list_item_distance_text_view).replace(" m", "")), 2);
        assertEquals("0" + a.getString(R.string.time_suffix_minutes) + " temu", text(row, R.id.loca_list_item_time_text_view));
        assertEquals("Ola", text(row, R.id.loca_list_item_personName_textView));

        bar.onStartTrackingTouch(f.seekBar);
        f.seekBar.setProgress(27);
        bar.onStopTrackingTouch(f.seekBar);
        // A release at 27 snaps to 30, and that range takes in all four locas, out to 9000 m.
        assertEquals(30, f.seekBar.getProgress());
        assertEquals(4, f.listView.getAdapter().getCount());
        // The ad filter keeps only type 3, and "all" restores the full list.
        menu.performIdentifierAction(R.id.ad, 0);
        assertEquals(List.of("Ogłoszenie"), titles(f.listView));
        menu.performIdentifierAction(R.id.all, 0);
        assertEquals(4, f.listView.getAdapter().getCount());

        loca(ola, "Nowa", 2, 900, 24);
        // The refresh listener is a private field, read by reflection to start a refresh as a pull
        // would. The reloaded list holds only the 600 m loca and the new 900 m one, in that order.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(f.swipeRefresh)).onRefresh();
        TestSupport.waitFor(() -> titles(f.listView).equals(List.of("Potrzeba", "Nowa")));

        // Tapping a row opens the talk screen for a result with code 16, passing the loca and the
        // current latitude.
        f.listView.performItemClick(row, 0, 0);
        Intent talk = opened(WatchingLocaTalkActivity.class, 16, shadowOf(a).getNextStartedActivityForResult());
        assertEquals("Potrzeba", ((Loca) talk.getSerializableExtra("loca")).getTitle());
        assertEquals(LAT, talk.getDoubleExtra("latitude", 0), 1e-9);
        // Banning the author on the loca's screen reloads the list without the author's locas.
        loca(ola, "Blisko", 1, 50, 24);
        loca(TestSupport.account("ewa@example.pl", "Ewa", 1), "Obok", 1, 60, 24);
        WatchingLocaTalkActivity w = Robolectric.buildActivity(WatchingLocaTalkActivity.class, talk).setup().get();
        w.findViewById(R.id.ban_user_container).performClick();
        TestSupport.waitFor(w::isFinishing);
        // The ban screen's own result code and intent are passed back to trigger the reload.
        shadowOf(a).receiveResult(talk, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
        TestSupport.waitFor(() -> titles(f.listView).equals(List.of("Obok")));
    }

    @Test
    public void emptyNearListAnonymousAdd() throws Exception {
        loca(ola, "Rower", 2, 600, 24);
        MainActivity a = start(new Intent().putExtra("anonymous", true));
        // One degree north, about 111 km away, nothing is in range, so the empty view is shown.
        fix(a, LAT + 1);
        NearLocaFragment f = a.nearLocaFragment;
        TestSupport.waitFor(() -> f.listView.getAdapter() != null);
        assertEquals(View.VISIBLE, f.emptyView.getVisibility());
        // Anonymous, the add button asks to log in, and confirming opens LoginActivity and
        // finishes.
        f.getView().findViewById(R.id.near_loca_fab).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(a::isFinishing);
        opened(LoginActivity.class, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void myLocasOpenAndRefreshAfterSave() throws Exception {
        // A loca with ttl 0 is still listed, after the current one; another user's loca is not
        // listed.
        loca(me, "Stare", 1, 0, 0);
        loca(me, "Aktualne", 2, 0, 24);
        loca(ola, "Cudze", 2, 0, 24);
        MainActivity a = start(new Intent());
        MyLocaFragment f = a.myLocaFragment;
        TestSupport.waitFor(() -> f.listView.getAdapter() != null);
        assertEquals(List.of("Aktualne", "Stare"), titles(f.listView));
        f.listView.performItemClick(null, 0, 0);
        Intent answers = opened(MyLocaAnswersActivity.class, shadowOf(a).getNextStartedActivity());
        assertEquals("Aktualne", ((Loca) answers.getSerializableExtra("loca")).getTitle());

        // A location must be known before the add button opens AddEditLocaActivity (code 14) with
        // that latitude.
        fix(a, LAT);
        a.nearLocaFragment.getView().findViewById(R.id.near_loca_fab).performClick();
        Intent add = opened(AddEditLocaActivity.class, 14, shadowOf(a).getNextStartedActivityForResult());
        assertEquals(LAT, add.getDoubleExtra("latitude", 0), 1e-9);
        // The loca is posted directly, as if the wizard had saved it. RESULT_OK then switches to
        // tab 1 and reloads the list.
        loca(me, "Zapisane", 4, 0, 24);
        shadowOf(a).receiveResult(add, Activity.RESULT_OK, null);
        assertEquals(1, a.viewPager.getCurrentItem());
        TestSupport.waitFor(() -> titles(f.listView).contains("Zapisane"));
    }

    @Test
    public void watchingListOpensTalk() throws Exception {
        int watched = loca(ola, "Obserwowane", 2, 0, 24);
        loca(ola, "Inne", 2, 0, 24);
        // Puts the loca on the watch list ("add") for the signed-in user.
        TestSupport.post("get_watching_locas_url", new JSONObject().put("user_hash", me.getString("user_hash"))
                .put("type", "add").put("loca_id", watched));
        MainActivity a = start(new Intent());
        a.viewPager.setCurrentItem(2);
        WatchingFragment f = a.watchingFragment;
        // The watching list may not exist until its tab is shown, hence the null check.
        TestSupport.waitFor(() -> f.listView != null && f.listView.getAdapter() != null);
        assertEquals(List.of("Obserwowane"), titles(f.listView));
        f.listView.performItemClick(null, 0, 0);
        Intent talk = opened(WatchingLocaTalkActivity.class, 16, shadowOf(a).getNextStartedActivityForResult());
        assertEquals(watched, ((Loca) talk.getSerializableExtra("loca")).getId());
    }

    @Test
    public void notificationIntentsNoAlarmOffline() {
        // Offline, no alarm is scheduled. n_type 0 with u_type 0 opens the answers screen with
        // loca 5 and thread 7.
        shadowOf(TestSupport.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MainActivity a = start(new Intent().putExtra("n_type", 0).putExtra("u_type", 0)
                .putExtra("loca_id", 5).putExtra("thread_id", 7));
        assertNull(shadowOf(a.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        assertEquals("5/7", ids(opened(MyLocaAnswersActivity.class, shadowOf(a).getNextStartedActivity())));

        a.viewPager.setCurrentItem(2);
        // A new intent with n_type 1 selects the first tab.
        controller.newIntent(new Intent().putExtra("n_type", 1));
        assertEquals(0, a.viewPager.getCurrentItem());
        // With u_type 1, the same kind of notification opens the talk screen instead.
        controller.newIntent(new Intent().putExtra("n_type", 0).putExtra("u_type", 1)
                .putExtra("loca_id", 6).putExtra("thread_id", 8));
        assertEquals("6/8", ids(opened(WatchingLocaTalkActivity.class, shadowOf(a).getNextStartedActivity())));
    }
}
