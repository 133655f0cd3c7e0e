package unnamed;

import com.google.android.gms.maps.model.LatLng;

/**
 * Keeps the device position for the main screen and drives its loading indicator.
 */
public interface MainPresenter {
    void attach(PositionView view);

    void detach();

    LatLng getPosition();

    void setPosition(LatLng position);

    void setLoading(boolean loading);
}
