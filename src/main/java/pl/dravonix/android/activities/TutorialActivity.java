/*
 * Shows a four-page swipeable tutorial with a dots indicator and logs each page viewed to
 * analytics. The close button is the screen's exit, since back is ignored. It is made visible on
 * the last page and invisible on the others, while the dots do the reverse. The inner pager
 * adapter inflates every page from one layout and fills its image and text by position. The
 * adapter reads the inflater field, so onCreate sets that field before attaching the adapter.
 */
package pl.dravonix.android.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.tbuonomo.viewpagerdotsindicator.SpringDotsIndicator;

import pl.dravonix.android.R;

import unnamed.AppLog;

public class TutorialActivity extends AppCompatActivity {
    public TextView closeButton;
    public SpringDotsIndicator dotsIndicator;
    public LayoutInflater inflater;
    public FirebaseAnalytics analytics;

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "TutorialScreen");
        analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        closeButton = findViewById(R.id.button_close);
        closeButton.setOnClickListener(view -> finish());

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewPager viewPager = findViewById(R.id.view_pager);
        dotsIndicator = findViewById(R.id.dots_indicator);
        viewPager.setAdapter(new TutorialPagerAdapter());
        dotsIndicator.setViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int pageNumber) {
                // Page index 3 is the last of the four pages from getCount; changing the count
                // means changing this check as well.
                if (pageNumber == 3) {
                    closeButton.setVisibility(View.VISIBLE);
                    dotsIndicator.setVisibility(View.INVISIBLE);
                } else {
                    closeButton.setVisibility(View.INVISIBLE);
                    dotsIndicator.setVisibility(View.VISIBLE);
                }
                Bundle pageParams = new Bundle();
                // Logged 1-based, matching the 1 logged for the first page in onCreate.
                pageParams.putInt("tutorial_page", pageNumber+1);
                analytics.logEvent("view_tutorial", pageParams);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The listener is not called for the page shown at start, so the first page is logged
        // here.
        Bundle pageParams = new Bundle();
        pageParams.putInt("tutorial_page", 1);
        analytics.logEvent("view_tutorial", pageParams);
    }

    public class TutorialPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        @SuppressLint("InflateParams")
        public Object instantiateItem(View collection, int position) {

            // Inflated without a parent and then attached to the pager below.
            View view = inflater.inflate(R.layout.view_tutorial_pager, null);

            ImageView image = view.findViewById(R.id.tutorial_image);
            TextView text = view.findViewById(R.id.tutorial_text);

            try {
                switch (position) {

                    case 0:
                        image.setImageResource(R.drawable.tutorial1);
                        text.setText(R.string.tutorial_screen_1_desc);
                        break;
                    case 1:
                        image.setImageResource(R.drawable.tutorial2);
                        text.setText(R.string.tutorial_screen_2_desc);
                        break;
                    case 2:
                        image.setImageResource(R.drawable.tutorial3);
                        text.setText(R.string.tutorial_screen_3_desc);
                        break;
                    case 3:
                        image.setImageResource(R.drawable.tutorial4);
                        text.setText(R.string.tutorial_screen_4_desc);
                        break;
                }

                ((ViewPager) collection).addView(view, 0);
            } catch (OutOfMemoryError e) {
                // If decoding an image runs out of memory, the error is logged and the view is
                // returned without being added to the pager.
                AppLog.error("TutorialActivity->", "TutorialPagerAdapter outOfMemory error: " + e.toString());
            }
            return view;
        }

        @Override
        public void destroyItem(View collection, int position, Object view) {
            ((ViewPager) collection).removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // matches each page to its view.
            return view == object;
        }
    }
}
