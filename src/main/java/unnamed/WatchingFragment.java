package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.dravonix.android.R;
import pl.dravonix.android.activities.WatchingLocaTalkActivity;
import pl.dravonix.android.model.Loca;

/**
 * The "watching" tab: the locas the user watches, shown as the "my locas" tab shows its own. A tap
 * opens the loca's talk screen with the current position.
 */
public class WatchingFragment extends MyLocaFragment {

    public WatchingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        emptyView.setText(R.string.watching_empty);
        return rootView;
    }

    @Override
    public void openLoca(Loca loca) {
        Intent intent = new Intent(getActivity(), WatchingLocaTalkActivity.class);
        intent.putExtra("loca", loca);
        intent.putExtra("latitude", AppUtils.getValidLatitude(((LocationProvider) getActivity()).getPosition()));
        intent.putExtra("longitude", AppUtils.getValidLongitude(((LocationProvider) getActivity()).getPosition()));
        // Started through the activity, so a ban (RESULT_OK) also reloads the near list there.
        getActivity().startActivityForResult(intent, 16);
    }

    @Override
    public int getListPathId() {
        return R.string.get_watching_locas_url;
    }

    @Override
    public void putListParams(JSONObject request) throws JSONException {
        super.putListParams(request);
        request.put("type", "list");
    }

    /** Watching or unwatching on the talk screen changes this list; it keeps the server's order. */
    @Override
    public void showLocas(List<Loca> list) {
        listView.setAdapter(new LocaListAdapter(list));
        emptyView.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
