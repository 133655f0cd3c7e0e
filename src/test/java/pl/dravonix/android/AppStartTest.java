/*
 * Checks the app's first screen under Robolectric with native graphics. A local LocaServer starts
 * before each test and stops after it. The test marks the intro as seen, drives LoginActivity
 * through its full start, lays its content out at 480 by 800 and prints the visible text. It also
 * writes a PNG screenshot. It then asserts that the register form is visible, the login form is
 * gone and the login button's text is on screen.
 */
package pl.dravonix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import localserver.LocaServer;
import pl.dravonix.android.ui.login.LoginActivity;

/** The program's start: the server stand-in, then the launcher with the app's manifest, resources and Application. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    private LocaServer server;

    @Before
    public void setUp() {
        // Server from TestSupport.startHost, stopped again in tearDown.
        server = TestSupport.startHost();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void launcherShowsLoginForm() throws Exception {
        // Called before the activity is built, so its effect is in place when the launcher starts.
        TestSupport.seenIntro();
        // setup() runs create, start and resume.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        View content = activity.findViewById(android.R.id.content);
        // An explicit measure and layout give every view a size, so draw renders real content into
        // the 480 by 800 bitmap.
        content.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 480, 800);
        StringBuilder shown = new StringBuilder();
        describe(content, shown);
        System.out.println("First screen (" + activity.getClass().getSimpleName() + "):\n" + shown);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(bitmap));
        // The path is relative to the test's working directory.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.llRegisterForm).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llLoginForm).getVisibility());
        // The button's text must be collected by describe, so it has to be on a visible view.
        assertTrue(shown.toString().contains(activity.getString(R.string.button_login)));
    }

    private static void describe(View view, StringBuilder out) {
        // Invisible or gone views are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // A view's text is preferred; its hint is printed in brackets only when the text is
            // empty.
            if (text.length() > 0) {
                out.append("  ").append(text).append('\n');
            } else if (hint != null) {
                out.append("  [").append(hint).append("]\n");
            }
        }
        // Walks the tree depth-first, so lines come out in child order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
