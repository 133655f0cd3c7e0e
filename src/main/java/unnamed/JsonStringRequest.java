/*
 * Volley request that sends a JSON string body and delivers the raw response body as a String,
 * without parsing it as JSON.
 */
package unnamed;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

public class JsonStringRequest extends JsonRequest<String> {
   public JsonStringRequest(int method, String url, String requestBody, Response.Listener<String> listener, Response.ErrorListener errorListener) {
      super(method, url, requestBody, listener, errorListener);
      // Gives a 5000 ms socket timeout with 0 retries, so a slow or failed call reports an error
      // after one attempt.
      this.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
   }

   @Override
   public Response<String> parseNetworkResponse(NetworkResponse response) {
      ParseError error;
      try {
         // The charset comes from the Content-Type header; when none is given, Volley's
         // HttpHeaderParser falls back to ISO-8859-1.
         String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
         return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
      } catch (UnsupportedEncodingException e) {
         error = new ParseError(e);
      } catch (JsonSyntaxException e) {
         error = new ParseError(e);
      }

      return Response.error(error);
   }
}
