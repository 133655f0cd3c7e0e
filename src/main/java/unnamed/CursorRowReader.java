package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Reads rows of the events table: one row at the cursor, or one row picked by its row id.
 */
public final class CursorRowReader {
    private static final String TABLE = "events";

    public interface RowMapper {
        Object apply(Object row);
    }

    /**
     * Copies the cursor's current row into ContentValues keyed by column name, each value with
     * the type SQLite holds it in.
     */
    public static ContentValues read(Cursor cursor) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String name = cursor.getColumnName(i);
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    values.put(name, cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    values.put(name, cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    values.put(name, cursor.getString(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    values.put(name, cursor.getBlob(i));
                    break;
                default:
                    values.putNull(name);
                    break;
            }
        }
        return values;
    }

    /**
     * Reads the row of the events table whose rowid is rowId; null when there is no such row.
     */
    public static ContentValues runWithRowId(long rowId, SQLiteDatabase db) {
        Cursor cursor = db.query(TABLE, null, "rowid = ?", new String[]{String.valueOf(rowId)},
                null, null, null);
        try {
            return cursor.moveToFirst() ? read(cursor) : null;
        } finally {
            cursor.close();
        }
    }
}
