/*
 * A ViewCallback that is told when a view is attached and detached.
 */
package unnamed;

import android.view.View;

public interface ViewAttachListener extends ViewCallback {
    void onViewAttached(View view);

    void onViewDetached(View view);
}
