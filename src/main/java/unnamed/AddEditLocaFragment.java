/*
 * Lets the user edit a Loca's target sex, map range, age span and time to live. onCreate takes the
 * Loca from the host AddEditLocaActivity, or makes a new one. onCreateView inflates the layout,
 * wires the controls in initViews, then loadFields copies either the Loca's values or defaults
 * into them. The listeners snap both seek bars to steps of 10 and keep the chosen indices and ages
 * in fields, and save later copies those fields into the Loca. Releasing the range bar also makes
 * the activity update its map.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import pl.dravonix.android.R;
import pl.dravonix.android.model.Loca;
import pl.dravonix.android.ui.addEditLoca.AddEditLocaActivity;
import pl.dravonix.android.view.RangeSeekBar;

public class AddEditLocaFragment extends SaveableFragment {
    /**
     * When a flag is set, the next onProgressChanged of its bar is ignored and the flag is
     * cleared; the touch callbacks also clear it.
     */
    public boolean suppressRangeEvents = false;
    public boolean suppressTimeEvents = false;
    /**
     * Spinner position 0 to 2 that save stores as the target sex; it starts at 2, which also
     * selects that entry.
     */
    public int sexIndex = 2;
    /**
     * Value from LocaIcons.TIMES_TO_LIVE that save writes as the time to live. Field initializers
     * run in order, so sexIndex is already 2 here, the same index the time bar's starting progress
     * of 20 gives (20 / 10).
     */
    public int timeCode = LocaIcons.TIMES_TO_LIVE[sexIndex];
    /**
     * Index into LocaIcons.RANGES from 0 to 3, equal to the snapped range bar progress divided by
     * 10.
     */
    public int rangeIndex = 2;
    /**
     * Default age bounds for the slider and label; selectedMin and selectedMax hold the user's
     * choice and are what save writes.
     */
    public int minValue = 0;
    public int maxValue = 100;
    public int selectedMin = minValue;
    public int selectedMax = maxValue;
    public Loca loca;
    public TextView rangeText;
    public SwitchCompat enabledSwitch;
    public RangeSeekBar ageRangeBar;
    public SeekBar timeSeekBar;
    public SeekBar rangeSeekBar;
    public Spinner sexSpinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_addeditloca2, container, false);
        // initViews must run before loadFields, because loadFields writes into the views that
        // initViews looks up.
        initViews(view);
        loadFields();
        return view;
    }

    @SuppressLint("DefaultLocale")
    public final void initViews(View rootView) {
        rangeText = rootView.findViewById(R.id.rangeText);
        // The label starts as the default span, "0-100" followed by the age unit string.
        rangeText.setText(String.format("%d-%d%s", minValue, maxValue, getString(R.string.age_unit)));
        RelativeLayout layoutSwitch = rootView.findViewById(R.id.layout_always_visible_switch);
        enabledSwitch = rootView.findViewById(R.id.switch_layout_always_visible);
        enabledSwitch.setChecked(false);
        // The switch is hidden and unchecked here, yet save still reads it.
        layoutSwitch.setVisibility(View.GONE);
        sexSpinner = rootView.findViewById(R.id.sex_spinner);
        rangeSeekBar = rootView.findViewById(R.id.rangeSeekBar);
        timeSeekBar = rootView.findViewById(R.id.timeSeekBar);
        rangeSeekBar.setProgress(0);
        // A maximum of 30 allows four snapped steps, 0, 10, 20 and 30, which map to rangeIndex 0
        // to 3.
        rangeSeekBar.setMax(30);
        rangeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public int progressValue = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!AddEditLocaFragment.this.suppressRangeEvents) {
                    // Snaps the raw progress: below 5 gives 0, 5 to 14 gives 10, 15 to 24 gives
                    // 20, and 25 and up gives 30, so 17 becomes 20. Only the listener's own
                    // progressValue changes; the thumb keeps its raw position until release.
                    if (progress < 5) {
                        this.progressValue = 0;
                    } else {
                        this.progressValue = progress < 15 ? 10 : progress < 25 ? 20 : 30;
                    }
                } else {
                    AddEditLocaFragment.this.suppressRangeEvents = false;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                AppLog.debug("AddEditLoca2Fragment->", "onStartTrackingTouch progressValue=" + this.progressValue + " dzielenie = " + (this.progressValue / 10));
                AddEditLocaFragment.this.suppressRangeEvents = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                AppLog.debug("AddEditLoca2Fragment->", "onStopTrackingTouch progressValue=" + this.progressValue + " dzielenie = " + (this.progressValue / 10));
                int i = this.progressValue;
                // Values from onProgressChanged are already multiples of 10, so this second snap
                // leaves them unchanged.
                this.progressValue = i < 5 ? 0 : i < 15 ? 10 : i < 25 ? 20 : 30;
                // For example, a step of 20 gives 20 / 10 = 2, and save later stores
                // LocaIcons.RANGES[2].
                rangeIndex = this.progressValue / 10;
                AppLog.debug("AddEditLoca2Fragment->", "onProgressChanged 3 progressValue=" + this.progressValue + " dzielenie = " + rangeIndex);
                // Moves the thumb onto the snapped step.
                rangeSeekBar.setProgress(this.progressValue);
                AddEditLocaFragment.this.suppressRangeEvents = false;
                // The index is passed to the activity before showMeOnMap is called.
                getAddEditActivity().setZoomLevel(rangeIndex);
                getAddEditActivity().showMeOnMap();
            }
        });
        // A maximum of 20 allows three steps, 0, 10 and 20, which map to TIMES_TO_LIVE indices 0
        // to 2; the bar starts on the last one.
        timeSeekBar.setMax(20);
        timeSeekBar.setProgress(20);
        timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public int progressValue = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!AddEditLocaFragment.this.suppressTimeEvents) {
                    if (progress < 5) {
                        this.progressValue = 0;
                    } else {
                        // Below 5 gives 0, 5 to 14 gives 10, and 15 and up gives 20, so 12 becomes
                        // 10.
                        this.progressValue = progress < 15 ? 10 : 20;
                    }
                } else {
                    AddEditLocaFragment.this.suppressTimeEvents = false;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                AppLog.debug("AddEditLoca2Fragment->", "onStartTrackingTouch progressValue=" + this.progressValue + " dzielenie = " + (this.progressValue / 10));
                AddEditLocaFragment.this.suppressTimeEvents = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                AppLog.debug("AddEditLoca2Fragment->", "onStopTrackingTouch progressValue=" + this.progressValue + " dzielenie = " + (this.progressValue / 10));
                int i = this.progressValue;
                this.progressValue = i < 5 ? 0 : i < 15 ? 10 : 20;
                AppLog.debug("AddEditLoca2Fragment->", "onProgressChanged 3 progressValue=" + this.progressValue + " dzielenie = " + (this.progressValue / 10));
                timeSeekBar.setProgress(this.progressValue);
                AddEditLocaFragment.this.suppressTimeEvents = false;
                // For example, step 10 / 10 = 1 selects TIMES_TO_LIVE[1]. Unlike the range bar,
                // releasing this bar makes no call to the activity.
                timeCode = LocaIcons.TIMES_TO_LIVE[this.progressValue / 10];
            }
        });
        // The adapter is backed by the genders string array; its getView override only calls
        // super.
        ArrayAdapter<String> sexAdapter = new ArrayAdapter<String>(getActivity(), R.layout.support_simple_spinner_dropdown_item, getResources().getStringArray(R.array.genders)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }
        };
        sexAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        Drawable spinnerBackground = sexSpinner.getBackground();
        // Tints the spinner's current background drawable.
        spinnerBackground.setColorFilter(getResources().getColor(R.color.spinnerColor), PorterDuff.Mode.SRC_ATOP);
        sexSpinner.setAdapter(sexAdapter);
        sexSpinner.setSelection(sexIndex);
        sexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                AppLog.debug("AddEditLoca2Fragment->", "onItemClick Sex position = " + pos);
                // Only positions 0 to 2 are mapped; any other position leaves sexIndex unchanged.
                if (pos == 0) {
                    sexIndex = 0;
                } else if (pos == 1) {
                    sexIndex = 1;
                } else if (pos == 2) {
                    sexIndex = 2;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // A fresh drawable from the background's constant state gets its own tint and then becomes
        // the background. setBackground needs Jelly Bean, so older versions use
        // setBackgroundDrawable.
        spinnerBackground = sexSpinner.getBackground().getConstantState().newDrawable();
        spinnerBackground.setColorFilter(getResources().getColor(R.color.spinnerColor), PorterDuff.Mode.SRC_ATOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            sexSpinner.setBackground(spinnerBackground);
        } else {
            sexSpinner.setBackgroundDrawable(spinnerBackground);
        }
        this.ageRangeBar = rootView.findViewById(R.id.rangeSlider);
        // The slider spans 0 to 100, and its selection starts on the full default span.
        this.ageRangeBar.setNormalizedMaxValue(100.0d);
        this.ageRangeBar.setNormalizedMinValue(0.0d);
        this.ageRangeBar.setSelectedMinValue(Integer.valueOf(minValue));
        this.ageRangeBar.setSelectedMaxValue(Integer.valueOf(maxValue));
        // The lambda parameters shadow the minValue and maxValue fields, so new values go only
        // into selectedMin and selectedMax and the defaults stay as they are. Any exception while
        // updating the label is logged and not thrown out of the listener.
        this.ageRangeBar.setOnRangeSeekBarChangeListener((bar, minValue, maxValue) -> {
            AppLog.debug("AddEditLoca2Fragment->", "User selected new range values: MIN=" + String.valueOf(minValue) + ", MAX=" + String.valueOf(maxValue));
            this.selectedMin = minValue;
            this.selectedMax = maxValue;
            try {
                this.rangeText.setText(String.format("%d-%d%s", this.selectedMin, this.selectedMax, this.getString(R.string.age_unit)));
            } catch (Exception e) {
                AppLog.error("AddEditLoca2Fragment->", "onRangeSeekBarValuesChanged exception: " + e.toString());
            }
        });
    }

    @Override
    public boolean save() {
        // Copies the cached fields into the Loca without reading the views, so it stores only what
        // the listeners or loadFields recorded. It always returns true.
        this.loca.setTargetSex(this.sexIndex);
        this.loca.setRange(LocaIcons.RANGES[this.rangeIndex]);
        this.loca.setAgeMin(this.selectedMin);
        this.loca.setAgeMax(this.selectedMax);
        this.loca.setTimeToLive(this.timeCode);
        getAddEditActivity().setShareOnFacebook(this.enabledSwitch.isChecked());
        return true;
    }

    /**
     * The cast throws ClassCastException if the fragment is hosted by any other activity.
     */
    public final AddEditLocaActivity getAddEditActivity() {
        return (AddEditLocaActivity) getActivity();
    }

    /**
     * Pushes the current field values into the controls. Range progress is the index times 10, so
     * 2 gives 20, and time progress comes from AppUtils for the current timeCode. selectedMin and
     * selectedMax are left untouched.
     */
    public final void applyDefaults() {
        this.sexSpinner.setSelection(this.sexIndex);
        this.rangeSeekBar.setProgress(this.rangeIndex * 10);
        this.timeSeekBar.setProgress(AppUtils.getProgressForTimeToLive(this.timeCode));
        this.ageRangeBar.setSelectedMinValue(Integer.valueOf(this.minValue));
        this.ageRangeBar.setSelectedMaxValue(Integer.valueOf(this.maxValue));
    }

    @SuppressLint("DefaultLocale")
    public final void loadFields() {
        // A Loca whose id is 1 or less, such as the new Loca made in onCreate, is shown with the
        // defaults.
        if (this.loca == null || this.loca.getId() <= 1) {
            applyDefaults();
            return;
        }

        AppLog.debug("AddEditLoca2Fragment->", "setFields got loca");
        sexSpinner.setSelection(loca.getTargetSex());
        // Searches RANGES linearly for the Loca's range; if nothing matches, rangeIndex keeps its
        // previous value, which is 2 at first.
        for (int i = 0; i < LocaIcons.RANGES.length; i++) {
            if (LocaIcons.RANGES[i] == loca.getRange()) {
                rangeIndex = i;
                break;
            }
        }
        rangeSeekBar.setProgress(rangeIndex * 10);
        AppLog.debug("AddEditLoca2Fragment->", "setFields got loca range: " + (rangeIndex * 10));
        timeSeekBar.setProgress(AppUtils.getProgressForTimeToLive(loca.getTimeToLive()));
        // timeCode is taken from the Loca directly, so save writes it back unchanged unless the
        // user moves the time bar.
        timeCode = loca.getTimeToLive();
        AppLog.debug("AddEditLoca2Fragment->", "setFields got loca time: " + AppUtils.getProgressForTimeToLive(loca.getTimeToLive()));
        ageRangeBar.setSelectedMinValue(loca.getAgeMin());
        ageRangeBar.setSelectedMaxValue(loca.getAgeMax());
        // The ages are mirrored into selectedMin and selectedMax so that save keeps them if the
        // slider is never touched.
        selectedMin = loca.getAgeMin();
        selectedMax = loca.getAgeMax();
        rangeText.setText(String.format("%d-%d%s", loca.getAgeMin(), loca.getAgeMax(), getString(R.string.age_unit)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so loca is already set when loadFields reads it.
        this.loca = getAddEditActivity().getLoca();
        if (this.loca == null) {
            this.loca = new Loca();
        }
    }
}
