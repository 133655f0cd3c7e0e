/*
 * Adapts CursorRowReader to the RowMapper interface through one shared instance that casts each
 * row to a Cursor before reading it.
 */
package unnamed;

import android.database.Cursor;

public final class CursorMapper implements CursorRowReader.RowMapper {
   public static final CursorMapper instance = new CursorMapper();

   public static CursorRowReader.RowMapper getInstance() {
      return instance;
   }

   @Override
   public Object apply(Object row) {
      return CursorRowReader.read((Cursor)row);
   }
}
