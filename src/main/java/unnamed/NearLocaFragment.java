/*
 * Shows nearby locas in a list that a seek bar limits to four distance stops and that the host
 * activity's type filter narrows. A POST with the current position fills allLocas. The answer then
 * moves the seek bar to the stop that holds the nearest loca and runs filterLocasByType, showLocas
 * and filterByDistance, which hand the final list to LocaListAdapter, which draws it through
 * LocaViewHolder. Swipe-to-refresh and loadLocas send the same request, while seek bar and type
 * changes only refilter allLocas. Every answer or error resets the refreshing flag, and
 * onDestroyView nulls the views, so late answers run against null views inside try blocks.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dravonix.android.DravoNixApplication;
import pl.dravonix.android.R;
import pl.dravonix.android.activities.WatchingLocaTalkActivity;
import pl.dravonix.android.model.Loca;
import pl.dravonix.android.model.LocaType;
import pl.dravonix.android.model.Person;
import pl.dravonix.android.ui.addEditLoca.AddEditLocaActivity;
import pl.dravonix.android.ui.main.MainActivity;
import pl.dravonix.android.view.LoadingView;

public class NearLocaFragment extends Fragment {
   /**
    * Also tags each Volley request built here, so a queue cancel by this tag can match them.
    */
   public static final String TAG = AppLog.tag("NearLocaFragment->");
   public ListView listView;
   public SeekBar seekBar;
   public RelativeLayout emptyView;
   /**
    * When true, the next onProgressChanged call is skipped and the flag is cleared; every
    * assignment here sets it to false.
    */
   public boolean ignoreSeekChange = false;
   /**
    * True from a swipe refresh until its answer or error arrives, so a second swipe does not queue
    * another request.
    */
   public boolean refreshing = false;
   /**
    * Last list parsed from a successful answer and the source for every refilter; null before the
    * first answer and after onDestroyView.
    */
   public List<Loca> allLocas;
   /**
    * Replaced by each type filter and again by each distance filter, so after showLocas it holds
    * the list the adapter draws.
    */
   public List<Loca> filteredLocas;
   /**
    * Position sent in the next request; set from the activity when the view is created and by
    * loadLocas.
    */
   public LatLng position;
   /**
    * Row last tapped; showLocas scrolls back to it whenever it sets a new adapter.
    */
   public int selectedPosition = 0;
   public SwipeRefreshLayout swipeRefresh;
   public RelativeLayout loaderLayout;
   public LoadingView loadingView;
   /**
    * Built once in onCreate and reused for every photo the adapter loads.
    */
   public DisplayImageOptions imageOptions;

   // Maps a distance to one of the four seek bar levels (100, 1000, 5000, 10000).
   public final int distanceToLevel(int distance) {
      // Bounds are inclusive: 100 gives level 0, 101 and 1000 give 1, 5000 gives 2, and anything
      // above 5000, including 10000, gives 3.
      if (distance <= 100) {
         return 0;
      }
      if (distance <= 1000) {
         return 1;
      }
      if (distance <= 5000) {
         return 2;
      }
      return 3;
   }

   /**
    * Keeps the locas within the distance bound of a level, so level 2 keeps distance 5000 but
    * drops 5001. Levels outside 0 to 3 fall back to the 100 bound.
    */
   public final List<Loca> filterByDistance(int level, List<Loca> locas) {
      int maxDistance;
      this.filteredLocas = new ArrayList<>();
      switch (level) {
         case 0:
         default:
            maxDistance = 100;
            break;
         case 1:
            maxDistance = 1000;
            break;
         case 2:
            maxDistance = 5000;
            break;
         case 3:
            maxDistance = 10000;
            break;
      }
      for (Loca loca : locas) {
         if (loca.getDistance() <= maxDistance) {
            this.filteredLocas.add(loca);
         }
      }
      // The sorted list is stored in filteredLocas and returned, so the adapter and the field
      // share the same list.
      Collections.sort(this.filteredLocas, new DistanceComparator());
      return this.filteredLocas;
   }

   /**
    * When the fragment has no activity, getMainActivity returns null and the call throws, so the
    * type falls back to ALL.
    */
   public final LocaType currentLocaType() {
      try {
         return getMainActivity().getFilterType();
      } catch (NullPointerException e) {
         return LocaType.ALL;
      }
   }

   /**
    * Entry point for callers that learn a new position. It stores the position for
    * buildNearLocaRequest and queues a fresh request without showing the loader.
    */
   public void loadLocas(LatLng position) {
      AppLog.debug(TAG, "doGetLocas position: " + position.toString());
      this.position = position;
      RequestManager.getInstance(getMainActivity())
         .addToRequestQueue(buildNearLocaRequest());
   }

   public final void showLocas(List<Loca> locas) {
      try {
         // Progress is always a multiple of 10 between 0 and 30 after snapping, so dividing by 10
         // yields the level 0 to 3.
         this.listView.setAdapter(new LocaListAdapter(filterByDistance(this.seekBar.getProgress() / 10, locas)));
         this.listView.setSelection(this.selectedPosition);
         if (locas.size() < 1) {
            this.emptyView.setVisibility(View.VISIBLE);
            AppLog.debug(TAG, "setAdapterToListView show empty locaList.size()=" + locas.size());
         } else {
            this.emptyView.setVisibility(View.GONE);
         }
      } catch (Exception e) {
         AppLog.error(TAG, "setAdapterToListView exception: " + e.toString());
      }
   }

   public void filterLocasByType(LocaType type) {
      List<Loca> locas;
      // Nothing to filter before the first answer, or after the view was destroyed.
      if (this.allLocas == null) {
         return;
      }
      if (type == LocaType.ALL) {
         locas = this.allLocas;
      } else {
         this.filteredLocas = new ArrayList<>();
         for (Loca loca : this.allLocas) {
            // Types are compared by their numeric value, not by identity.
            if (loca.getType().getValue() == type.getValue()) {
               this.filteredLocas.add(loca);
            }
         }
         locas = this.filteredLocas;
      }
      showLocas(locas);
   }

   public final MainActivity getMainActivity() {
      return (MainActivity) getActivity();
   }

   /**
    * Starts at 10000 and lowers to the smallest distance. For distances 350 and 2200 it returns
    * 350; for an empty list, or one where all locas lie beyond 10000, it stays 10000.
    */
   public final int minDistance() {
      int minDistance = 10000;
      for (Loca loca : this.allLocas) {
         if (loca.getDistance() <= minDistance) {
            minDistance = (int) loca.getDistance();
         }
      }
      return minDistance;
   }

   /**
    * The body carries the position, the stored user hash and a fixed background flag of 0. On any
    * JSON error it returns null after clearing the refresh state.
    */
   public final JsonObjectRequest buildNearLocaRequest() {
      AppLog.debug(TAG, "getNearLocaJOR");
      SettingsStore settingsStore = DravoNixApplication.getInstance().getPrefs();
      JSONObject request = new JSONObject();
      try {
         request.put("lat", AppUtils.getValidLatitude(this.position));
         request.put("lon", AppUtils.getValidLongitude(this.position));
         request.put("user_hash", settingsStore.getUserHash());
         request.put("background", 0);
         // The anonymous flag is sent only when it is set; otherwise the key is left out.
         if (isAnonymousUser()) {
            request.put("anonymous_user", 1);
         }
         AppLog.debug(TAG, "getNearLocaJOR request json: " + request.toString());
         // Both callbacks write fields of this fragment, so they run against whatever view state
         // is current when the answer arrives.
         JsonObjectRequest nearLocaRequest = new JsonObjectRequest(Request.Method.POST, getString(R.string.url_base) + getString(R.string.Url_nearLoca), request, response -> {
            if (response != null) {
               AppLog.debug(TAG, "getNearLocaJOR.onResponse result=" + response);
               try {
                  // Only an OK status replaces allLocas; any other status keeps the previous list
                  // and only ends the refresh below.
                  if (response.optString("status").equalsIgnoreCase("OK")) {
                     List<Loca> locasList = new ArrayList<>();
                     JSONArray array = response.getJSONArray("locas");
                     int n = array.length();
                     for (int i = 0; i < n; i++) {
                        Loca loca = new Loca(array.getJSONObject(i));
                        locasList.add(loca);
                     }
                     this.allLocas = locasList;
                     int minDistance = minDistance();
                     AppLog.debug(TAG, "getNearLocaJOR minDistance=" + minDistance);
                     // Example: a nearest loca at 350 gives level 1 and progress 10, so the first
                     // view shows locas up to 1000.
                     int progress = 10 * distanceToLevel(minDistance);
                     // Cleared so the listener's onProgressChanged, fired by setProgress, records
                     // the new stop as its snapped progress.
                     this.ignoreSeekChange = false;
                     this.seekBar.setProgress(progress);
                     // When the view or activity is gone, a null field or the null activity throws
                     // here, and the catch below handles it.
                     filterLocasByType(getMainActivity().getFilterType());
                     this.swipeRefresh.setRefreshing(false);
                     this.refreshing = false;
                  }
               } catch (Exception e) {
                  AppLog.error(TAG, "getNearLocaJOR.onResponse exception: " + e.toString());
                  try {
                     this.swipeRefresh.setRefreshing(false);
                  } catch (Exception e2) {
                  }
                  this.refreshing = false;
               }
            }
            // Every answer ends the refresh, whatever its status.
            try {
               this.swipeRefresh.setRefreshing(false);
            } catch (Exception e2) {
            }
            this.refreshing = false;
            hideLoader();
         }, error -> {
            // swipeRefresh may be null after onDestroyView, so the call is wrapped and its failure
            // ignored.
            try {
               this.swipeRefresh.setRefreshing(false);
            } catch (Exception e) {
            }
            this.refreshing = false;
            AppLog.error(TAG, "getNearLocaJOR.onErrorResponse error: " + error.getMessage());
            hideLoader();
         });
         nearLocaRequest.setTag(TAG);
         return nearLocaRequest;
      } catch (JSONException e) {
         AppLog.error(TAG, "getNearLocaJOR jsonexception error: " + e.toString());
         try {
            this.swipeRefresh.setRefreshing(false);
         } catch (Exception e2) {
         }
         this.refreshing = false;
         return null;
      }
   }

   /**
    * Both views are nulled in onDestroyView, so each call is guarded.
    */
   public final void hideLoader() {
      AppLog.debug(TAG, "hideLoader");
      if (this.loaderLayout != null) {
         this.loaderLayout.setVisibility(View.GONE);
      }
      if (this.loadingView != null) {
         this.loadingView.stopLoading();
      }
   }

   public final boolean isAnonymousUser() {
      try {
         return getMainActivity().isAnonymous();
      } catch (NullPointerException e) {
         return false;
      }
   }

   public final void showLoader() {
      AppLog.debug(TAG, "showLoader");
      if (this.loaderLayout != null) {
         this.loaderLayout.setVisibility(View.VISIBLE);
      }
      if (this.loadingView != null) {
         this.loadingView.startLoading();
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Keeps this instance across configuration changes, so fields such as position,
      // selectedPosition and imageOptions survive while onCreateView builds new views.
      setRetainInstance(true);
      super.onCreate(savedInstanceState);
      AppLog.debug(TAG, "onCreate");
      // Without placeholder drawables, a row shows nothing while its photo loads or when the photo
      // fails. Results are cached in memory and on disk, and EXIF orientation is honoured.
      DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
      builder.showImageOnLoading((Drawable) null);
      builder.showImageForEmptyUri((Drawable) null);
      builder.showImageOnFail((Drawable) null);
      builder.cacheInMemory(true);
      builder.cacheOnDisk(true);
      // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, halving bitmap memory at
      // the cost of alpha.
      builder.bitmapConfig(Bitmap.Config.RGB_565);
      builder.considerExifParams(true);
      this.imageOptions = builder.build();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      AppLog.debug(TAG, "onCreateView");

      // The screen view is logged only when an activity is attached, since FirebaseAnalytics needs
      // a context.
      FragmentActivity activity = getActivity();
      if (activity != null) {
         FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
         Bundle bundle = new Bundle();
         bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "NearLocaScreen");
         firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
      }

      View rootView = inflater.inflate(R.layout.fragment_near_loca, container, false);
      this.loaderLayout = (RelativeLayout) rootView.findViewById(R.id.loader_container);
      this.loadingView = (LoadingView) rootView.findViewById(R.id.loading_view);
      this.emptyView = (RelativeLayout) rootView.findViewById(R.id.no_locas_in_list_container);

      FloatingActionButton addLocaFab = (FloatingActionButton) rootView.findViewById(R.id.near_loca_fab);
      // Anonymous users are asked to log in, and users without a known location only get a toast.
      // Everyone else opens the add screen with request code 14, started through MainActivity so
      // that activity receives the result.
      addLocaFab.setOnClickListener(view -> {
         if (isAnonymousUser()) {
            getMainActivity().showLoginDialog();
         } else if (AppUtils.isUnsetLocation(((LocationProvider) getActivity()).getPosition())) {
            Toast.makeText(getActivity(), R.string.cant_add_loca_no_location, Toast.LENGTH_LONG).show();
         } else {
            Intent intent = new Intent(getMainActivity(), AddEditLocaActivity.class);
            intent.putExtra("new_loca", true);
            intent.putExtra("latitude", AppUtils.getValidLatitude(((LocationProvider) getActivity()).getPosition()));
            intent.putExtra("longitude", AppUtils.getValidLongitude(((LocationProvider) getActivity()).getPosition()));
            getMainActivity().startActivityForResult(intent, 14);
         }
      });
      this.listView = (ListView) rootView.findViewById(R.id.hashtag_listview);
      this.listView.setFastScrollEnabled(true);

      this.swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
      this.swipeRefresh.setRefreshing(false);
      // The refreshing guard drops swipes while a request is pending; every response path clears
      // it again.
      this.swipeRefresh.setOnRefreshListener(() -> {
         AppLog.debug(TAG, "onRefresh");
         if (!this.refreshing) {
            this.refreshing = true;
            this.swipeRefresh.setRefreshing(true);
            AppLog.debug(NearLocaFragment.TAG, "onRefresh w if");
            RequestManager.getInstance(getMainActivity())
               .addToRequestQueue(buildNearLocaRequest());
         }
      });
      this.seekBar = (SeekBar) rootView.findViewById(R.id.near_loca_seek_bar);
      // Range 0 to 30 gives four stops at 0, 10, 20 and 30, one per distance level.
      this.seekBar.setMax(30);
      this.seekBar.setProgress(0);
      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         // Last stop computed during a drag; applied to the bar when the touch ends.
         private int snappedProgress = 0;

         // Snaps the progress to the nearest of 0, 10, 20 and 30.
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (NearLocaFragment.this.ignoreSeekChange) {
               NearLocaFragment.this.ignoreSeekChange = false;
               return;
            }
            // Example: progress 4 snaps to 0, 7 and 14 to 10, 17 to 20, and 25 or more to 30.
            if (progress < 5) {
               this.snappedProgress = 0;
            } else if (progress >= 15) {
               this.snappedProgress = progress < 25 ? 20 : 30;
            } else {
               this.snappedProgress = 10;
            }
         }

         public void onStartTrackingTouch(SeekBar seekBar) {
            NearLocaFragment.this.ignoreSeekChange = false;
         }

         public void onStopTrackingTouch(SeekBar seekBar) {
            // snappedProgress already holds a stop, so this repeat of the mapping leaves it
            // unchanged.
            if (this.snappedProgress < 5) {
               this.snappedProgress = 0;
            } else if (this.snappedProgress < 15) {
               this.snappedProgress = 10;
            } else {
               this.snappedProgress = this.snappedProgress < 25 ? 20 : 30;
            }
            // Setting the bar fires onProgressChanged again, which maps a stop to itself.
            NearLocaFragment.this.seekBar.setProgress(this.snappedProgress);
            // Refilters the cached allLocas with the new stop, with no network call.
            NearLocaFragment.this.filterLocasByType(NearLocaFragment.this.currentLocaType());
            NearLocaFragment.this.ignoreSeekChange = false;
         }
      });
      // The position is remembered before opening the loca, so the next adapter rebuild scrolls
      // back to it. Placeholder rows with id 0 open nothing. Request code 16 goes through
      // MainActivity.
      this.listView.setOnItemClickListener((parent, view, position, id) -> {
         Loca listItem = (Loca) parent.getItemAtPosition(position);
         NearLocaFragment.this.selectedPosition = position;
         if (listItem.getId() != 0) {
            Intent intent = new Intent(getMainActivity(), WatchingLocaTalkActivity.class);
            intent.putExtra("loca", listItem);
            intent.putExtra("latitude", AppUtils.getValidLatitude(((LocationProvider) getActivity()).getPosition()));
            intent.putExtra("longitude", AppUtils.getValidLongitude(((LocationProvider) getActivity()).getPosition()));
            getMainActivity().startActivityForResult(intent, 16);
         }
      });
      showLoader();
      // The activity must implement LocationProvider or this cast throws. Without a set location
      // no request is sent, and the loader stays up until some caller invokes loadLocas and its
      // answer arrives.
      this.position = ((LocationProvider) getActivity()).getPosition();
      if (!AppUtils.isUnsetLocation(this.position)) {
         RequestManager.getInstance(getMainActivity())
            .addToRequestQueue(buildNearLocaRequest());
      }
      return rootView;
   }

   @Override
   public void onDestroyView() {
      // The instance is retained, so old views are released here. allLocas becomes null, which
      // turns later filterLocasByType calls into no-ops until new data arrives.
      super.onDestroyView();
      this.swipeRefresh = null;
      this.seekBar = null;
      this.listView = null;
      this.emptyView = null;
      this.loaderLayout = null;
      this.loadingView = null;
      this.allLocas = null;
      this.filteredLocas = null;
   }

   @Override
   public void onResume() {
      super.onResume();
      AppLog.debug(TAG, "onResume");
   }

   /**
    * Draws the list handed over by showLocas; a new adapter is made for each showLocas call
    * instead of updating this one.
    */
   public class LocaListAdapter extends BaseAdapter {
      public List<Loca> locas;

      public LocaListAdapter(List<Loca> locas) {
         this.locas = locas;
      }

      public int getCount() {
         return this.locas.size();
      }

      public Loca getItem(int position) {
         return this.locas.get(position);
      }

      public long getItemId(int position) {
         // Ids are just row positions, so they change whenever the list is refiltered.
         return position;
      }

      @SuppressLint("InflateParams")
      public View getView(int position, View convertView, ViewGroup parent) {
         LocaViewHolder viewHolder;
         View rowView;
         // A fresh row gets its holder stored as the view tag; a recycled row reuses that tag
         // instead of looking its children up again.
         if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            rowView = inflater.inflate(R.layout.loca_list_item, null, false);
            viewHolder = new LocaViewHolder(rowView);
            rowView.setTag(viewHolder);
         } else {
            rowView = convertView;
            viewHolder = (LocaViewHolder) convertView.getTag();
         }
         Loca loca = this.locas.get(position);
         // An id of 0 marks a placeholder row that is drawn empty and at half height.
         if (loca.getId() == 0) {
            rowView.setBackgroundResource(android.R.color.transparent);
            // A freshly inflated row has not been measured, so getHeight returns 0 and the row
            // gets height 0. A recycled row gets half its last height.
            int height = rowView.getHeight();
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height / 2);
            rowView.setLayoutParams(params);
            viewHolder.getTypeIcon().setImageResource(R.drawable.ljustnow);
            viewHolder.getStatusIcon().setVisibility(View.INVISIBLE);
            viewHolder.getTitle().setText(null);
            viewHolder.getDescription().setText(null);
            viewHolder.getDistance().setText(null);
            viewHolder.getTime().setText(null);
            viewHolder.getPersonName().setText(null);
            viewHolder.getPersonInfo().setText(null);
            viewHolder.getPersonAvatar().setImageResource(R.drawable.ljustnow);
         } else {
            // Recycled rows may carry a placeholder's half height, so every real row resets to
            // wrap content.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowView.setLayoutParams(params);
            // The type value indexes TYPE_ICONS directly, so it must lie within that array's
            // bounds.
            viewHolder.getTypeIcon().setImageResource(LocaIcons.TYPE_ICONS[loca.getType().getValue()]);
            viewHolder.getStatusIcon().setVisibility(View.VISIBLE);
            // Only values beginning with http are loaded; any other picture hides the photo and
            // frees its space.
            if (loca.getPicture1() != null && !loca.getPicture1().isEmpty() && loca.getPicture1().startsWith("http")) {
               viewHolder.getPhotoView().setVisibility(View.VISIBLE);
               getMainActivity().displayImage(viewHolder.getPhotoView(), loca.getPicture1(), imageOptions);
            } else {
               viewHolder.getPhotoView().setVisibility(View.GONE);
            }
            viewHolder.getTitle().setText(loca.getTitle());
            viewHolder.getDescription().setText(loca.getDescription());
            viewHolder.getDistance().setText(String.format("%s%s", loca.getDistance(), NearLocaFragment.this.getString(R.string.distance_unit_m)));
            viewHolder.getTime().setText(String.format(NearLocaFragment.this.getString(R.string.loca_age_when_created), AppUtils.getTimeSince(loca.getCreateTime(), NearLocaFragment.this.getActivity())));
            // The default avatar is set first, so a recycled row never shows the previous loca's
            // avatar while the new one loads.
            viewHolder.getPersonAvatar().setImageResource(R.drawable.ic_person_pic_default);
            Person person = loca.getPerson();
            if (person != null) {
               viewHolder.getPersonName().setText(person.getNick());
               viewHolder.getPersonInfo().setText(person.getAgeLabel(NearLocaFragment.this.getActivity()));
               getMainActivity().displayImage(viewHolder.getPersonAvatar(), person.getAvatarUrl());
            } else {
               viewHolder.getPersonName().setText("");
               viewHolder.getPersonInfo().setText("");
               getMainActivity().displayImage(viewHolder.getPersonAvatar(), null);
            }
         }
         return rowView;
      }
   }

   /**
    * Looks up the ten child views of one row once, when the row is inflated, so getView can rebind
    * them without repeated searches.
    */
   public class LocaViewHolder {
      public ImageView typeIcon;
      public ImageView personAvatar;
      public ImageView statusIcon;
      public ImageView photoView;
      public TextView title;
      public TextView description;
      public TextView distance;
      public TextView personName;
      public TextView personInfo;
      public TextView time;

      public LocaViewHolder(View view) {
         this.typeIcon = (ImageView) view.findViewById(R.id.loca_list_item_type_image_view);
         this.personAvatar = (ImageView) view.findViewById(R.id.loca_list_item_person_image_view);
         this.statusIcon = (ImageView) view.findViewById(R.id.loca_list_item_status_image_view);
         this.photoView = (ImageView) view.findViewById(R.id.loca_item_photo_avatar);
         this.title = (TextView) view.findViewById(R.id.loca_list_item_title_text_view);
         this.description = (TextView) view.findViewById(R.id.loca_list_item_desc_text_view);
         this.distance = (TextView) view.findViewById(R.id.loca_list_item_distance_text_view);
         this.personName = (TextView) view.findViewById(R.id.loca_list_item_personName_textView);
         this.personInfo = (TextView) view.findViewById(R.id.loca_list_item_personInfo_textView);
         this.time = (TextView) view.findViewById(R.id.loca_list_item_time_text_view);
      }

      TextView getPersonInfo() {
         return this.personInfo;
      }

      ImageView getPersonAvatar() {
         return this.personAvatar;
      }

      ImageView getPhotoView() {
         return this.photoView;
      }

      ImageView getTypeIcon() {
         return this.typeIcon;
      }

      ImageView getStatusIcon() {
         return this.statusIcon;
      }

      TextView getTitle() {
         return this.title;
      }

      TextView getDescription() {
         return this.description;
      }

      TextView getDistance() {
         return this.distance;
      }

      TextView getTime() {
         return this.time;
      }

      TextView getPersonName() {
         return this.personName;
      }
   }
}
