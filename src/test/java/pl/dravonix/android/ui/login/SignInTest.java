/*
 * Robolectric tests that act as a user on LoginActivity and the onboarding screens: tutorial and
 * tips, email login, account creation with local checks, password reset, Facebook login, anonymous
 * entry and exiting with back. Each test runs against a LocaServer started in setUp and stopped in
 * tearDown. Results are read from views, toasts, dialogs, started intents and stored settings, and
 * are often cross-checked by posting the same request to the server directly. The click helpers
 * idle the main looper after each action, and network work is awaited with waitFor on activity
 * flags such as loginInProgress and accountCreating.
 */
package pl.dravonix.android.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;
import static pl.dravonix.android.TestSupport.post;
import static pl.dravonix.android.TestSupport.settings;
import static pl.dravonix.android.TestSupport.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.facebook.FacebookActivity;
import com.facebook.GraphResponse;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import localserver.LocaServer;
import pl.dravonix.android.R;
import pl.dravonix.android.TestSupport;
import pl.dravonix.android.activities.TipsActivity;
import pl.dravonix.android.activities.TutorialActivity;
import pl.dravonix.android.ui.main.MainActivity;

/** The sign-in jobs as a user runs them, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * View id of the title in an AppCompat alert dialog, read through dialog().
     */
    private static final int TITLE = androidx.appcompat.R.id.alertTitle;
    private LocaServer server;

    @Before
    public void setUp() {
        server = TestSupport.startHost();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * seenIntro is set first so the login form opens directly; firstStartTutorialTipsThenLoginForm
     * leaves it unset and gets the tutorial instead.
     */
    private static LoginActivity loginScreen() {
        TestSupport.seenIntro();
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /**
     * Idling after the click lets posted UI work finish before the test asserts.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static void press(int button) {
        getLatestDialog().findViewById(button).performClick();
        idle();
    }

    private static String dialog(int id) {
        return ((TextView) getLatestDialog().findViewById(id)).getText().toString();
    }

    /**
     * Takes the next recorded start off the queue, so each call consumes one; null means nothing
     * else was started.
     */
    private static String nextStarted(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * The DatePickerDialog month is zero-based (2 means March, see 513), and button1 is the
     * positive button that confirms the date.
     */
    private static void pickBirthDate(LoginActivity a, int year, int month, int day) {
        click(a, R.id.tvCreate_birth);
        ((DatePickerDialog) getLatestDialog()).updateDate(year, month, day);
        press(android.R.id.button1);
    }

    @Test
    public void firstStartTutorialTipsThenLoginForm() {
        // A stored login email is expected to be filled into the form at 428.
        settings().setLoginEmail("ania@example.pl");
        var controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity a = controller.get();
        // With the intro not marked as seen, the first start opens the tutorial.
        assertEquals(TutorialActivity.class.getName(), nextStarted(a));

        // The next resume starts the tips screen for a result with request code 101. That start
        // shows up in both the for-result queue and the plain started-activity queue.
        controller.pause().resume();
        var tips = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(101, tips.requestCode);
        assertEquals(TipsActivity.class.getName(), nextStarted(a));

        // Once the tips result is delivered, another resume starts nothing and shows the form with
        // the stored email.
        shadowOf(a).receiveResult(tips.intent, 101, null);
        controller.pause().resume();
        assertNull(nextStarted(a));
        assertEquals("ania@example.pl", text(a, R.id.etLogin_email));
    }

    @Test
    public void noNetworkDialogAndStoredHashOpensMain() throws Exception {
        ConnectivityManager cm = TestSupport.app().getSystemService(ConnectivityManager.class);
        // The current network info is saved so the test can go back online at 441.
        var online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        LoginActivity offline = loginScreen();
        // Offline, the login screen opens a dialog titled with the no-connection error, and its
        // negative button closes the activity.
        assertEquals(offline.getString(R.string.error_no_internet_connection), dialog(TITLE));
        press(android.R.id.button2);
        assertTrue(offline.isFinishing());

        shadowOf(cm).setActiveNetworkInfo(online);
        // With an account already signed in, the login screen opens MainActivity straight away and
        // finishes.
        TestSupport.signIn(TestSupport.account("ola@example.pl", "Ola", 1), "ola@example.pl");
        LoginActivity a = loginScreen();
        assertEquals(MainActivity.class.getName(), nextStarted(a));
        assertTrue(a.isFinishing());
    }

    @Test
    public void emailLogin() throws Exception {
        JSONObject user = TestSupport.account("ola@example.pl", "Ola", 1);
        LoginActivity a = loginScreen();
        // An address without a domain suffix is refused locally: there is a toast and no progress
        // dialog, so no request was sent.
        type(a, R.id.etLogin_email, "ola@example");
        type(a, R.id.etLogin_password, "secret1");
        click(a, R.id.tvLogin);
        assertEquals(a.getString(R.string.error_login_data), getTextOfLatestToast());
        assertNull(getLatestDialog());

        // Clears the old toast so the next check cannot match it.
        ShadowToast.reset();
        type(a, R.id.etLogin_email, "ola@example.pl");
        type(a, R.id.etLogin_password, "wrong12");
        click(a, R.id.tvLogin);
        // loginInProgress goes back to false when the request ends, whatever the outcome.
        waitFor(() -> !a.loginInProgress);
        assertTrue(getLatestDialog() instanceof ProgressDialog);
        // Sending the same wrong password directly gets the server's refusal text, which the app
        // shows word for word.
        JSONObject refusal = post("request_login", new JSONObject().put("email", "ola@example.pl").put("pass", "wrong12"));
        assertEquals(refusal.getString("response"), getTextOfLatestToast());
        assertNull(settings().getUserHash());

        type(a, R.id.etLogin_password, "secret1");
        click(a, R.id.tvLogin);
        // A successful login saves the hash, email, nick and birth date from the response into
        // settings, then opens MainActivity.
        waitFor(a::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted(a));
        assertEquals(user.getString("user_hash"), settings().getUserHash());
        assertEquals("ola@example.pl", settings().getLoginEmail());
        assertEquals("Ola", settings().getNick());
        assertEquals(user.getString("date_of_birth"), settings().getBirthday());
    }

    private static void fillAccount(LoginActivity a, String email, String nick, String pass) {
        type(a, R.id.etCreate_email, email);
        type(a, R.id.etCreate_shortcut, nick);
        type(a, R.id.etCreate_password, pass);
    }

    @Test
    public void createAccount() throws Exception {
        LoginActivity a = loginScreen();
        // After tvSignup, llLoginForm is the visible layout; after a successful signup
        // llRegisterForm is visible again (see 508).
        click(a, R.id.tvSignup);
        assertEquals(View.VISIBLE, shown(a, R.id.llLoginForm));
        // Each row breaks one rule, in the order the checks run: email without @, two-letter nick,
        // password with a space, then valid fields with no birth date, which gives the year error.
        // accountCreating stays false, so nothing is sent.
        String[][] inputs = {{"ewa.example.pl", "Ewa", "tajne1"}, {"ewa@example.pl", "Ew", "tajne1"},
                {"ewa@example.pl", "Ewa", "taj ne"}, {"ewa@example.pl", "Ewa", "tajne1"}};
        int[] refusals = {R.string.error_invalid_email, R.string.error_invalid_nick, R.string.error_invalid_pass,
                R.string.error_invalid_year};
        for (int i = 0; i < inputs.length; i++) {
            fillAccount(a, inputs[i][0], inputs[i][1], inputs[i][2]);
            click(a, R.id.tvSignup_createAccount);
            assertEquals(a.getString(refusals[i]), getTextOfLatestToast());
            assertFalse(a.accountCreating);
        }
        // A birth date of January 1st nine years back is refused with a message formatted with 10,
        // and the field stays empty.
        pickBirthDate(a, Calendar.getInstance().get(Calendar.YEAR) - 9, 0, 1);
        assertEquals(a.getString(R.string.error_invalid_year_1, 10), getTextOfLatestToast());
        assertEquals("", text(a, R.id.tvCreate_birth));

        // Year 1995, month index 2, day 4 is stored as 1995-03-04, and sex index 1 is stored as 1.
        pickBirthDate(a, 1995, 2, 4);
        ((Spinner) a.findViewById(R.id.sCreate_sex)).setSelection(1);
        idle();
        click(a, R.id.tvSignup_createAccount);
        waitFor(() -> !a.accountCreating);
        // After signing up, the screen switches back to the other layout and fills the new email
        // into the login field.
        assertEquals(View.VISIBLE, shown(a, R.id.llRegisterForm));
        assertEquals("ewa@example.pl", text(a, R.id.etLogin_email));
        // Logging in directly checks what was stored for the account.
        JSONObject login = post("request_login", new JSONObject().put("email", "ewa@example.pl").put("pass", "tajne1"));
        assertEquals("Ewa", login.getString("nick"));
        assertEquals(1, login.getInt("sex"));
        assertEquals("1995-03-04", login.getString("date_of_birth"));

        // A second account with the same email is refused by the server, and its message is shown
        // as a toast.
        click(a, R.id.tvSignup);
        fillAccount(a, "ewa@example.pl", "Ewa2", "tajne2");
        pickBirthDate(a, 1996, 5, 6);
        click(a, R.id.tvSignup_createAccount);
        waitFor(() -> !a.accountCreating);
        assertEquals("Konto z tym adresem e-mail już istnieje", getTextOfLatestToast());
    }

    @Test
    public void passwordReset() throws Exception {
        TestSupport.account("ola@example.pl", "Ola", 1);
        LoginActivity a = loginScreen();
        click(a, R.id.tvLogin_restorePass);
        AlertDialog dialog = (AlertDialog) getLatestDialog();
        EditText mail = dialog.findViewById(R.id.etInput);
        // The email is checked locally. A bad one gives a toast, and the dialog stays open after
        // the positive press.
        mail.setText("ola(at)example.pl");
        press(android.R.id.button1);
        assertEquals(a.getString(R.string.info_invalid_mail), getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        mail.setText("ola@example.pl");
        press(android.R.id.button1);
        // A valid email sends the request; the input dialog closes and a new dialog titled
        // info_check_email appears.
        waitFor(() -> !dialog.isShowing());
        assertEquals(a.getString(R.string.info_check_email), dialog(TITLE));
    }

    @Test
    public void facebookLogin() throws Exception {
        // Stops the image loader from downloading over the network during the Facebook flow.
        ImageLoader.getInstance().denyNetworkDownloads(true);
        LoginActivity a = loginScreen();
        // The button starts the Facebook SDK's own activity; the SDK never answers in the test, so
        // the answer is delivered by hand below.
        click(a, R.id.llFacebook);
        assertEquals(FacebookActivity.class.getName(), nextStarted(a));

        // The Graph user has the fields the callback reads, with the birthday in MM/dd/yyyy form.
        JSONObject graph = new JSONObject().put("id", "10001").put("name", "Jan Nowak").put("email", "jan@example.pl")
                .put("gender", "male").put("birthday", "03/15/1990");
        // Every declared method that takes (JSONObject, GraphResponse), the shape of the Graph API
        // user callback, is invoked with this user as if the SDK had replied.
        for (Method m : LoginActivity.class.getDeclaredMethods()) {
            Class<?>[] p = m.getParameterTypes();
            if (p.length == 2 && p[0] == JSONObject.class && p[1] == GraphResponse.class) {
                m.setAccessible(true);
                m.invoke(a, graph, new GraphResponse(null, null, graph.toString(), graph));
            }
        }
        waitFor(a::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted(a));
        // A Facebook login sets the Facebook flag and takes the nick from the Graph name. The
        // stored hash equals the one the server returns for the same Facebook id on a second
        // login.
        assertTrue(settings().isFacebookLogin());
        assertEquals("Jan Nowak", settings().getNick());
        JSONObject again = post("request_login_facebook", new JSONObject().put("facebook_user_id", "10001"));
        assertEquals(again.getString("user_hash"), settings().getUserHash());
        assertTrue(settings().getAvatarUrl().endsWith(".png"));
    }

    @Test
    public void anonymousEntryAsksForLogin() {
        LoginActivity a = loginScreen();
        // Anonymous entry opens MainActivity with anonymous=true and finishes the login screen.
        click(a, R.id.llAnonymous);
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("anonymous", false));
        assertTrue(a.isFinishing());

        // Both location permissions are granted so MainActivity does not stop at a permission
        // request.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity m = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        String ask = m.getString(R.string.Chcesz_przejsc_do_logowania);
        // In anonymous mode the add button asks whether to go to login instead of adding.
        click(m, R.id.near_loca_fab);
        assertEquals(ask, dialog(android.R.id.message));
        ((ViewPager) m.findViewById(R.id.viewpager)).setCurrentItem(3);
        idle();
        for (int id : new int[] {R.id.fragment_settings_button_logout, R.id.fragment_settings_button_pick_avatar}) {
            // The previous dialog is dismissed first, so isShowing proves that this click opened a
            // new one.
            getLatestDialog().dismiss();
            click(m, id);
            assertTrue(getLatestDialog().isShowing());
            assertEquals(ask, dialog(android.R.id.message));
        }
        // Confirming opens LoginActivity and closes MainActivity.
        press(android.R.id.button1);
        assertEquals(LoginActivity.class.getName(), nextStarted(m));
        assertTrue(m.isFinishing());
    }

    @Test
    public void tutorial() {
        TutorialActivity t = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ViewPager pager = t.findViewById(R.id.view_pager);
        // Four pages. The close button appears only on the last one, and back is ignored.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(View.INVISIBLE, shown(t, R.id.button_close));
        t.onBackPressed();
        assertFalse(t.isFinishing());
        pager.setCurrentItem(3, false);
        assertEquals(View.VISIBLE, shown(t, R.id.button_close));
        pager.setCurrentItem(2, false);
        assertEquals(View.INVISIBLE, shown(t, R.id.button_close));
        pager.setCurrentItem(3, false);
        click(t, R.id.button_close);
        assertTrue(t.isFinishing());
    }

    @Test
    public void tips() {
        // Twelve fresh starts must give more than one first tip, so the starting tip is not fixed.
        Set<Integer> firstTips = new HashSet<>();
        for (int i = 0; i < 12; i++) {
            firstTips.add(Robolectric.buildActivity(TipsActivity.class).setup().get().tipIndex);
        }
        assertTrue(firstTips.size() > 1);

        TipsActivity t = Robolectric.buildActivity(TipsActivity.class).setup().get();
        // Presses next until tipIndex is 7, at most seven times. The next press then shows tip
        // number 1, so the tips wrap around after index 7.
        for (int i = 0; i < 7 && t.tipIndex != 7; i++) {
            click(t, R.id.button_next);
        }
        click(t, R.id.button_next);
        assertEquals(t.getString(R.string.tip_number_text, 1), text(t, R.id.tip_number));
        assertEquals(t.getString(R.string.tip_title_1), text(t, R.id.tip_title));
        // Done finishes with result code 101 and leaves tips enabled; allowing location also
        // returns 101 but disables tips.
        click(t, R.id.button_done);
        assertTrue(t.isFinishing());
        assertEquals(101, shadowOf(t).getResultCode());
        assertFalse(settings().isTipsDisabled());

        TipsActivity allow = Robolectric.buildActivity(TipsActivity.class).setup().get();
        click(allow, R.id.button_allow_location);
        assertTrue(allow.isFinishing());
        assertEquals(101, shadowOf(allow).getResultCode());
        assertTrue(settings().isTipsDisabled());
    }

    @Test
    public void backTwiceExits() {
        LoginActivity a = loginScreen();
        click(a, R.id.tvSignup);
        // The first back press switches from the sign-up layout to the other one. The second only
        // shows the exit toast, and the third finishes the activity.
        a.onBackPressed();
        assertEquals(View.VISIBLE, shown(a, R.id.llRegisterForm));
        a.onBackPressed();
        assertEquals(a.getString(R.string.back_exit), getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
