/*
 * A ViewPager whose pages change only from code: both touch hooks return false, so drags are
 * neither taken from child views nor used to scroll the pager, while the inherited setCurrentItem
 * still switches pages.
 */
package pl.dravonix.android.stepper.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class StepperView extends ViewPager {
    public StepperView(Context context) {
        super(context);
    }

    public StepperView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Measurement is left entirely to ViewPager; the override changes nothing.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never allow swiping to switch between pages
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Never allow swiping to switch between pages
        return false;
    }

}
