/*
 * Adapts a stored row id into a CursorRowReader.RowMapper: apply casts its argument to
 * SQLiteDatabase and passes both to CursorRowReader.runWithRowId.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;

public final class RowIdFunction implements CursorRowReader.RowMapper {
    public final long rowId;

    public RowIdFunction(long rowId) {
        this.rowId = rowId;
    }

    public static CursorRowReader.RowMapper of(long rowId) {
        return new RowIdFunction(rowId);
    }

    @Override
    public Object apply(Object obj) {
        return CursorRowReader.runWithRowId(this.rowId, (SQLiteDatabase) obj);
    }
}
