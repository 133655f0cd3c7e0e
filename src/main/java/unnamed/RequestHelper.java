/*
 * Sends one image file to a URL as a multipart/form-data POST through the shared request queue.
 * MultipartRequest builds the whole body in memory as a part header, the file's bytes and a
 * closing boundary. It reports the same boundary in its content type. The two handle methods turn
 * server and network failures into long toasts.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import pl.dravonix.android.R;

/**
 * Photo upload as multipart/form-data, and the toasts for its errors.
 */
public class RequestHelper {

    public static void uploadFile(Context context, File file, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        AppLog.debug("RequestHelper->", "uploadFile " + file.getPath() + " to " + url);
        RequestManager.getInstance(context).addToRequestQueue(new MultipartRequest(url, file, listener, errorListener));
    }

    public static void handleServerError(String message, Activity activity) {
        AppLog.error("RequestHelper->", "handleServerError: " + message);
        // A null message falls back to the generic processing-error text.
        Toast.makeText(activity, message != null ? message : activity.getString(R.string.error_proccess_request), Toast.LENGTH_LONG).show();
    }

    public static void handleVolleyError(VolleyError error, Activity activity) {
        AppLog.error("RequestHelper->", "handleVolleyError: " + error);
        // Every Volley error shows the no-connection text, whatever its cause; the error itself is
        // only logged.
        Toast.makeText(activity, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
    }

    /**
     * POSTs one file as the part named "file"; the reply body goes to the listener as a string.
     */
    public static class MultipartRequest extends JsonStringRequest {
        /**
         * Multipart lines must end with CRLF.
         */
        private static final String LINE_END = "\r\n";

        private final File file;
        /**
         * Fixed once per request, so getBodyContentType and getBody always agree on the boundary.
         */
        private final String boundary = "----LocaBoundary" + System.currentTimeMillis();

        public MultipartRequest(String url, File file, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(Method.POST, url, null, listener, errorListener);
            this.file = file;
            // A file upload takes longer than a JSON request; it is never sent twice.
            setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }

        @Override
        public String getBodyContentType() {
            return "multipart/form-data; boundary=" + boundary;
        }

        @Override
        public byte[] getBody() {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try {
                // The part header is the boundary line, the disposition with the file's name, a
                // JPEG content type whatever the file holds, and the blank line that ends the
                // headers.
                String head = "--" + boundary + LINE_END
                        + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + LINE_END
                        + "Content-Type: image/jpeg" + LINE_END + LINE_END;
                body.write(head.getBytes("UTF-8"));
                FileInputStream input = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    // The file is copied in 8192-byte chunks, so the whole file sits in memory
                    // before sending.
                    while ((read = input.read(buffer)) != -1) {
                        body.write(buffer, 0, read);
                    }
                } finally {
                    input.close();
                }
                // The closing boundary ends in "--" to mark the last part.
                body.write((LINE_END + "--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
            } catch (IOException e) {
                // After an IOException the bytes written so far are still returned as the body.
                AppLog.error("RequestHelper->", "getBody exception: " + e.toString());
            }
            return body.toByteArray();
        }
    }
}
