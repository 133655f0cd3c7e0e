/*
 * Loads the user's own locas from the server and shows them in a list, with a loader overlay while
 * a request is out. onCreateView binds the views, and onResume calls refresh. refresh drops any
 * request still tagged with this fragment and queues a new one from buildMyLocasRequest. That
 * request's response is parsed into Loca objects and handed to showLocas. Subclasses change the
 * endpoint, the body, the ordering and the tap target through getListPathId, putListParams,
 * showLocas and openLoca. Each request is tagged with the fragment, so onPause can cancel it and
 * hide the loader.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dravonix.android.DravoNixApplication;
import pl.dravonix.android.R;
import pl.dravonix.android.activities.MyLocaAnswersActivity;
import pl.dravonix.android.model.Loca;
import pl.dravonix.android.view.LoadingView;

/**
 * The "my locas" tab: the user's own locas from the server, active ones before expired ones. A tap
 * opens the loca's answers. WatchingFragment shows its list the same way.
 */
public class MyLocaFragment extends Fragment {
    /**
     * Prefix for every log line this fragment writes.
     */
    public static final String TAG = "MyLocaFragment->";
    /**
     * The four view fields stay null until onCreateView runs, which is why showLoader and
     * hideLoader check the loader views before use.
     */
    public ListView listView;
    public TextView emptyView;
    public RelativeLayout loaderLayout;
    public LoadingView loadingView;

    public MyLocaFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.debug(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_my_loca, container, false);
        loaderLayout = rootView.findViewById(R.id.my_loca_loader);
        loadingView = rootView.findViewById(R.id.my_loca_loading);
        emptyView = rootView.findViewById(R.id.my_loca_empty);
        listView = rootView.findViewById(R.id.my_loca_list);
        // getItemAtPosition returns the adapter's getItem, so the row's Loca from the current list
        // is passed on.
        listView.setOnItemClickListener((parent, view, position, id) -> openLoca((Loca) parent.getItemAtPosition(position)));
        return rootView;
    }

    /**
     * Hook that subclasses override; this version passes the loca to the answers screen as the
     * "loca" extra.
     */
    public void openLoca(Loca loca) {
        Intent intent = new Intent(getActivity(), MyLocaAnswersActivity.class);
        intent.putExtra("loca", loca);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug(TAG, "onResume");
        // Coming back from the answers screen (an edit or a delete) shows the current list.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelled Volley requests deliver no callback, so the loader is hidden here; otherwise
        // it would stay visible after returning.
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(this);
        hideLoader();
    }

    /**
     * Does nothing until the view exists; onResume loads the list then. A request still pending
     * is replaced by the new one.
     */
    public void refresh() {
        AppLog.debug(TAG, "refresh");
        if (getView() == null) {
            return;
        }
        // Cancelling first keeps at most one list request per fragment in flight, so an older,
        // slower reply cannot overwrite a newer one.
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(this);
        // When buildMyLocasRequest returns null after a JSON error, addToRequestQueue skips it and
        // nothing is sent.
        RequestManager.getInstance(getActivity()).addToRequestQueue(buildMyLocasRequest());
    }

    /**
     * The loader is shown only once the body was built. On a JSONException the method returns null
     * before showLoader, so no loader is left spinning without a request.
     */
    public final JsonObjectRequest buildMyLocasRequest() {
        AppLog.debug(TAG, "getMyLocasJOR");
        JSONObject request = new JSONObject();
        try {
            putListParams(request);
        } catch (JSONException e) {
            AppLog.error(TAG, "getMyLocasJOR jsonexception error: " + e.toString());
            return null;
        }
        showLoader();
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, getString(R.string.url_base) + getString(getListPathId()), request, response -> {
            // A null response shows nothing but still reaches hideLoader below.
            if (response != null) {
                AppLog.debug(TAG, "getMyLocasJOR.onResponse result=" + response);
                try {
                    // The status is compared without regard to case. Any other status shows the
                    // server's "response" text as a toast, and optString gives an empty string
                    // when that key is missing.
                    if (response.optString("status").equalsIgnoreCase("OK")) {
                        List<Loca> list = new ArrayList<>();
                        // A missing "locas" array throws and is caught below, so the list on
                        // screen stays as it was.
                        JSONArray array = response.getJSONArray("locas");
                        for (int i = 0; i < array.length(); i++) {
                            list.add(new Loca(array.getJSONObject(i)));
                        }
                        // The list is shown only after every entry parsed, so one bad entry
                        // discards the whole reply.
                        showLocas(list);
                    } else {
                        Toast.makeText(getActivity(), response.optString("response"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // A parse failure is only logged; the user sees no message and keeps the
                    // previous list.
                    AppLog.error(TAG, "getMyLocasJOR.onResponse jsonexception error: " + e.toString());
                }
            }
            // Runs after every non-error path, including the toast and parse-failure cases.
            hideLoader();
        }, error -> {
            AppLog.error(TAG, "getMyLocasJOR.onErrorResponse error: " + error.getMessage());
            hideLoader();
        });
        // This tag is what cancelAll(this) in refresh and onPause matches.
        jsonRequest.setTag(this);
        return jsonRequest;
    }

    /**
     * Path resource appended to url_base; a subclass returns its own endpoint.
     */
    public int getListPathId() {
        return R.string.api_my_locas;
    }

    /**
     * The base body carries only the stored user hash. A subclass calls super and then adds its
     * own fields.
     */
    public void putListParams(JSONObject request) throws JSONException {
        request.put("user_hash", DravoNixApplication.getInstance().getPrefs().getUserHash());
    }

    /** Active locas first, expired ones after them. */
    public void showLocas(List<Loca> list) {
        // AppUtils.sortLocas returns a SortedLocaResult, and only its ordered list is used for the
        // rows.
        list = AppUtils.sortLocas(list).locas;
        listView.setAdapter(new LocaListAdapter(list));
        // With zero locas the empty text shows and the list stays with an empty adapter.
        emptyView.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public final void showLoader() {
        AppLog.debug(TAG, "showLoader");
        if (loaderLayout != null) {
            loaderLayout.setVisibility(View.VISIBLE);
        }
        if (loadingView != null) {
            loadingView.startLoading();
        }
    }

    public final void hideLoader() {
        AppLog.debug(TAG, "hideLoader");
        if (loaderLayout != null) {
            loaderLayout.setVisibility(View.GONE);
        }
        if (loadingView != null) {
            loadingView.stopLoading();
        }
    }

    /** The rows of this tab and of the watching tab. */
    public static class LocaListAdapter extends BaseAdapter {
        /**
         * The list is held by reference and read on every adapter call.
         */
        public List<Loca> locas;

        public LocaListAdapter(List<Loca> locas) {
            this.locas = locas;
        }

        @Override
        public int getCount() {
            return this.locas.size();
        }

        @Override
        public Loca getItem(int position) {
            return this.locas.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row id is the loca's own id.
            return this.locas.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // A recycled row is reused, and every field below is set each time, alpha and badge
            // visibility included, so nothing carries over from the previous loca.
            if (rowView == null) {
                rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_loca, parent, false);
            }
            ImageView typeIcon = rowView.findViewById(R.id.row_loca_type_icon);
            TextView title = rowView.findViewById(R.id.row_loca_title);
            TextView description = rowView.findViewById(R.id.row_loca_description);
            TextView expiry = rowView.findViewById(R.id.row_loca_expiry);
            TextView unread = rowView.findViewById(R.id.row_loca_unread);

            Loca loca = this.locas.get(position);
            // The type's value indexes TYPE_ICONS, so every type value must lie inside that array.
            typeIcon.setImageResource(LocaIcons.TYPE_ICONS[loca.getType().getValue()]);
            title.setText(loca.getTitle());
            description.setText(loca.getDescription());
            // An expired loca gets only the "expired" text and is drawn faded.
            String timeLeft = AppUtils.getTimeUntilLocaExpires(loca.getCreateTime(), loca.getTimeToLive(), parent.getContext());
            // The expiry test uses the same create time and time-to-live as the text above, so
            // text and fading agree.
            if (AppUtils.isLocaExpired(loca.getCreateTime(), loca.getTimeToLive())) {
                expiry.setText(timeLeft);
                rowView.setAlpha(0.5f);
            } else {
                // Live locas get the "expires" label prepended to the time left.
                expiry.setText(String.format("%s%s", parent.getContext().getString(R.string.expires), timeLeft));
                rowView.setAlpha(1f);
            }
            // Zero or fewer unread messages hide the badge.
            if (loca.getUnreadMessages() > 0) {
                unread.setText(String.valueOf(loca.getUnreadMessages()));
                unread.setVisibility(View.VISIBLE);
            } else {
                unread.setVisibility(View.GONE);
            }
            return rowView;
        }
    }
}
