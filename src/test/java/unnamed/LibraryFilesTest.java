/*
 * Tests the helper classes in this package one by one, each with small worked inputs and an exact
 * expected result. The tests share no state: each builds its own parcel, encoder, view tree,
 * in-memory database or request. Robolectric supplies working Android classes, so Parcel,
 * RecyclerView layout and SQLite behave as on a device.
 */
package unnamed;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.google.android.datatransport.Event;
import com.google.android.datatransport.Priority;
import com.google.android.datatransport.cct.internal.NetworkConnectionInfo;
import com.google.android.datatransport.cct.internal.NetworkConnectionInfo.NetworkType;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.json.JsonDataEncoderBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The library-like files of unnamed/, each doing its job. */
@RunWith(RobolectricTestRunner.class)
public class LibraryFilesTest {

    @Test
    public void versionedParcelRoundTripsFieldsAndDefaultsMissingOnes() {
        Parcel parcel = Parcel.obtain();
        ParcelBackedVersionedParcel out = new ParcelBackedVersionedParcel(parcel);
        out.writeInt(42, 1);
        // A non-ASCII string checks that characters outside Latin-1 survive the write and read.
        out.writeString("zażółć", 2);
        out.writeBoolean(true, 5);
        out.closeField();

        // The same parcel is rewound and read by a second instance, so the reader sees exactly
        // what the writer put there.
        parcel.setDataPosition(0);
        ParcelBackedVersionedParcel in = new ParcelBackedVersionedParcel(parcel);
        assertEquals(42, in.readInt(0, 1));
        assertEquals("zażółć", in.readString(null, 2));
        // Field 4 was never written, so the given default -1 comes back. Field 5 is still found
        // after that miss, so a missing id does not stop later reads.
        assertEquals(-1, in.readInt(-1, 4));
        assertTrue(in.readBoolean(false, 5));
    }

    @Test
    public void autoEventEqualsAnyEventWithEqualFields() {
        AutoEvent<String> event = new AutoEvent<>(7, "dane", Priority.DEFAULT);
        Event<String> same = Event.ofData(7, "dane");
        // The other side is an Event built by the library, not an AutoEvent. Equality and hashCode
        // therefore have to depend only on the code, payload and priority.
        assertTrue(event.equals(same));
        assertEquals(same.hashCode(), event.hashCode());
        // Changing only the priority is enough to make the two events unequal.
        assertNotEquals(event, new AutoEvent<>(7, "dane", Priority.VERY_LOW));
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void networkInfoEncoderWritesBothNamesAndOmitsNull() throws Exception {
        NetworkConnectionInfo mobile = NetworkConnectionInfo.builder().setNetworkType(NetworkType.MOBILE)
                .setMobileSubtype(NetworkConnectionInfo.MobileSubtype.LTE).build();
        NetworkConnectionInfo wifi = NetworkConnectionInfo.builder().setNetworkType(NetworkType.WIFI).build();
        JsonDataEncoderBuilder json = new JsonDataEncoderBuilder();
        // The encoder is registered on the object's runtime class because the builder looks
        // encoders up by exact class. The raw casts get past the generic bounds of that call.
        json.registerEncoder((Class) mobile.getClass(), (ObjectEncoder) new NetworkInfoEncoder());

        assertEquals("{\"mobileSubtype\":\"LTE\",\"networkType\":\"MOBILE\"}", json.build().encode(mobile));
        // The Wi-Fi info has no mobile subtype, so that key is left out instead of being written
        // as null.
        assertEquals("{\"networkType\":\"WIFI\"}", json.build().encode(wifi));
    }

    @Test
    public void floatArrayEvaluatorInterpolatesIntoItsArray() {
        // With null, a new array is returned: 2 + 0.25 * (6 - 2) = 3 and 0 + 0.25 * (-4 - 0) = -1.
        assertArrayEquals(new float[]{3f, -1f}, new FloatArrayEvaluator(null)
                .evaluate(0.25f, new float[]{2f, 0f}, new float[]{6f, -4f}), 0f);
        float[] reuse = new float[1];
        // With a given array, the result is written into it and that same array is returned: 0 +
        // 0.5 * 10 = 5.
        assertSame(reuse, new FloatArrayEvaluator(reuse).evaluate(0.5f, new float[]{0f}, new float[]{10f}));
        assertEquals(5f, reuse[0], 0f);
    }

    @Test
    public void pageTransformerCallbackGivesEachAttachedPageItsOffset() {
        RecyclerView pages = new RecyclerView(RuntimeEnvironment.getApplication());
        LinearLayoutManager layout = new LinearLayoutManager(pages.getContext(), RecyclerView.HORIZONTAL, false);
        pages.setLayoutManager(layout);
        pages.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View page = new View(parent.getContext());
                page.setLayoutParams(new RecyclerView.LayoutParams(100, 100));
                return new RecyclerView.ViewHolder(page) { };
            }

            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }

            public int getItemCount() { return 3; }
        });
        int exactly = View.MeasureSpec.EXACTLY;
        // Three 100-pixel pages exactly fill the 300-pixel width, so after measure and layout all
        // three are attached children.
        pages.measure(View.MeasureSpec.makeMeasureSpec(300, exactly), View.MeasureSpec.makeMeasureSpec(100, exactly));
        pages.layout(0, 0, 300, 100);

        PageTransformerCallback callback = new PageTransformerCallback(layout);
        List<Float> offsets = new ArrayList<>();
        callback.setTransformer((page, offset) -> offsets.add(offset));
        // Each offset is the page position minus the current position plus the fraction (1.25): 0
        // gives -1.25, 1 gives -0.25 and 2 gives 0.75, in child order.
        callback.onPageScrolled(1, 0.25f, 25);
        assertEquals(List.of(-1.25f, -0.25f, 0.75f), offsets);
    }

    @Test
    public void rowReadersReadTypedRowsFromSqlite() {
        // A null path gives an in-memory database that disappears on close.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE events (name TEXT, count INTEGER, score REAL, note TEXT)");
        db.execSQL("INSERT INTO events VALUES ('start', 1, 0.5, NULL), ('stop', 2, 1.5, NULL)");
        ContentValues row = (ContentValues) RowIdFunction.of(2).apply(db);
        // Column types are kept: INTEGER comes back as Long and REAL as Double.
        assertEquals(List.of("stop", 2L, 1.5), List.of(row.get("name"), row.get("count"), row.get("score")));
        // A NULL column is still present as a key, with a null value.
        assertTrue(row.containsKey("note") && row.get("note") == null);
        // There is no row with rowid 3, so the function returns null instead of empty values.
        assertNull(RowIdFunction.of(3).apply(db));
        Cursor cursor = db.rawQuery("SELECT * FROM events WHERE rowid = 2", null);
        // A cursor starts before its first row, so it must be moved onto the row before mapping.
        cursor.moveToFirst();
        // Mapping the same row from a cursor gives values equal to those from the rowid lookup.
        assertEquals(row, CursorMapper.getInstance().apply(cursor));
        db.close();
    }

    @Test
    public void targetRunnableRunsItsTask() {
        // A one-element array lets the lambda set a flag that the test can read afterwards.
        boolean[] ran = {false};
        TargetRunnable.create(() -> ran[0] = true).run();
        assertTrue(ran[0]);
    }

    @Test
    public void jsonStringRequestDecodesWithHeaderCharset() {
        JsonStringRequest request = new JsonStringRequest(1, "http://localhost/", "{}", r -> { }, e -> { });
        byte[] body = "Łucja".getBytes(StandardCharsets.UTF_8);
        // The body is decoded with the charset named in the Content-Type header, so the UTF-8
        // bytes of "Łucja" come back unchanged.
        assertEquals("Łucja", request.parseNetworkResponse(new NetworkResponse(body,
                Map.of("Content-Type", "text/plain; charset=utf-8"))).result);
        // An unknown charset name gives a ParseError in the response instead of throwing.
        assertTrue(request.parseNetworkResponse(new NetworkResponse(body,
                Map.of("Content-Type", "text/plain; charset=nieznany"))).error instanceof ParseError);
    }
}
