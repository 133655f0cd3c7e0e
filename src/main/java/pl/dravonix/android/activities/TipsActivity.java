/*
 * Shows one of seven tips, each a title and an image. It starts at a random tip and cycles forward
 * with the next button. tipIndex is 1-based and selects entry tipIndex - 1 from the two parallel
 * arrays, and each tip shown is logged to analytics as view_tip with its number. Both exit buttons
 * finish with result code 101; the allow-location button first sets tips as disabled in the app
 * preferences.
 */
package pl.dravonix.android.activities;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Random;

import pl.dravonix.android.DravoNixApplication;
import pl.dravonix.android.R;

public class TipsActivity extends AppCompatActivity {
    /**
     * Parallel to tipImages. Both must keep seven entries, the count hardcoded in the wrap at 8
     * and in the random bound of 7.
     */
    public static final int[] tipTitles = {
            R.string.tip_title_1,
            R.string.tip_title_2,
            R.string.tip_title_3,
            R.string.tip_title_4,
            R.string.tip_title_5,
            R.string.tip_title_6,
            R.string.tip_title_7
    };

    public static final int[] tipImages = {
            R.drawable.tip1,
            R.drawable.tip2,
            R.drawable.tip3,
            R.drawable.tip4,
            R.drawable.tip5,
            R.drawable.tip6,
            R.drawable.tip7
    };

    public TextView tipNumber;
    public TextView tipTitle;
    public ImageView tipImage;
    public int tipIndex = 1;

    public FirebaseAnalytics analytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tips);

        analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "TipsScreen");
        analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        TextView allowLocation = findViewById(R.id.button_allow_location);
        TextView doneButton = findViewById(R.id.button_done);
        TextView nextButton = findViewById(R.id.button_next);

        tipNumber = findViewById(R.id.tip_number);
        tipTitle = findViewById(R.id.tip_title);
        tipImage = findViewById(R.id.tip_image);

        allowLocation.setOnClickListener(view -> {
            ((DravoNixApplication) getApplication()).getPrefs().setTipsDisabled(true);
            setResult(101);
            finish();
        });


        nextButton.setOnClickListener((view -> {
            tipIndex++;
            // Wraps after the last tip: from 7 the increment gives 8, which resets to 1.
            if (tipIndex == 8) tipIndex = 1;
            tipNumber.setText(String.format(getString(R.string.tip_number_text), tipIndex));
            tipTitle.setText(tipTitles[tipIndex - 1]);
            tipImage.setImageResource(tipImages[tipIndex - 1]);

            Bundle tipParams = new Bundle();
            tipParams.putInt("tip_number", tipIndex);
            analytics.logEvent("view_tip", tipParams);
        }));

        doneButton.setOnClickListener(view -> {
            setResult(101);
            finish();
        });

        Random random = new Random();
        // nextInt(7) yields 0 to 6, so the first tip shown is 1 to 7 at random; the field's
        // initial 1 is overwritten here.
        tipIndex = random.nextInt(7) + 1;
        tipNumber.setText(String.format(getString(R.string.tip_number_text), tipIndex));
        tipTitle.setText(tipTitles[tipIndex - 1]);
        tipImage.setImageResource(tipImages[tipIndex - 1]);

        Bundle tipParams = new Bundle();
        tipParams.putInt("tip_number", tipIndex);
        analytics.logEvent("view_tip", tipParams);
    }
}
