/*
 * Runs a wizard as ViewPager pages, one per step class, with each fragment created by the
 * FragmentFactory from the class name. The adapter's instantiateItem records every page fragment
 * in the fragments array, so next() can call save() on the step on screen. currentPosition is the
 * controller's own record of the step and moves only through next and previous, which then set the
 * pager's page.
 */
package unnamed;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

/**
 * Drives the wizard pager: one page per step class, each made through its public no-arg
 * constructor. next() saves the current step first and stays when save() returns false.
 */
public class StepperController {
    /**
     * Step index kept by this controller; only next and previous change it.
     */
    public int currentPosition = 0;
    public final ViewPager pager;
    public final List<Class> steps;
    public final Fragment[] fragments;

    public StepperController(ViewPager pager, List<Class> steps, final FragmentManager fragmentManager) {
        this.pager = pager;
        this.steps = steps;
        // Each slot is null until the pager instantiates that page.
        this.fragments = new Fragment[steps.size()];
        pager.setAdapter(new FragmentPagerAdapter(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return fragmentManager.getFragmentFactory().instantiate(
                        StepperController.this.pager.getContext().getClassLoader(),
                        StepperController.this.steps.get(position).getName());
            }

            @Override
            public int getCount() {
                return StepperController.this.steps.size();
            }

            // Also returns the fragments the manager restored after recreation.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                fragments[position] = fragment;
                return fragment;
            }
        });
    }

    public boolean hasNext() {
        // With three steps this returns true at 0 and 1 and false at 2.
        return currentPosition < steps.size() - 1;
    }

    public void next() {
        Fragment current = fragments[currentPosition];
        // A null slot or a step that is not a SaveableFragment moves on without saving.
        if (current instanceof SaveableFragment && !((SaveableFragment) current).save()) {
            return;
        }
        // On the last step a successful save keeps the pager where it is.
        if (hasNext()) {
            currentPosition++;
            pager.setCurrentItem(currentPosition);
        }
    }

    public void previous() {
        if (currentPosition > 0) {
            currentPosition--;
            pager.setCurrentItem(currentPosition);
        }
    }
}
