package unnamed;

import pl.dravonix.android.R;

/**
 * Loca lifetimes, ranges and type icons shared by the add/edit screen, the lists and the service.
 */
public class LocaIcons {
    /**
     * Time to live in hours, picked by the time SeekBar (index 0..2).
     */
    public static final int[] TIMES_TO_LIVE = {1, 24, 72};

    /**
     * Range in metres, picked by the range SeekBar (index 0..3); the same levels as the near list.
     */
    public static final int[] RANGES = {100, 1000, 5000, 10000};

    /**
     * Map circle radius in metres for each range index.
     */
    public static final double[] circleRadius = {100.0, 1000.0, 5000.0, 10000.0};

    /**
     * Range in metres of the background search.
     */
    public static final int RANGE = 10000;

    /**
     * Type icons indexed by LocaType value 0..4.
     */
    public static final int[] TYPE_ICONS = {
            R.drawable.ic_loca_black,
            R.drawable.ic_privacy_black,
            R.drawable.ic_car_black,
            R.drawable.ic_home_black,
            R.drawable.ic_dots_black
    };
}
