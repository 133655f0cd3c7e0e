/*
 * A generic callback that receives attach and detach of a typed View subclass.
 */
package unnamed;

import android.view.View;

public interface ViewLifecycleCallback<T extends View> {
    public void onAttachView(T view);
    public void onDetachView(T view);
}
