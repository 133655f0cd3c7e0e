/*
 * Robolectric tests that run the add/edit loca wizard, the photo cropper and the picture gallery
 * as real activities, then check the outcome by posting requests to a local LocaServer through
 * TestSupport.post. Each test starts the server, creates one account and signs it in, and tearDown
 * stops the server. The start helper lays every activity out at a fixed 480x800 and idles the main
 * looper, so views have real sizes before touch positions are computed from them. Wizard steps
 * advance through the stepper's next button, and the press after the last step saves the loca,
 * which the test reads back through api_my_locas.
 */
package pl.dravonix.android.ui.addEditLoca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import localserver.LocaServer;
import pl.dravonix.android.R;
import pl.dravonix.android.TestSupport;
import pl.dravonix.android.activities.CropperActivity;
import pl.dravonix.android.activities.GalleryActivity;
import pl.dravonix.android.activities.MyLocaAnswersActivity;
import pl.dravonix.android.model.Loca;
import unnamed.AddEditLocaFragment;
import unnamed.LocaDetailsFragment;
import unnamed.LocaSummaryFragment;

/** The add/edit wizard, the cropper and the gallery against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddEditLocaTest {

    /**
     * Started in setUp and stopped in tearDown for every test.
     */
    private LocaServer server;
    /**
     * Account JSON of the signed-in user; hash() reads its user_hash for the direct server
     * requests.
     */
    private JSONObject login;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startHost();
        login = TestSupport.account("ola@example.pl", "Ola", 1);
        // The activities post with the signed-in account, which is why 189 can make uploads fail
        // just by signing in again with a different user_hash.
        TestSupport.signIn(login, "ola@example.pl");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void addThenEditThroughTheWizard() throws Exception {
        // new_loca puts the wizard in add mode, and the two coordinates become the stored
        // position, checked at 118.
        AddEditLocaActivity add = start(AddEditLocaActivity.class, new Intent().putExtra("new_loca", true)
                .putExtra("latitude", 52.25).putExtra("longitude", 21.0));
        // On the first step the back button is hidden, and a system back press opens a
        // confirmation dialog instead of leaving; dismissing it keeps the wizard open.
        assertEquals(View.INVISIBLE, add.backButton.getVisibility());
        add.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        LocaDetailsFragment details = (LocaDetailsFragment) add.stepper.fragments[0];
        details.titleInput.setText("Sprzedam rower");
        details.descriptionInput.setText("Prawie nowy");
        details.typeSpinner.setSelection(1);
        next(add);
        assertEquals(1, add.viewPager.getCurrentItem());
        assertEquals(View.VISIBLE, add.backButton.getVisibility());
        add.backButton.performClick();
        assertEquals(0, add.viewPager.getCurrentItem());
        assertEquals(View.INVISIBLE, add.backButton.getVisibility());
        next(add);
        // The indicator holds one dot per step: details, range and summary.
        assertEquals(3, ((ViewGroup) add.dotsIndicator.getChildAt(0)).getChildCount());
        assertEquals(1, add.dotsIndicator.getPager().getCurrentItem());

        AddEditLocaFragment range = (AddEditLocaFragment) add.stepper.fragments[1];
        // The bar snaps after release: progress 27 becomes 30 (see 127), the activity's zoomLevel
        // becomes 3, and the summary and the stored range both read 10000 m.
        drag(range.rangeSeekBar, 27);
        assertEquals(3, add.zoomLevel);
        // After this drag and sexSpinner index 1, the stored loca has ttl 1 and target_sex 1 (see
        // 117).
        drag(range.timeSeekBar, 3);
        range.sexSpinner.setSelection(1);
        // Two taps, at 20% and then 70% of the track, set the two age thumbs; the summary then
        // reads "20-70 lat".
        touch(range.ageRangeBar, 0.2);
        touch(range.ageRangeBar, 0.7);
        next(add);
        LocaSummaryFragment summary = (LocaSummaryFragment) add.stepper.fragments[2];
        assertEquals("20-70 lat", summary.ageText.getText().toString());
        assertEquals("10000 m", summary.rangeText.getText().toString());
        // This press on the summary step saves. The save is asynchronous, so the test waits for
        // the activity to finish.
        next(add);
        TestSupport.waitFor(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        JSONObject added = myLocas().getJSONObject(0);
        // typeSpinner index 1 is stored as loca_type 2; the other values follow from the steps
        // above.
        assertEquals("[Sprzedam rower, Prawie nowy, 2, 10000, 1, 1, 20, 70]", fields(added));
        assertEquals(52.25, added.getDouble("lat"), 1e-5);

        // The answers screen gets a Loca built from the server JSON, and its edit button starts
        // the wizard with an intent that is reused later at 139.
        MyLocaAnswersActivity answers = start(MyLocaAnswersActivity.class, new Intent().putExtra("loca", new Loca(added)));
        answers.editButton.performClick();
        Intent editIntent = shadowOf(answers).getNextStartedActivity();
        AddEditLocaActivity edit = start(AddEditLocaActivity.class, editIntent);
        details = (LocaDetailsFragment) edit.stepper.fragments[0];
        range = (AddEditLocaFragment) edit.stepper.fragments[1];
        assertEquals("Prawie nowy", details.descriptionInput.getText().toString());
        // The stored range of 10000 comes back as progress 30, the value that 27 snapped to.
        assertEquals(30, range.rangeSeekBar.getProgress());
        details.titleInput.setText("Sprzedam rower górski");
        // Three presses walk through details, range and summary and then save, with only the title
        // changed.
        next(edit);
        next(edit);
        next(edit);
        TestSupport.waitFor(edit::isFinishing);
        JSONArray listed = myLocas();
        // An edit updates the loca in place: the list still holds one loca, with the same id and
        // the new title.
        assertEquals(1, listed.length());
        assertEquals(added.getInt("id"), listed.getJSONObject(0).getInt("id"));
        assertEquals("[Sprzedam rower górski, Prawie nowy, 2, 10000, 1, 1, 20, 70]", fields(listed.getJSONObject(0)));

        // After the loca is deleted on the server, saving the same edit fails. The server's
        // message appears as a toast and the wizard stays open.
        TestSupport.post("api_delete_loca", new JSONObject().put("user_hash", hash()).put("loca_id", added.getInt("id")));
        AddEditLocaActivity gone = start(AddEditLocaActivity.class, editIntent);
        next(gone);
        next(gone);
        next(gone);
        TestSupport.waitFor(() -> "Loca nie istnieje".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(gone.isFinishing());
    }

    @Test
    public void photoSlotCropsUploadsAndSendsThePhoto() throws Exception {
        AddEditLocaActivity add = start(AddEditLocaActivity.class, new Intent().putExtra("new_loca", true)
                .putExtra("latitude", 52.25).putExtra("longitude", 21.0));
        LocaDetailsFragment details = (LocaDetailsFragment) add.stepper.fragments[0];
        // Tapping slot 1 (the second photo slot) starts an ACTION_GET_CONTENT picker for a result.
        details.photoViews[1].performClick();
        ShadowActivity wizard = shadowOf(add);
        Intent pick = wizard.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Sending back the Uri of a 320x240 JPEG makes the wizard start the cropper for a result.
        wizard.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(320, 240))));
        Intent crop = wizard.getNextStartedActivityForResult().intent;
        // Saving in the cropper uploads the image and finishes with the upload URL and the slot
        // index it was given.
        CropperActivity cropper = start(CropperActivity.class, crop);
        cropper.saveButton.performClick();
        TestSupport.waitFor(cropper::isFinishing);
        Intent cropped = shadowOf(cropper).getResultIntent();
        String url = cropped.getStringExtra("PHOTO_URL");
        assertEquals(1, cropped.getIntExtra("PHOTO_INDEX", -1));
        Bitmap uploaded = BitmapFactory.decodeStream(new URL(url).openStream());
        // The crop keeps the width and cuts the height to a 16:10 ratio: 320 * 10 / 16 = 200.
        assertEquals("320x200", uploaded.getWidth() + "x" + uploaded.getHeight());

        // The wait checks the ratio of the shown bitmap (320 * 10 == 200 * 16), not its pixel
        // size.
        wizard.receiveResult(crop, Activity.RESULT_OK, cropped);
        TestSupport.waitFor(() -> shown(details.photoViews[1]) != null
                && shown(details.photoViews[1]).getWidth() * 10 == shown(details.photoViews[1]).getHeight() * 16);
        details.titleInput.setText("Z fotką");
        next(add);
        next(add);
        next(add);
        TestSupport.waitFor(add::isFinishing);
        // Slot index 1 is saved under the key photo2.
        assertEquals(url, myLocas().getJSONObject(0).getString("photo2"));
    }

    @Test
    public void cropperKeepsAvatarLocalAndShowsUploadError() throws Exception {
        String path = jpeg(320, 240).getPath();
        // PHOTO_INDEX -1 selects the avatar crop. It finishes at once, without a wait, and
        // PHOTO_URL is a local file path, so it is read with FileInputStream.
        CropperActivity avatar = start(CropperActivity.class, new Intent().putExtra("PHOTO_INDEX", -1)
                .putExtra("PHOTO_FILEPATH", path));
        avatar.saveButton.performClick();
        assertTrue(avatar.isFinishing());
        Bitmap square = BitmapFactory.decodeStream(new FileInputStream(
                shadowOf(avatar).getResultIntent().getStringExtra("PHOTO_URL")));
        // The avatar is a square cut to the shorter side: 240 of 320x240.
        assertEquals("240x240", square.getWidth() + "x" + square.getHeight());

        // The login is copied through toString so that the field keeps the real hash used by
        // hash(); only the signed-in copy carries the unknown one.
        TestSupport.signIn(new JSONObject(login.toString()).put("user_hash", "nieznany"), "ola@example.pl");
        CropperActivity photo = start(CropperActivity.class, new Intent().putExtra("PHOTO_INDEX", 0)
                .putExtra("PHOTO_FILEPATH", path));
        photo.saveButton.performClick();
        // The server refuses the upload. Its message is shown as a toast and the cropper stays
        // open for another try.
        TestSupport.waitFor(() -> "Nieznany użytkownik".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(photo.isFinishing());

        // With no active network the save is refused at once: the progress bar is hidden and the
        // toast appears without a wait.
        shadowOf(TestSupport.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        photo.saveButton.performClick();
        assertEquals(View.GONE, photo.progressBar.getVisibility());
        assertEquals("Brak połączenia z internetem", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void galleryStartsAtTheTappedPictureClampedToTheList() throws Exception {
        // Both pictures are uploaded through the avatar endpoint, so the gallery loads them from
        // server URLs.
        String first = picture(64, 40);
        String second = picture(30, 30);
        GalleryActivity gallery = start(GalleryActivity.class, new Intent()
                .putExtra("pictures_table", new ArrayList<>(Arrays.asList(first, second))).putExtra("picture_number", 2));
        ViewPager pager = gallery.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(2, gallery.dotsIndicator.getPager().getCount());
        assertEquals(1, gallery.dotsIndicator.getPager().getCurrentItem());
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", which
        // finds the page at position 1.
        Fragment page = gallery.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        ImageView view = page.getView().findViewById(R.id.loca_picture);
        // A width of 30 shows that this page loaded the second, 30x30 picture.
        TestSupport.waitFor(() -> shown(view) != null && shown(view).getWidth() == 30);
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs create, start and resume before the layout pass.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        layout(activity);
        return activity;
    }

    /**
     * Measures and lays out the whole window at exactly 480x800, then idles the main looper so any
     * posted work runs; touch() depends on the measured widths.
     */
    private static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each new step is laid out again so its views have sizes before the test touches them.
     */
    private static void next(AddEditLocaActivity activity) {
        activity.findViewById(R.id.stepper_next).performClick();
        layout(activity);
    }

    /** A finger drag on a step's seek bar, ending at progress. */
    private static void drag(SeekBar bar, int progress) {
        // Calling the listener's start and stop around setProgress reproduces a finger drag, so
        // code that runs only when the drag ends, such as the snap from 27 to 30, takes effect.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }

    /** A tap on the age slider at the given share of its track. */
    private static void touch(View bar, double share) {
        // The touch keeps a 10 dp margin at each end: x = r + share * (width - 2r). For a 480 px
        // wide bar at density 1, share 0.2 gives 10 + 0.2 * 460 = 102.
        float radius = 10 * bar.getResources().getDisplayMetrics().density;
        float x = (float) (radius + share * (bar.getWidth() - 2 * radius));
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A DOWN and an UP at the same time and place form a tap; y equals the margin radius.
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, radius, 0));
        }
    }

    /**
     * Returns null until a BitmapDrawable is shown, so the waitFor checks keep polling instead of
     * throwing.
     */
    private static Bitmap shown(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    /**
     * Builds "[a, b, ...]" in a fixed key order, in the same format as List.toString, so a whole
     * stored loca can be compared with one string.
     */
    private static String fields(JSONObject loca) throws Exception {
        StringBuilder out = new StringBuilder();
        for (String key : new String[] {"title", "desc", "loca_type", "range", "ttl", "target_sex", "min_age", "max_age"}) {
            out.append(out.length() == 0 ? "[" : ", ").append(loca.get(key));
        }
        return out.append("]").toString();
    }

    private String hash() throws Exception {
        return login.getString("user_hash");
    }

    private JSONArray myLocas() throws Exception {
        return TestSupport.post("api_my_locas", new JSONObject().put("user_hash", hash())).getJSONArray("locas");
    }

    private static Bitmap bitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid colour, so the image content does not matter; only the size is checked.
        bitmap.eraseColor(0xFF3366CC);
        return bitmap;
    }

    private static File jpeg(int width, int height) throws Exception {
        // Every call writes the same file name, so each call replaces the previous image.
        File file = new File(TestSupport.app().getFilesDir(), "wybrane.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap(width, height).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** A picture stored and served by the server (through the avatar upload), its URL. */
    private String picture(int width, int height) throws Exception {
        // The bitmap is encoded as PNG, then Base64, and sent as the img field; the URL comes back
        // as avatar_url.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap(width, height).compress(Bitmap.CompressFormat.PNG, 100, png);
        return TestSupport.post("api_changeAvatar", new JSONObject().put("user_hash", hash())
                .put("img", Base64.getEncoder().encodeToString(png.toByteArray()))).getString("avatar_url");
    }
}
