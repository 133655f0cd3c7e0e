/*
 * Sorts locas by ascending distance with Float.compare, which also gives NaN a fixed place after
 * every other value.
 */
package unnamed;

import java.util.Comparator;

import pl.dravonix.android.model.Loca;

/**
 * Orders locas by distance, nearest first.
 */
public class DistanceComparator implements Comparator<Loca> {
    @Override
    public int compare(Loca first, Loca second) {
        return Float.compare(first.getDistance(), second.getDistance());
    }
}
