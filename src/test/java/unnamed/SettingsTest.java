/*
 * Drives the fourth tab of MainActivity, the settings fragment, against a local server that each
 * test starts in setUp and stops in tearDown. signedIn creates an account, keeps its user hash and
 * signs in, then open builds MainActivity and returns the fragment shown in that tab. Tests click
 * the fragment's views and dialogs, then check the stored settings, toasts, dialogs and started
 * intents. They also check server state, either by posting to the API directly or through
 * bannedOnServer. Server replies arrive asynchronously, so checks that depend on them go through
 * waitFor or settle.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;
import static org.robolectric.shadows.ShadowToast.*;
import static pl.dravonix.android.TestSupport.*;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.content.pm.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.URL;
import java.util.*;

import localserver.LocaServer;
import pl.dravonix.android.*;
import pl.dravonix.android.activities.*;
import pl.dravonix.android.ui.login.LoginActivity;
import pl.dravonix.android.ui.main.MainActivity;

/** The settings tab (4th tab of MainActivity) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    private LocaServer server;
    /**
     * Holds the activity opened last by open; a test that reopens the tab finishes the previous
     * one first.
     */
    private MainActivity main;
    /**
     * User hash of the account made by signedIn, used to call the server API directly as that
     * user.
     */
    private String hash;

    @Before
    public void setUp() {
        server = startHost();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SettingsFragment signedIn(String nick) throws Exception {
        JSONObject login = account(nick + "@example.com", nick, 1);
        hash = login.getString("user_hash");
        signIn(login, nick + "@example.com");
        return open(new Intent());
    }

    private SettingsFragment open(Intent intent) {
        // Both location permissions are granted before the activity is built, so it starts already
        // holding them.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        main = Robolectric.buildActivity(MainActivity.class, intent.setClass(app(), MainActivity.class)).setup().get();
        main.tabLayout.getTabAt(3).select();
        waitFor(() -> true);
        // The fragment is taken from the adapter at index 3, the same index as the tab just
        // selected.
        return (SettingsFragment) ((MainActivity.TabAdapter) main.viewPager.getAdapter()).getItem(3);
    }

    private static String text(TextView view) {
        // Concatenating with "" turns any CharSequence into a String; a null text would become
        // "null".
        return "" + view.getText();
    }

    private static String message(Dialog dialog) {
        // The showing check comes first, so a dismissed dialog fails the test instead of giving
        // stale text.
        assertTrue(dialog.isShowing());
        return text(dialog.findViewById(android.R.id.message));
    }

    private static byte[] png(int w, int h) {
        // A solid, opaque red picture of w by h pixels, used both as an uploaded avatar and as a
        // picked file.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static String label(int age) {
        // The expected sex-and-age line: the fixed "Kobieta, " prefix, then the age and the plural
        // form that the resources give for that number.
        return "Kobieta, " + age + app().getResources().getQuantityString(R.plurals.age, age);
    }

    private static Intent next(Activity activity) {
        // Each call takes the next recorded startActivity intent off the shadow's queue, so two
        // calls in a row return different intents.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Intent forResult(Activity activity) {
        // Same as next, but for intents started with startActivityForResult, which are kept in a
        // separate queue.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private static String name(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private static LoginActivity login(Intent intent) {
        // With a null intent, Robolectric builds LoginActivity with a default intent. The user is
        // already signed in, so the tests see where it goes next.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    @Test
    public void showsStoredProfileAndStoresFlags() throws Exception {
        // The first activity is closed so the next open reads the avatar and flag changed in
        // between.
        signedIn("Ala").getActivity().finish();
        String img = Base64.getEncoder().encodeToString(png(30, 20));
        // The 30x20 picture is uploaded straight through the API, and the returned URL is stored
        // as the avatar.
        settings().setAvatarUrl(post("api_changeAvatar", new JSONObject().put("user_hash", hash).put("img", img)).getString("avatar_url"));
        settings().setNewUserNotificationEnabled(false);
        SettingsFragment f = open(new Intent());
        assertEquals("Ala", text(f.textNickname));
        // The birthday 1990-05-17 comes from the account made in signedIn, not from this test.
        assertEquals(label(AppUtils.getAge(AppUtils.parseDate("1990-05-17"))), text(f.textSexAge));
        assertEquals(AppUtils.formatLongDate(AppUtils.parseDate("1990-05-17")), text(f.textBirthday));
        assertFalse(f.checkTipsAtStartup.isChecked());
        assertFalse(f.checkNewUserNotification.isChecked());
        assertEquals(View.VISIBLE, f.cardPassword.getVisibility());
        // The loaded bitmap is 30 pixels wide, which shows that the uploaded picture is what was
        // downloaded.
        waitFor(() -> f.imageAvatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) f.imageAvatar.getDrawable()).getBitmap().getWidth() == 30);

        // The checkboxes store their flags; the tips flag decides whether LoginActivity shows the tips.
        f.checkNewUserNotification.performClick();
        assertTrue(settings().isNewUserNotificationEnabled());
        // The first click turns the tips flag on, so LoginActivity starts TipsActivity for a
        // result. The second click turns it off, so LoginActivity goes straight to MainActivity.
        f.checkTipsAtStartup.performClick();
        assertEquals(TipsActivity.class.getName(), name(forResult(login(null))));
        f.checkTipsAtStartup.performClick();
        assertEquals(MainActivity.class.getName(), name(next(login(null))));

        // A Facebook user with no nick: "nobody", no password card.
        main.finish();
        settings().setNick("");
        settings().setFacebookLogin(true);
        SettingsFragment fb = open(new Intent());
        assertEquals(app().getString(R.string.recycler_nobody), text(fb.textNickname));
        assertEquals(View.GONE, fb.cardPassword.getVisibility());
    }

    /** Runs the dialog's click, then waits for the reply to any request it sent. */
    private static void settle(SettingsFragment f) {
        waitFor(() -> true);
        waitFor(() -> f.layoutLoader.getVisibility() == View.GONE);
    }

    private void changePassword(SettingsFragment f, String old, String neu) {
        // Clicking the card opens the dialog; its two edit fields belong to the fragment.
        f.cardPassword.performClick();
        f.editOldPassword.setText(old);
        f.editNewPassword.setText(neu);
        // android.R.id.button1 is the dialog's positive button.
        getLatestDialog().findViewById(android.R.id.button1).performClick();
        settle(f);
    }

    @Test
    public void changesPassword() throws Exception {
        SettingsFragment f = signedIn("Bob");
        // A five-character new password gives no toast at all, while the six-character one below
        // is accepted.
        changePassword(f, "secret1", "12345");
        assertNull(getLatestToast());
        // A wrong old password shows the server's message as a toast.
        changePassword(f, "wrong77", "newpass");
        assertEquals("Nieprawidłowe stare hasło", getTextOfLatestToast());
        changePassword(f, "secret1", "newpas");
        assertEquals(app().getString(R.string.editUser_successful), getTextOfLatestToast());
    }

    private static void pickDate(SettingsFragment f, int year, int month, int day) {
        f.cardBirthday.performClick();
        DatePickerDialog dialog = (DatePickerDialog) getLatestDialog();
        // The month is zero-based, so pickDate(f, 2000, 1, 3) stores "2000-02-03".
        dialog.updateDate(year, month, day);
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        settle(f);
    }

    @Test
    public void changesBirthday() throws Exception {
        SettingsFragment f = signedIn("Cyd");
        // January 1st nine years ago makes the user 9, below the limit of 10. The toast appears
        // and the stored birthday stays unchanged.
        pickDate(f, Calendar.getInstance().get(Calendar.YEAR) - 9, 0, 1);
        assertEquals("Musisz mieć co najmniej 10 lat", getTextOfLatestToast());
        assertEquals("1990-05-17", settings().getBirthday());

        pickDate(f, 2000, 1, 3);
        assertEquals("2000-02-03", settings().getBirthday());
        assertEquals(AppUtils.formatLongDate(AppUtils.parseDate("2000-02-03")), text(f.textBirthday));
        assertEquals(label(AppUtils.getAge(AppUtils.parseDate("2000-02-03"))), text(f.textSexAge));
    }

    @Test
    public void picksCropsAndSendsAvatar() throws Exception {
        SettingsFragment f = signedIn("Dan");
        ShadowActivity shadow = shadowOf(main);
        f.buttonPickAvatar.performClick();
        // The first click, made before the storage permission is granted, starts an activity for
        // result with request code 18.
        assertEquals(18, shadow.getNextStartedActivityForResult().requestCode);
        ShadowPackageManager packages = shadowOf(app().getPackageManager());

        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without a camera, the click goes straight to the document picker, with no menu.
        packages.setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        f.buttonPickAvatar.performClick();
        Intent gallery = forResult(main);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.getAction());
        File picked = new File(app().getCacheDir(), "picked.png");
        java.nio.file.Files.write(picked.toPath(), png(60, 40));
        // Returning the file's URI makes the fragment start CropperActivity for a result.
        shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = forResult(main);
        assertEquals(CropperActivity.class.getName(), name(crop));

        // Pictures under the external storage root, as on a device (the FileProvider's external-path).
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        packages.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        f.buttonPickAvatar.performClick();
        ListView menu = ((AlertDialog) getLatestDialog()).getListView();
        // With a camera, a menu of two choices appears; item 0 starts the camera.
        assertEquals(2, menu.getCount());
        menu.performItemClick(null, 0, 0);
        Intent camera = forResult(main);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result carries no data. The cropper is instead given the path that the
        // fragment kept in photoPathForCamera.
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(f.photoPathForCamera, forResult(main).getStringExtra("PHOTO_FILEPATH"));

        // The cropper makes the picked 60x40 picture square (PHOTO_INDEX -1) and hands the file back.
        CropperActivity cropper = Robolectric.buildActivity(CropperActivity.class, crop).setup().get();
        cropper.saveButton.performClick();
        shadow.receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        Bitmap shown = ((BitmapDrawable) f.imageAvatar.getDrawable()).getBitmap();
        // The 60x40 picture comes back as 40x40.
        assertEquals("40x40", shown.getWidth() + "x" + shown.getHeight());
        // The corner pixel is transparent although the source was opaque red; the same is checked
        // again on the uploaded file below.
        assertEquals(0, Color.alpha(shown.getPixel(0, 0)));

        // The upload runs asynchronously, so the test waits until the stored URL points under
        // uploads/avatar.
        waitFor(() -> settings().getAvatarUrl() != null && settings().getAvatarUrl().contains("uploads/avatar"));
        try (InputStream in = new URL(settings().getAvatarUrl()).openStream()) {
            assertEquals(0, Color.alpha(BitmapFactory.decodeStream(in).getPixel(0, 0)));
        }
    }

    private int bannedOnServer() throws Exception {
        // Counts the bans stored on the server for the signed-in user, through the list operation.
        return post("api_bannedUsers", new JSONObject().put("user_hash", hash).put("operation_type", "list"))
                .getJSONArray("bannedList").length();
    }

    @Test
    public void listsAndUnlocksBannedUsers() throws Exception {
        SettingsFragment f = signedIn("Eva");
        f.cardBannedUsers.performClick();
        // An empty ban list gives only a toast; the dialog is not shown.
        waitFor(() -> getLatestToast() != null);
        assertEquals(app().getString(R.string.settings_banned_list_empty), getTextOfLatestToast());
        assertFalse(f.dialog.isShowing());

        for (String nick : new String[] {"Fred", "Gosia"}) {
            // Each other user adds a loca, and the signed-in user then bans that user by the
            // loca's id.
            String other = account(nick + "@example.com", nick, 0).getString("user_hash");
            int loca = post("ext_add", new JSONObject().put("user_hash", other).put("title", nick)).getInt("id");
            post("api_bannedUsers", new JSONObject().put("operation_type", "ban").put("loca_id", loca).put("user_hash", hash));
        }
        f.cardBannedUsers.performClick();
        waitFor(() -> f.dialog.isShowing());
        ListView list = f.listBannedUsers;
        list.getChildAt(0).findViewById(R.id.banned_user_unlock).performClick();
        // Unlocking the first row, Fred, shrinks the list to one while the dialog stays open.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertTrue(f.dialog.isShowing());
        assertEquals("Gosia", text(list.getChildAt(0).findViewById(R.id.banned_user_nick)));
        assertEquals(1, bannedOnServer());

        list.getChildAt(0).findViewById(R.id.banned_user_unlock).performClick();
        // Unlocking the last banned user closes the dialog.
        waitFor(() -> !f.dialog.isShowing());
        assertEquals(0, bannedOnServer());
    }

    private static void handles(String uri) {
        // Registers an activity for ACTION_VIEW on this URI, so the package manager can resolve
        // such an intent.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.name = "Viewer";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    @Test
    public void cardsOpenScreensLinksAndDialogs() throws Exception {
        SettingsFragment f = signedIn("Iga");
        f.cardTutorial.performClick();
        assertEquals(TutorialActivity.class.getName(), name(next(main)));
        f.cardTips.performClick();
        assertEquals(TipsActivity.class.getName(), name(next(main)));

        f.cardContactSupport.performClick();
        // The support card starts a chooser, with the mail intent wrapped in its EXTRA_INTENT.
        Intent mail = next(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        f.cardInfoFirst.performClick();
        assertEquals(app().getString(R.string.settings_info_components_dialog), message(getLatestDialog()));
        f.cardInfoSecond.performClick();
        assertEquals(app().getString(R.string.settings_info_legal_dialog), message(getLatestDialog()));

        // No store app: the web link; then with one: the store link.
        shadowOf(app()).checkActivities(true);
        for (String link : new String[] {"http://play.google.com/store/apps/details?id=", "market://details?id="}) {
            handles(link + "pl.dravonix.android");
            f.cardRateApp.performClick();
            assertEquals(link + "pl.dravonix.android", next(main).getDataString());
        }
    }

    @Test
    public void logoutOpensLogin() throws Exception {
        SettingsFragment f = signedIn("Jan");
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        // A notification is posted first, so that logout can be seen clearing it.
        AppUtils.showNotification(app(), "Loca", "Nowe loca");
        assertEquals(1, shadowOf(notifications).size());

        f.buttonLogout.performClick();
        // Logout clears the stored user hash and the notifications, then finishes MainActivity.
        assertNull(settings().getUserHash());
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(main.isFinishing());
        Intent intent = next(main);
        assertEquals(LoginActivity.class.getName(), name(intent));
        LoginActivity start = login(intent);
        assertFalse(start.isFinishing());
        // A LoginActivity built from the intent that logout sent stays open and shows its register
        // form.
        assertEquals(View.VISIBLE, start.findViewById(R.id.llRegisterForm).getVisibility());
    }
}
