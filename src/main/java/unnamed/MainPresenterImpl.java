/*
 * Holds the latest device position and an optional attached view. setLoading reaches the view only
 * while one is attached, so calls made after detach are dropped. The position is kept across
 * attach and detach.
 */
package unnamed;

import com.google.android.gms.maps.model.LatLng;

/**
 * Starts at the unset position (90, -160) that AppUtils.isUnsetLocation recognises, until the
 * first fix arrives.
 */
public class MainPresenterImpl implements MainPresenter {
    public PositionView view;
    public LatLng position = new LatLng(90.0, -160.0);

    @Override
    public void attach(PositionView view) {
        this.view = view;
    }

    @Override
    public void detach() {
        this.view = null;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public void setPosition(LatLng position) {
        this.position = position;
    }

    @Override
    public void setLoading(boolean loading) {
        if (view != null) {
            view.setLoadingVisible(loading);
        }
    }
}
