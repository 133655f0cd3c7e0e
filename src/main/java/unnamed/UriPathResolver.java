/*
 * Maps a picked image Uri to a path on disk. A file Uri gives its path directly. A media-provider
 * document is looked up by id in the images table. Any other content Uri is queried for its own
 * data column. Every other scheme, and every failed lookup, gives null.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns a picked image Uri into a file path, or null when the Uri does not lead to one.
 */
public class UriPathResolver {

    public static String getFilePath(Context context, Uri uri) {
        // The scheme is compared without regard to case. A Uri with no scheme matches neither test
        // and ends at the null below.
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        // A document from the media provider: "image:<id>" points at a row of the images table.
        if (DocumentsContract.isDocumentUri(context, uri)
                && "com.android.providers.media.documents".equals(uri.getAuthority())) {
            String[] parts = DocumentsContract.getDocumentId(uri).split(":");
            // For "image:42" the parts are "image" and "42", and the images table is queried for
            // _ID 42; "video:7" returns null.
            if (parts.length == 2 && "image".equals(parts[0])) {
                return queryDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.Media._ID + "=?", new String[]{parts[1]});
            }
            return null;
        }
        // Other content Uris are asked directly for their data column.
        return queryDataColumn(context, uri, null, null);
    }

    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        // query may return null, for example when the provider cannot be reached.
        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // getColumnIndex gives -1 when the data column is absent.
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
            return null;
        } finally {
            // The cursor is closed on every return path.
            cursor.close();
        }
    }
}
