package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dravonix.android.DravoNixApplication;
import pl.dravonix.android.R;
import pl.dravonix.android.activities.WatchingLocaTalkActivity;
import pl.dravonix.android.model.Loca;
import pl.dravonix.android.view.LoadingView;

/**
 * The "watching" tab: the locas the user watches. A tap opens the loca's talk screen with the
 * current position.
 */
public class WatchingFragment extends Fragment {
    public static final String TAG = "WatchingFragment->";
    public ListView listView;
    public TextView emptyView;
    public RelativeLayout loaderLayout;
    public LoadingView loadingView;

    public WatchingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.debug(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_watching, container, false);
        loaderLayout = rootView.findViewById(R.id.watching_loader);
        loadingView = rootView.findViewById(R.id.watching_loading);
        emptyView = rootView.findViewById(R.id.watching_empty);
        listView = rootView.findViewById(R.id.watching_list);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Loca loca = (Loca) parent.getItemAtPosition(position);
            Intent intent = new Intent(getActivity(), WatchingLocaTalkActivity.class);
            intent.putExtra("loca", loca);
            intent.putExtra("latitude", AppUtils.getValidLatitude(((LocationProvider) getActivity()).getPosition()));
            intent.putExtra("longitude", AppUtils.getValidLongitude(((LocationProvider) getActivity()).getPosition()));
            // Started through the activity, so a ban (RESULT_OK) also reloads the near list there.
            getActivity().startActivityForResult(intent, 16);
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug(TAG, "onResume");
        // Watching or unwatching on the talk screen changes this list, so it is reloaded each time.
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(TAG);
        RequestManager.getInstance(getActivity()).addToRequestQueue(buildWatchingLocasRequest());
    }

    @Override
    public void onPause() {
        super.onPause();
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(TAG);
        hideLoader();
    }

    public final JsonRequest2 buildWatchingLocasRequest() {
        AppLog.debug(TAG, "getWatchingLocasJOR");
        SettingsStore settingsStore = DravoNixApplication.getInstance().getPrefs();
        JSONObject request = new JSONObject();
        try {
            request.put("user_hash", settingsStore.getPhone());
            request.put("type", "list");
        } catch (JSONException e) {
            AppLog.error(TAG, "getWatchingLocasJOR jsonexception error: " + e.toString());
            return null;
        }
        showLoader();
        JsonRequest2 jsonRequest = new JsonRequest2(Request.Method.POST, getString(R.string.url_base) + getString(R.string.get_watching_locas_url), request, response -> {
            if (response != null) {
                AppLog.debug(TAG, "getWatchingLocasJOR.onResponse result=" + response);
                try {
                    if (response.optString("status").equalsIgnoreCase("OK")) {
                        List<Loca> list = new ArrayList<>();
                        JSONArray array = response.getJSONArray("locas");
                        for (int i = 0; i < array.length(); i++) {
                            list.add(new Loca(array.getJSONObject(i)));
                        }
                        showLocas(list);
                    } else {
                        Toast.makeText(getActivity(), response.optString("response"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    AppLog.error(TAG, "getWatchingLocasJOR.onResponse jsonexception error: " + e.toString());
                }
            }
            hideLoader();
        }, error -> {
            AppLog.error(TAG, "getWatchingLocasJOR.onErrorResponse error: " + error.getMessage());
            hideLoader();
        });
        jsonRequest.setTag(TAG);
        return jsonRequest;
    }

    public final void showLocas(List<Loca> list) {
        listView.setAdapter(new MyLocaFragment.LocaListAdapter(list));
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
}
