/*
 * Collects the first wizard page's input into a Loca. onCreate takes the activity's loca, or a new
 * one, and builds the image options. onCreateView binds the inputs, fills the type spinner and
 * calls loadFields to show the current values. Tapping a photo slot records the slot and opens a
 * content picker. The picked URI is resolved to a file path and handed to CropperActivity, and its
 * returned URL is written into the loca and shown. save copies the text and spinner values back
 * into the loca and always returns true.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import pl.dravonix.android.R;
import pl.dravonix.android.activities.CropperActivity;
import pl.dravonix.android.model.Loca;
import pl.dravonix.android.model.LocaType;
import pl.dravonix.android.ui.addEditLoca.AddEditLocaActivity;

/**
 * Step 1 of the add/edit wizard: title, description, type and up to three photos. A photo is
 * picked, cropped and uploaded by CropperActivity, and its URL is kept in the loca.
 */
public class LocaDetailsFragment extends SaveableFragment {
    private static final String TAG = "LocaDetailsFragment->";
    /**
     * These request codes tell the picker's result apart from the cropper's result in
     * onActivityResult.
     */
    public static final int REQUEST_PICK_PHOTO = 21;
    public static final int REQUEST_CROP_PHOTO = 22;

    public Loca loca;
    public EditText titleInput;
    public EditText descriptionInput;
    public Spinner typeSpinner;
    public ImageView[] photoViews = new ImageView[3];
    /**
     * The slot the picker was opened for, 0 to 2.
     */
    public int photoIndex = 0;
    public ImageLoader imageLoader;
    public DisplayImageOptions displayOptions;

    public LocaDetailsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the activity has no loca yet, this page works on a new, empty one.
        this.loca = getAddEditActivity().getLoca();
        if (this.loca == null) {
            this.loca = new Loca();
        }
        imageLoader = ImageLoader.getInstance();
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // The same placeholder stands for loading, an empty URI and a failed load, so an unset
        // slot and a broken link look alike.
        builder.showImageOnLoading(R.drawable.ic_no_picture_yet);
        builder.showImageForEmptyUri(R.drawable.ic_no_picture_yet);
        builder.showImageOnFail(R.drawable.ic_no_picture_yet);
        // Memory and disk caching avoid fetching again when a slot is redrawn. RGB_565 uses 2
        // bytes per pixel instead of the 4 of ARGB_8888 and has no alpha.
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        displayOptions = builder.build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loca_details, container, false);
        titleInput = view.findViewById(R.id.details_title);
        descriptionInput = view.findViewById(R.id.details_description);
        typeSpinner = view.findViewById(R.id.details_type);
        photoViews[0] = view.findViewById(R.id.details_photo_1);
        photoViews[1] = view.findViewById(R.id.details_photo_2);
        photoViews[2] = view.findViewById(R.id.details_photo_3);

        // Spinner position p is the type with value p + 1; ALL (0) is only a filter, not a type.
        List<String> typeNames = new ArrayList<>();
        // Type values 1 to 4 give four entries, so spinner position p holds type p + 1.
        for (int value = 1; value <= 4; value++) {
            typeNames.add(getString(LocaType.getType(value).getNameId()));
        }
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(getActivity(), R.layout.support_simple_spinner_dropdown_item, typeNames);
        typeAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        typeSpinner.setAdapter(typeAdapter);

        for (int i = 0; i < 3; i++) {
            // Copying into a final local gives each click listener its own slot number.
            final int index = i;
            photoViews[i].setOnClickListener(v -> pickPhoto(index));
        }
        // Runs only after the views above have been found, because loadFields writes into them.
        loadFields();
        return view;
    }

    /**
     * Shows what the loca already holds: an edited loca's values, or what an earlier save kept
     * when the page is rebuilt.
     */
    public final void loadFields() {
        titleInput.setText(loca.getTitle());
        descriptionInput.setText(loca.getDescription());
        // Type value v selects position v - 1; for example, value 3 selects position 2. Math.max
        // keeps the ALL type (value 0) at position 0 instead of -1.
        typeSpinner.setSelection(Math.max(0, loca.getType().getValue() - 1));
        for (int i = 0; i < 3; i++) {
            showPhoto(i);
        }
    }

    public final void showPhoto(int index) {
        // Index 0 reads picture1 and index 1 reads picture2; any other index reads picture3.
        String url = index == 0 ? loca.getPicture1() : index == 1 ? loca.getPicture2() : loca.getPicture3();
        // An empty slot shows the placeholder through showImageForEmptyUri.
        imageLoader.displayImage(url == null || url.isEmpty() ? null : url, photoViews[index], displayOptions);
    }

    public final void pickPhoto(int index) {
        AppLog.debug(TAG, "pickPhoto index=" + index);
        // The slot is stored in a field because the picker's result brings back only the request
        // code, not the slot.
        photoIndex = index;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.debug(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        // For both requests, a cancelled pick or a result without data is ignored.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_PICK_PHOTO) {
            Uri uri = data.getData();
            // A URI that the resolver cannot map to a file gives null, and the user then sees a
            // toast instead of the cropper.
            String filepath = uri == null ? null : UriPathResolver.getFilePath(getContext(), uri);
            AppLog.debug(TAG, "onActivityResult filepath: " + filepath);
            if (filepath == null) {
                Toast.makeText(getActivity(), R.string.details_photo_error, Toast.LENGTH_LONG).show();
                return;
            }
            // The cropper crops at 16:10 for an index of 0 or more, uploads the result and returns
            // its URL with the same index.
            Intent cropIntent = new Intent(getActivity(), CropperActivity.class);
            cropIntent.putExtra("PHOTO_FILEPATH", filepath);
            // The index travels to the cropper and comes back with its result, so the URL lands in
            // the slot that was tapped.
            cropIntent.putExtra("PHOTO_INDEX", photoIndex);
            startActivityForResult(cropIntent, REQUEST_CROP_PHOTO);
        } else if (requestCode == REQUEST_CROP_PHOTO) {
            String url = data.getStringExtra("PHOTO_URL");
            // When the cropper returns no index, the slot recorded in pickPhoto is used.
            int index = data.getIntExtra("PHOTO_INDEX", photoIndex);
            AppLog.debug(TAG, "onActivityResult photo " + index + " url: " + url);
            loca.setPicture(index, url);
            showPhoto(index);
        }
    }

    @Override
    public boolean save() {
        // Surrounding whitespace is trimmed before the values are kept.
        loca.setTitle(titleInput.getText().toString().trim());
        loca.setDescription(descriptionInput.getText().toString().trim());
        // The reverse of the mapping in loadFields: spinner position p becomes type p + 1, so
        // position 0 gives type 1.
        loca.setType(LocaType.getType(typeSpinner.getSelectedItemPosition() + 1));
        return true;
    }

    public final AddEditLocaActivity getAddEditActivity() {
        // The cast requires this fragment to be hosted by AddEditLocaActivity; any other host
        // throws ClassCastException.
        return (AddEditLocaActivity) getActivity();
    }
}
