package pl.dravonix.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.dravonix.android.TestSupport.waitFor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.stream.Stream;

import localserver.LocaServer;
import pl.dravonix.android.R;
import pl.dravonix.android.TestSupport;
import pl.dravonix.android.model.Loca;
import pl.dravonix.android.ui.addEditLoca.AddEditLocaActivity;

/** The three conversation screens, a watcher and an owner against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

    /**
     * Every loca made by addLoca gets this title, and the screens' headers are checked against it.
     */
    private static final String TITLE = "Rower do oddania";
    private LocaServer server;
    /**
     * Login replies from account, holding user_hash, nick and age; owner is Ola (sex 1) and
     * watcher is Jan (sex 0).
     */
    private JSONObject owner;
    private JSONObject watcher;

    @Before
    public void setUp() throws Exception {
        // Must come before account, because account posts to the server that startHost opens on
        // port 8085.
        server = TestSupport.startHost();
        owner = TestSupport.account("ola@x.pl", "Ola", 1);
        watcher = TestSupport.account("jan@x.pl", "Jan", 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void watcherAndOwnerExchangeMessages() throws Exception {
        int id = addLoca();
        // Only swaps the stored session, so the next screen acts as Jan while the server keeps
        // both accounts.
        signIn(watcher);
        WatchingLocaTalkActivity w = fromNearList().get();
        // The loader hides once the first load is done; clicking earlier would act before the loca
        // is loaded.
        waitFor(() -> w.loaderLayout.getVisibility() == View.GONE);
        w.infoTabButton.performClick();
        assertEquals(View.VISIBLE, w.inputBar.getVisibility());
        w.messageInput.setText("Aktualne?");
        w.findViewById(R.id.send_message_button).performClick();
        // Passes only once the sent message is back in the adapter, not just when the click has
        // been handled.
        waitFor(() -> w.messageAdapter.getCount() == 1);
        assertEquals("Aktualne?", w.messageAdapter.getItem(0).getText());
        // Writing to a loca also makes it watched, both on the screen and in the server's watching
        // list.
        assertTrue(w.loca.isWatching());
        assertEquals("Obserwowane", text(w.watchLabel));
        assertEquals(1, watching().length());

        signIn(owner);
        MyLocaAnswersActivity a = open(MyLocaAnswersActivity.class, new Intent().putExtra("loca", myLoca())).get();
        waitFor(() -> a.threadListView.getAdapter() != null);
        // The click on the first thread starts MyLocaTalkActivity; getNextStartedActivity takes
        // that intent so open can build the screen.
        shadowOf(a.threadListView).performItemClick(0);
        MyLocaTalkActivity t = open(MyLocaTalkActivity.class, shadowOf(a).getNextStartedActivity()).get();
        waitFor(() -> t.listView.getAdapter() != null);
        // A fresh row from the adapter gives the nick and text exactly as the list would show
        // them.
        View row = t.listView.getAdapter().getView(0, null, t.listView);
        assertEquals("Jan", text(row.findViewById(R.id.message_nick)));
        assertEquals("Aktualne?", text(row.findViewById(R.id.message_text)));
        t.messageInput.setText("Tak, zapraszam");
        t.sendButton.performClick();
        // Typed before the reply arrives: the check below shows that the send's reply does not
        // wipe text entered after the send.
        t.messageInput.setText("Jutro?");
        waitFor(() -> t.listView.getAdapter().getCount() == 2);
        assertEquals("Tak, zapraszam", t.messages.get(1).getText());
        assertEquals("Jutro?", text(t.messageInput));

        // The reply reaches the watcher: from a notification with ids only, and from the watching list.
        signIn(watcher);
        // The intent holds only ids, so the title can appear only if the screen loads the loca by
        // itself.
        WatchingLocaTalkActivity n = open(WatchingLocaTalkActivity.class, notified(id, t.threadId)).get();
        waitFor(() -> n.messageAdapter.getCount() == 2);
        assertEquals(TITLE, text(n.locaTitle));
        // Opened with the loca from the watching list, the screen starts on the info panel, while
        // messages still load behind it.
        WatchingLocaTalkActivity l = open(WatchingLocaTalkActivity.class,
                new Intent().putExtra("loca", new Loca(watching().getJSONObject(0)))).get();
        waitFor(() -> l.messageAdapter.getCount() == 2);
        assertEquals(View.VISIBLE, l.infoPanel.getVisibility());
        assertEquals(View.GONE, l.chatPanel.getVisibility());
        // Row 1 is the owner's reply, the second message of the thread.
        row = l.messageAdapter.getView(1, null, l.messagesList);
        assertEquals("Ola", text(row.findViewById(R.id.message_nick)));
        assertEquals("Tak, zapraszam", text(row.findViewById(R.id.message_text)));
    }

    @Test
    public void watcherScreenShowsTheLocaAndItsControlsWork() throws Exception {
        // Slot 1 stays empty at first, because addLoca below sets only photo2 and photo3.
        String photoA = server.baseUrl() + "uploads/a.jpg", photoB = server.baseUrl() + "uploads/b.jpg",
                photoC = server.baseUrl() + "uploads/c.jpg";
        int id = addLoca("photo2", photoB, "photo3", photoC);
        signIn(watcher);
        ActivityController<WatchingLocaTalkActivity> c = fromNearList();
        WatchingLocaTalkActivity w = c.get();
        // The near list reports a view count of 1 only after the screen has been opened.
        waitFor(() -> views() == 1);
        // Coming back to the screen reloads the loca, now with the counted view.
        Loca before = c.pause().get().loca;
        c.resume();
        waitFor(() -> w.loca != before);
        assertEquals(TITLE, text(w.locaTitle));
        assertEquals("Oddam za darmo", text(w.locaDescription));
        assertEquals(R.drawable.ic_car_black, shadowOf(w.locaTypeIcon.getDrawable()).getCreatedFromResId());
        // The viewer is at latitude 52.231 and the loca at 52.23; 0.001° of latitude is about 111
        // m, hence the 111 prefix.
        assertTrue(text(w.distanceText).matches("111\\.\\d+ m ode mnie"));
        // With ttl 24 from addLoca, a loca created just now reads 0 min old and 23 h 59 min left.
        assertEquals("Utworzony 0 min temu", text(w.createdText));
        assertEquals("Wygasa za: 23 godz. 59 min", text(w.timeLeftText));
        assertEquals("Wyświetlenia: 1", text(w.watchersText));
        assertEquals("Ola", text(w.personName));
        // Ola was created with sex 1, shown as "Kobieta", followed by the age from her login
        // reply.
        assertEquals("Kobieta, " + owner.getInt("age") + " lat", text(w.personDetails));
        w.personAvatar.performClick();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.loca_picture).isShown());

        w.infoTabButton.performClick();
        assertEquals(View.GONE, w.chatPanel.getVisibility());
        w.chatTabButton.performClick();
        assertEquals(View.VISIBLE, w.chatPanel.getVisibility());
        assertEquals(View.GONE, w.infoPanel.getVisibility());
        // Text of blanks only counts as empty; sendMessage is called directly and shows the toast
        // without any request.
        w.messageInput.setText("  ");
        w.sendMessage();
        assertEquals("Nie można wysłać pustej wiadomości", ShadowToast.getTextOfLatestToast());

        // The same container toggles: the first click watches, the second unwatches, and the
        // server list goes 1 and then 0.
        w.findViewById(R.id.watch_container).performClick();
        waitFor(() -> w.loca.isWatching());
        assertEquals("Obserwowane", text(w.watchLabel));
        assertEquals(R.drawable.ic_eye_enabled, shadowOf(w.watchIcon.getDrawable()).getCreatedFromResId());
        assertEquals(1, watching().length());
        w.findViewById(R.id.watch_container).performClick();
        waitFor(() -> !w.loca.isWatching());
        assertEquals("Obserwuj", text(w.watchLabel));
        assertEquals(0, watching().length());

        // A send whose reply is cancelled by leaving the screen does not block the next one.
        w.messageInput.setText("Halo");
        w.sendMessage();
        // Pausing drops the reply of the first send; the resend after resume must still go
        // through, which the cleared input shows.
        c.pause().resume();
        w.sendMessage();
        waitFor(() -> w.messageInput.length() == 0);

        // Each thumbnail opens the gallery on its own picture, with an empty first slot too.
        assertEquals(View.VISIBLE, w.picturesLayout.getVisibility());
        // With slot 1 empty, the second and third thumbnails must still open on photo2 and photo3.
        assertEquals(photoB, galleryOpensOn(w, w.secondPicture));
        assertEquals(photoC, galleryOpensOn(w, w.thirdPicture));
        // Passing loca_id saves the same loca again, now with all three photos.
        addLoca("loca_id", id, "photo1", photoA, "photo2", photoB, "photo3", photoC);
        c.pause().resume();
        // Passes once the reloaded loca carries photo1, which only the resave added.
        waitFor(() -> photoA.equals(w.loca.getPicture1()));
        assertEquals(photoA, galleryOpensOn(w, w.firstPicture));
        assertEquals(photoB, galleryOpensOn(w, w.secondPicture));
        assertEquals(photoC, galleryOpensOn(w, w.thirdPicture));

        // Banning the owner closes the screen with RESULT_OK, and Ola then appears in Jan's banned
        // list on the server.
        w.findViewById(R.id.ban_user_container).performClick();
        waitFor(w::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
        JSONObject banned = call("api_bannedUsers", "user_hash", hash(watcher), "operation_type", "list");
        assertEquals("Ola", banned.getJSONArray("bannedList").getJSONObject(0).getString("nick"));
    }

    @Test
    public void ownerAnswersScreenListsThreadsSendsToAllEditsAndDeletes() throws Exception {
        int id = addLoca();
        signIn(owner);
        ActivityController<MyLocaAnswersActivity> c = open(MyLocaAnswersActivity.class,
                new Intent().putExtra("loca", myLoca()));
        MyLocaAnswersActivity a = c.get();
        // The header comes straight from the Loca extra, with no wait for the server; loca_type 2
        // shows the white car icon here and the black one on the watcher's screen.
        assertEquals(TITLE, text(a.titleView));
        assertEquals("Wygasa za: 23 godz. 59 min", text(a.expiresView));
        assertEquals("Wyświetlenia: 0", text(a.countView));
        assertEquals(R.drawable.ic_car_white, shadowOf(a.iconView.getDrawable()).getCreatedFromResId());
        // With no threads yet, sending to all shows a toast instead of posting.
        a.sendButton.performClick();
        assertEquals("Nikt jeszcze nie odpowiedział na to loca", ShadowToast.getTextOfLatestToast());

        a.editButton.performClick();
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(AddEditLocaActivity.class.getName(), edit.getComponent().getClassName());
        // The default is true, so false can only come from an extra the screen set itself.
        assertFalse(edit.getBooleanExtra("new_loca", true));
        assertEquals(id, ((Loca) edit.getSerializableExtra("loca")).getId());

        // A third account gives two threads: Jan's with one message and Ewa's with two, which is
        // why her row reads 2 unread.
        JSONObject second = TestSupport.account("ewa@x.pl", "Ewa", 1);
        write(watcher, id, "Pierwsza");
        write(second, id, "Druga");
        write(second, id, "Trzecia");
        // Pause and resume make the screen reload the threads written through the server.
        c.pause().resume();
        waitFor(() -> a.threads != null && a.threads.size() == 2);
        View row = a.threadListView.getAdapter().getView(1, null, a.threadListView);
        assertEquals("Ewa", text(row.findViewById(R.id.thread_nick)));
        assertEquals("2", text(row.findViewById(R.id.thread_unread)));

        a.messageInput.setText("Dzięki");
        a.sendButton.performClick();
        waitFor(() -> "Wiadomości wysłane".equals(ShadowToast.getTextOfLatestToast()));
        // Thread 0 belongs to the watcher and thread 1 to Ewa; each must end with the message sent
        // to all.
        for (JSONObject u : new JSONObject[] {watcher, second}) {
            JSONArray thread = call("api_get_messages", "user_hash", hash(u), "thread_id",
                    a.threads.get(u == watcher ? 0 : 1).getId()).getJSONArray("thread");
            assertEquals("Dzięki", thread.getJSONObject(thread.length() - 1).getString("msg"));
        }

        // Deleting asks for confirmation, and only the dialog's positive button sends the delete.
        a.deleteButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(0, call("api_my_locas", "user_hash", hash(owner)).getJSONArray("locas").length());
    }

    @Test
    public void ownerOpenedFromNotificationGoesToTheThreadAndGetsTheLocaBack() throws Exception {
        int id = addLoca();
        int thread = write(watcher, id, "Halo");
        signIn(owner);
        // Opened from a notification, the answers screen starts the talk screen for result with
        // request code 15 as soon as it is built.
        MyLocaAnswersActivity a = open(MyLocaAnswersActivity.class, notified(id, thread)).get();
        ShadowActivity.IntentForResult talk = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(15, talk.requestCode);
        ActivityController<MyLocaTalkActivity> tc = open(MyLocaTalkActivity.class, talk.intent);
        MyLocaTalkActivity t = tc.get();
        // The loca is loaded by id, so both the loca and the one message have to arrive.
        waitFor(() -> t.loca != null && t.messages.size() == 1);
        assertEquals("Halo", t.messages.get(0).getText());
        // A send whose reply is cancelled by leaving the screen does not block the next one.
        t.messageInput.setText("Jestem");
        t.sendButton.performClick();
        tc.pause().resume();
        t.sendButton.performClick();
        waitFor(() -> t.messageInput.length() == 0);
        // The input is empty after the send, so this click shows a toast instead of sending.
        t.sendButton.performClick();
        assertEquals("Napisz coś", ShadowToast.getTextOfLatestToast());
        t.onBackPressed();
        // The talk screen's result is handed back by hand, because each screen here is built
        // separately.
        shadowOf(a).receiveResult(talk.intent, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
        assertEquals(TITLE, text(a.titleView));
        waitFor(() -> a.threads != null && a.threads.size() == 1);

        // Opened again from the same intent; the up button must also finish with RESULT_OK and put
        // the loca in the result.
        MyLocaTalkActivity up = open(MyLocaTalkActivity.class, talk.intent).get();
        waitFor(() -> up.loca != null);
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertTrue(up.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(up).getResultCode());
        assertEquals(id, ((Loca) shadowOf(up).getResultIntent().getSerializableExtra("loca")).getId());
    }

    /** The owner's loca as the wizard sends it, with more keys and values (photos, or loca_id to save it again). */
    private int addLoca(Object... more) throws Exception {
        // Keys and values in pairs, as call expects; more is appended after them, so a repeated
        // key would overwrite the base value.
        Object[] loca = {"user_hash", hash(owner), "title", TITLE, "desc", "Oddam za darmo", "loca_type", 2,
                "ttl", 24, "range", 1000, "lat", 52.23, "lon", 21.01};
        // The reply's id is the new loca's id; a resave with loca_id is expected to give the same
        // id back.
        return call("ext_add", Stream.concat(Arrays.stream(loca), Arrays.stream(more)).toArray()).getInt("id");
    }

    /** The picture the gallery shows first when the thumbnail is tapped. */
    private String galleryOpensOn(WatchingLocaTalkActivity w, View thumbnail) {
        thumbnail.performClick();
        // The intent started by the tap is replayed into GalleryActivity, and the pager's current
        // item indexes pictureUrls.
        GalleryActivity g = open(GalleryActivity.class, shadowOf(w).getNextStartedActivity()).get();
        return g.pictureUrls.get(((ViewPager) g.findViewById(R.id.pager)).getCurrentItem());
    }

    private int write(JSONObject who, int loca, String msg) throws Exception {
        // The reply's thread_id is the thread that a notification or a later call needs.
        return call("send_direct_message_url", "sender_hash", hash(who), "loca_id", loca, "msg", msg)
                .getInt("thread_id");
    }

    private Loca nearLoca() throws Exception {
        // Searches from 52.231, 21.01, the same point that fromNearList gives the screen, and
        // takes the first loca found.
        return new Loca(call("Url_nearLoca", "user_hash", hash(watcher), "lat", 52.231, "lon", 21.01)
                .getJSONArray("locas").getJSONObject(0));
    }

    private Loca myLoca() throws Exception {
        return new Loca(call("api_my_locas", "user_hash", hash(owner)).getJSONArray("locas").getJSONObject(0));
    }

    private JSONArray watching() throws Exception {
        return call("get_watching_locas_url", "user_hash", hash(watcher), "type", "list").getJSONArray("locas");
    }

    /**
     * Wraps checked exceptions so that it can be called inside a BooleanSupplier lambda.
     */
    private int views() {
        try {
            return nearLoca().getEmissions();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The watcher's screen as the near list opens it. */
    private ActivityController<WatchingLocaTalkActivity> fromNearList() throws Exception {
        return open(WatchingLocaTalkActivity.class, new Intent().putExtra("loca", nearLoca())
                .putExtra("latitude", 52.231).putExtra("longitude", 21.01));
    }

    private static Intent notified(int loca, int thread) {
        // Only ids and the flag, as a notification tap would carry them; the screen has to load
        // the loca itself.
        return new Intent().putExtra("loca_id", loca).putExtra("thread_id", thread).putExtra("from_notification", true);
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setClass points the intent at the given activity, and setup runs it through create,
        // start and resume.
        return Robolectric.buildActivity(type, intent.setClass(TestSupport.app(), type)).setup();
    }

    private static JSONObject call(String path, Object... keysAndValues) throws Exception {
        JSONObject body = new JSONObject();
        // Even slots hold keys and odd slots their values; an odd count fails on i + 1, and a key
        // that is not a String fails on the cast.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return TestSupport.post(path, body);
    }

    private static void signIn(JSONObject user) throws Exception {
        TestSupport.signIn(user, user.getString("nick").toLowerCase() + "@x.pl");
    }

    private static String hash(JSONObject user) throws Exception {
        return user.getString("user_hash");
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
