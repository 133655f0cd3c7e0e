package unnamed;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * JSON object request with the same retry policy as JsonStringRequest.
 */
public class JsonRequest2 extends JsonObjectRequest {
    public JsonRequest2(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        // 5000 ms timeout with 0 retries, as in JsonStringRequest.
        this.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0F));
    }
}
