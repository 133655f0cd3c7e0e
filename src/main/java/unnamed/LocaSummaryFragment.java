package unnamed;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import pl.dravonix.android.R;
import pl.dravonix.android.model.Loca;
import pl.dravonix.android.ui.addEditLoca.AddEditLocaActivity;

/**
 * Step 3 of the add/edit wizard: shows what will be sent and offers sharing on Facebook. The
 * values are read again whenever the page comes into view, after the earlier steps saved theirs.
 */
public class LocaSummaryFragment extends SaveableFragment {
    public TextView titleText;
    public TextView descriptionText;
    public TextView typeText;
    public TextView rangeText;
    public TextView ttlText;
    public TextView ageText;
    public TextView sexText;
    public CheckBox shareCheckBox;

    public LocaSummaryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loca_summary, container, false);
        titleText = view.findViewById(R.id.summary_title);
        descriptionText = view.findViewById(R.id.summary_description);
        typeText = view.findViewById(R.id.summary_type);
        rangeText = view.findViewById(R.id.summary_range);
        ttlText = view.findViewById(R.id.summary_ttl);
        ageText = view.findViewById(R.id.summary_age);
        sexText = view.findViewById(R.id.summary_sex);
        shareCheckBox = view.findViewById(R.id.summary_share_facebook);
        shareCheckBox.setChecked(getAddEditActivity().shareOnFacebook);
        shareCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            AppLog.debug("LocaSummaryFragment->", "share on facebook: " + isChecked);
            getAddEditActivity().setShareOnFacebook(isChecked);
        });
        return view;
    }

    /**
     * The stepper resumes only the current page, so this runs each time the step is shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Step 2's save writes its own (hidden) switch into the same flag, so the box wins again.
        getAddEditActivity().setShareOnFacebook(shareCheckBox.isChecked());
        showSummary();
    }

    @SuppressLint("DefaultLocale")
    public final void showSummary() {
        Loca loca = getAddEditActivity().getLoca();
        AppLog.debug("LocaSummaryFragment->", "showSummary loca: " + loca.toString());
        titleText.setText(loca.getTitle());
        descriptionText.setText(loca.getDescription());
        typeText.setText(loca.getType().getNameId());
        rangeText.setText(String.format("%d%s", loca.getRange(), getString(R.string.distance_unit_m)));
        ttlText.setText(getString(R.string.summary_ttl_value, loca.getTimeToLive()));
        ageText.setText(String.format("%d-%d%s", loca.getAgeMin(), loca.getAgeMax(), getString(R.string.age_unit)));
        // target_sex is the index into genders: 0 men, 1 women, 2 everyone.
        sexText.setText(getResources().getStringArray(R.array.genders)[loca.getTargetSex()]);
    }

    /**
     * Nothing to check here; the last "next" sends the loca.
     */
    @Override
    public boolean save() {
        return true;
    }

    public final AddEditLocaActivity getAddEditActivity() {
        return (AddEditLocaActivity) getActivity();
    }
}
