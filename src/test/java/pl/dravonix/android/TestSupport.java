package pl.dravonix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.facebook.internal.FacebookInitProvider;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import localserver.LocaServer;
import unnamed.SettingsStore;

/** The host's part for the tests: the server on the app's port, Facebook's init provider, waiting. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the server stand-in on the port of the app's server_url, and does what a device does before the app runs. */
    public static LocaServer startHost() {
        LocaServer server = LocaServer.start(8085);
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        // A device has one Application per process; here each test has its own, and the static one must be it.
        DravoNixApplication.instance = (DravoNixApplication) app();
        return server;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SettingsStore settings() {
        return ((DravoNixApplication) app()).getPrefs();
    }

    /** Runs the main looper until the condition holds (Volley answers arrive on it), at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A POST straight to the server, for a test's own data (a second user, a loca of someone else). */
    public static JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8085/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Creates an account and logs it in on the server; returns the login reply (user_hash, nick, ...). */
    public static JSONObject account(String email, String nick, int sex) throws Exception {
        post("request_create_acc", new JSONObject().put("email", email).put("nick", nick).put("pass", "secret1")
                .put("date_of_birth", "1990-05-17").put("sex", sex).put("lang", "pl"));
        return post("request_login", new JSONObject().put("email", email).put("pass", "secret1").put("lang", "pl"));
    }

    /** Stores the session as LoginActivity does after a login, with the tutorial and tips already seen. */
    public static void signIn(JSONObject login, String email) throws Exception {
        SettingsStore s = settings();
        s.saveProfile(email, login.getString("user_hash"), login.optString("avatar_url"), login.getString("nick"),
                login.getInt("age"), login.getInt("sex"), login.optString("date_of_birth"));
        seenIntro();
    }

    /** The tutorial has been shown and the tips turned off, as after a first start. */
    public static void seenIntro() {
        settings().setTutorialShown(true);
        settings().setTipsDisabled(true);
    }
}
