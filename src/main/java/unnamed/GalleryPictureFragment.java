/*
 * Shows one gallery picture: it inflates a page layout and loads the URL from its "picture_url"
 * argument into the image view with Universal Image Loader. The loader and display options can be
 * passed in through the two-argument constructor. When they are missing, as after re-creation
 * through the no-argument constructor, the shared loader and simple default options are used
 * instead.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import pl.dravonix.android.R;

/**
 * One page of the gallery: the picture from the "picture_url" argument, full size.
 */
public class GalleryPictureFragment extends Fragment {
    public ImageLoader imageLoader;
    public DisplayImageOptions displayOptions;

    public GalleryPictureFragment() {
    }

    public GalleryPictureFragment(ImageLoader imageLoader, DisplayImageOptions displayOptions) {
        this.imageLoader = imageLoader;
        this.displayOptions = displayOptions;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_picture, container, false);
        ImageView picture = view.findViewById(R.id.loca_picture);
        // A fragment re-created by the system comes through the no-arg constructor.
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        if (displayOptions == null) {
            displayOptions = DisplayImageOptions.createSimple();
        }
        // getArguments is dereferenced directly, so the fragment must be created with an arguments
        // bundle.
        String url = getArguments().getString("picture_url");
        AppLog.debug("GalleryPictureFragment->", "picture_url: " + url);
        imageLoader.displayImage(url, picture, displayOptions);
        return view;
    }
}
