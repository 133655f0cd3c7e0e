package unnamed;

import com.google.android.gms.maps.model.LatLng;

/**
 * Gives the last known position of the device.
 */
public interface LocationProvider {
    LatLng getPosition();
}
