/*
 * Lets the user pick a range of whole numbers from 0 to 100 with two thumbs on a horizontal track.
 * The thumbs are stored as fractions from 0 to 1. toScreenX and toNormalizedFromX map these
 * fractions to screen x and back, and toValue maps them to integers. The setters clamp each
 * fraction to 0..1 and keep min at or below max. A touch down picks which thumb to drag, and every
 * down, move and up then moves that thumb; the listener is called only when a rounded value
 * changes. onDraw paints the grey full track, the coloured selected segment and both thumbs.
 */
package pl.dravonix.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import pl.dravonix.android.R;

/**
 * A two-thumb slider over 0..100. Thumb positions are kept normalized (0..1); the listener gets
 * the selected values.
 */
public class RangeSeekBar extends View {
    private static final int MIN = 0;
    private static final int MAX = 100;

    public interface OnRangeSeekBarChangeListener {
        void onRangeSeekBarValuesChanged(RangeSeekBar bar, Integer minValue, Integer maxValue);
    }

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The radius in pixels, from 10 dp. It also sets the measured height and the inset of the
     * track at both ends.
     */
    private final float thumbRadius;
    private double normalizedMin = 0d;
    private double normalizedMax = 1d;
    private boolean draggingMin;
    private OnRangeSeekBarChangeListener listener;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 10f * density;
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(3f * density);
        activePaint.setColor(getResources().getColor(R.color.blue_text));
        activePaint.setStrokeWidth(3f * density);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public void setNormalizedMinValue(double value) {
        // Clamping against normalizedMax keeps min at or below max; for example, with max at 0.4,
        // asking for a min of 0.7 leaves min at 0.4.
        normalizedMin = Math.max(0d, Math.min(1d, Math.min(value, normalizedMax)));
        invalidate();
    }

    public void setNormalizedMaxValue(double value) {
        // Clamping against normalizedMin keeps max at or above min; for example, with min at 0.6,
        // asking for a max of 0.2 leaves max at 0.6.
        normalizedMax = Math.max(0d, Math.min(1d, Math.max(value, normalizedMin)));
        invalidate();
    }

    public void setSelectedMinValue(Integer value) {
        // The boxed argument is unboxed when it is passed to toNormalized, so a null value throws
        // NullPointerException.
        setNormalizedMinValue(toNormalized(value));
    }

    public void setSelectedMaxValue(Integer value) {
        setNormalizedMaxValue(toNormalized(value));
    }

    private double toNormalized(int value) {
        // For example, 25 gives 0.25. A value outside 0..100 gives a fraction outside 0..1, which
        // the setters then clamp.
        return (double) (value - MIN) / (MAX - MIN);
    }

    private int toValue(double normalized) {
        // Rounds to the nearest integer; for example, 0.376 gives 38.
        return (int) Math.round(MIN + normalized * (MAX - MIN));
    }

    private float toScreenX(double normalized) {
        float start = getPaddingLeft() + thumbRadius;
        // The track is inset by one thumb radius at each end, so a thumb at 0 or at 1 is drawn
        // fully inside the padding. For example, width 300 with no padding and radius 20 gives
        // start 20 and a usable width of 260.
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius;
        return (float) (start + normalized * width);
    }

    private double toNormalizedFromX(float x) {
        float start = getPaddingLeft() + thumbRadius;
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius;
        // A view narrower than two thumb radii, or one not yet laid out, has no usable track, so
        // every touch maps to 0 instead of dividing by zero or by a negative width.
        if (width <= 0) {
            return 0d;
        }
        // A touch beyond either end of the track pins the thumb at 0 or at 1.
        return Math.max(0d, Math.min(1d, (x - start) / width));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // With no width limit from the parent, the view asks for 20 thumb radii (200 dp). Under
        // EXACTLY or AT_MOST it takes the given size as it is.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = (int) (20 * thumbRadius);
        }
        // The view needs enough height for one thumb diameter plus the vertical padding, and
        // resolveSize then fits that to the parent's constraint.
        int height = (int) (2 * thumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        double touched = toNormalizedFromX(event.getX());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb follows the finger; when the thumbs meet, the one with room to
                // move wins.
                double toMin = Math.abs(touched - normalizedMin);
                double toMax = Math.abs(touched - normalizedMax);
                // On a tie the thumbs overlap. A touch to their left drags min and a touch to
                // their right drags max. When both thumbs sit at 1, min is picked, because max
                // cannot move further. For example, with both at 0.5, a touch at 0.3 drags min and
                // a touch at 0.7 drags max.
                draggingMin = toMin < toMax || (toMin == toMax && (touched < normalizedMin || normalizedMin >= 1d));
                if (getParent() != null) {
                    // Keeps a parent such as a scrolling container from taking over the gesture
                    // once a drag has started.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                moveThumb(touched);
                // Returning true on down is what makes the view receive the move and up events
                // that follow.
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                moveThumb(touched);
                return true;
            default:
                // Other actions, such as cancel, go to the default handling and leave the thumbs
                // where the last move put them.
                return super.onTouchEvent(event);
        }
    }

    private void moveThumb(double normalized) {
        // Rounded values are compared so that small finger movements within one integer fire
        // nothing; for example, min moving from 0.371 to 0.374 stays at 37, so no callback is
        // made.
        int oldMin = toValue(normalizedMin);
        int oldMax = toValue(normalizedMax);
        if (draggingMin) {
            setNormalizedMinValue(normalized);
        } else {
            setNormalizedMaxValue(normalized);
        }
        int newMin = toValue(normalizedMin);
        int newMax = toValue(normalizedMax);
        if (listener != null && (newMin != oldMin || newMax != oldMax)) {
            listener.onRangeSeekBarValuesChanged(this, newMin, newMax);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float minX = toScreenX(normalizedMin);
        float maxX = toScreenX(normalizedMax);
        // The full grey track is drawn first, then the selected segment over it, then both thumbs
        // on top.
        canvas.drawLine(toScreenX(0d), centerY, toScreenX(1d), centerY, linePaint);
        canvas.drawLine(minX, centerY, maxX, centerY, activePaint);
        canvas.drawCircle(minX, centerY, thumbRadius, activePaint);
        canvas.drawCircle(maxX, centerY, thumbRadius, activePaint);
    }
}
