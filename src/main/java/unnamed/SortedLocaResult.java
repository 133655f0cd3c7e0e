package unnamed;

import java.util.List;

import pl.dravonix.android.model.Loca;

/**
 * The list sorted by AppUtils.sortLocas with the start index of its active and expired sections
 * (-1 when a section is empty).
 */
public class SortedLocaResult {
    public List<Loca> locas;
    public int activeStart;
    public int expiredStart;

    public SortedLocaResult(List<Loca> locas, int activeStart, int expiredStart) {
        this.locas = locas;
        this.activeStart = activeStart;
        this.expiredStart = expiredStart;
    }
}
