package unnamed;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's single Volley queue, made on first use from the application context.
 */
public class RequestManager {
    private static RequestManager instance;

    private final Context context;
    private RequestQueue requestQueue;

    private RequestManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    /**
     * A null request is skipped: several request builders return null after a JSON error.
     */
    public void addToRequestQueue(Request<?> request) {
        if (request == null) {
            AppLog.warn("RequestManager->", "addToRequestQueue: null request skipped");
            return;
        }
        getRequestQueue().add(request);
    }

    public void addToRequestQueue(Request<?> request, String tag) {
        if (request != null) {
            request.setTag(tag);
        }
        addToRequestQueue(request);
    }
}
