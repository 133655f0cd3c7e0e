/*
 * Draws one 270-degree arc, centred in the padded area, and spins it by redrawing frame after
 * frame while loading is on. startLoading sets the flag, makes the view visible and asks for a
 * first draw. Each onDraw then turns the arc and posts the next animation frame, so the loop keeps
 * itself going. stopLoading clears the flag and hides the view, so a later draw posts no further
 * frame.
 */
package pl.dravonix.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import pl.dravonix.android.R;

/**
 * A loading indicator: a rotating arc. The callers show and hide the loader container around it.
 */
public class LoadingView extends View {
    private static final float STROKE_DP = 4f;
    private static final float DEGREES_PER_FRAME = 6f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float angle = 0f;
    private boolean loading = false;

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The stroke width is set in dp and scaled by screen density; for example, 4 dp at density
        // 2.0 gives 8 px.
        paint.setStrokeWidth(STROKE_DP * getResources().getDisplayMetrics().density);
        paint.setColor(getResources().getColor(R.color.blue_text));
    }

    public void startLoading() {
        loading = true;
        setVisibility(VISIBLE);
        invalidate();
    }

    public void stopLoading() {
        loading = false;
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path, so half its width is inset on every side to keep the
        // arc from being clipped at the edges.
        float inset = paint.getStrokeWidth() / 2f;
        // size is the shorter padded side, so the arc stays circular and is centred on the longer
        // side; for example, a 200x100 view with no padding gives size 100, left 50 and top 0.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        bounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
        canvas.drawArc(bounds, angle, 270f, false, paint);
        if (loading) {
            // Next frame: turn the arc a little further.
            angle = (angle + DEGREES_PER_FRAME) % 360f;
            // This schedules the next onDraw for the next display frame; at 6 degrees per frame a
            // full turn takes 60 frames, and the modulo keeps angle within 0 to 360.
            postInvalidateOnAnimation();
        }
    }
}
