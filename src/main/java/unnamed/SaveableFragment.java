package unnamed;

import androidx.fragment.app.Fragment;

/**
 * A wizard step. save() copies the step's input into the loca and returns false to stay on the
 * step.
 */
public abstract class SaveableFragment extends Fragment {
    public abstract boolean save();
}
