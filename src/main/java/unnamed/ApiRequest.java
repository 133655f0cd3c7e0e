package unnamed;

import android.content.Context;

import com.android.volley.Response;

/**
 * Sends a request with a JSON string body and a string reply through the app's queue.
 */
public class ApiRequest {
    public static void send(int method, String url, String jsonBody, Response.Listener<String> listener, Response.ErrorListener errorListener, Context context) {
        RequestManager.getInstance(context).addToRequestQueue(new JsonStringRequest(method, url, jsonBody, listener, errorListener));
    }
}
