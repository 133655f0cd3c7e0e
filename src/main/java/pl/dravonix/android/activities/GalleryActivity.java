/*
 * Shows a swipeable full-screen gallery of picture URLs passed in the intent, opening at a clamped
 * start index. Each page is a fragment built with the shared loader, the display options and its
 * own URL in the arguments. A spring dots indicator tracks the pager, and a button click closes
 * the activity.
 */
package pl.dravonix.android.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tbuonomo.viewpagerdotsindicator.SpringDotsIndicator;

import java.util.ArrayList;

import pl.dravonix.android.R;

import unnamed.GalleryPictureFragment;

public class GalleryActivity extends AppCompatActivity {

  public ImageLoader imageLoader;
  public DisplayImageOptions displayOptions;
  public ArrayList<String> pictureUrls;
  public int startIndex;
  public SpringDotsIndicator dotsIndicator;

  public final void setupPager(ViewPager viewPager) {
    viewPager.setAdapter(new GalleryPagerAdapter(getSupportFragmentManager(), imageLoader, displayOptions));
    // The adapter is set before the indicator and the current item, so both see the real page
    // count.
    dotsIndicator.setViewPager(viewPager);
    viewPager.setCurrentItem(startIndex);
  }

  public final void initImageOptions() {
    imageLoader = ImageLoader.getInstance();

    DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
    optionsBuilder.showImageOnLoading(R.drawable.ic_wait);
    optionsBuilder.showImageForEmptyUri(R.drawable.ic_wait);
    // Images are cached both in memory and on disk. Unlike the cropper, EXIF rotation is left to
    // the loader here.
    optionsBuilder.cacheInMemory(true);
    optionsBuilder.cacheOnDisk(true);
    optionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
    optionsBuilder.considerExifParams(true);
    displayOptions = optionsBuilder.build();
  }

  public void onButtonClick(View view) {
    finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_gallery);
    ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
    dotsIndicator = (SpringDotsIndicator) findViewById(R.id.dots_indicator);
    pictureUrls = new ArrayList<String>();
    startIndex = 0;
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      pictureUrls = extras.getStringArrayList("pictures_table");
      startIndex = extras.getInt("picture_number");
      // With 3 URLs and picture_number 5, startIndex becomes 2. An empty list gives -1, which the
      // next check raises to 0. A missing picture_number reads as 0.
      if (startIndex >= pictureUrls.size()) {
        startIndex = pictureUrls.size() - 1;
      }
      if (startIndex < 0) {
        startIndex = 0;
      }
    }

    initImageOptions();
    setupPager(viewPager);
  }

  public class GalleryPagerAdapter extends FragmentPagerAdapter {

    public int itemCount;
    public ImageLoader imageLoader;
    public DisplayImageOptions displayOptions;

    public GalleryPagerAdapter(FragmentManager fm, ImageLoader imageLoader, DisplayImageOptions displayOptions) {
      // Only the visible page's fragment is resumed; neighbouring pages stay at most started.
      super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
      // The count is taken once, so later changes to pictureUrls do not change the number of
      // pages.
      this.itemCount = pictureUrls.size();
      this.imageLoader = imageLoader;
      this.displayOptions = displayOptions;
    }

    @Override
    public int getCount() {
      return itemCount;
    }

    @Override
    public Fragment getItem(int position) {
      // FragmentPagerAdapter calls this only when no fragment exists yet for the position. The URL
      // reaches the fragment through its arguments under "picture_url".
      Fragment galleryFragment = new GalleryPictureFragment(imageLoader, displayOptions);
      Bundle bundle = new Bundle();
      bundle.putString("picture_url", pictureUrls.get(position));
      galleryFragment.setArguments(bundle);
      return galleryFragment;
    }
  }
}
