/*
 * Draws a grey 270-degree arc whose start angle is driven by a ValueAnimator, so it turns once per
 * second. The attach, detach and visibility callbacks all go through updateAnimation, which builds
 * the animator when the view is attached and shown and cancels and drops it otherwise. Each
 * animation frame stores the angle in rotation and invalidates, and onDraw reads that angle.
 */
package au.org.lorlalor.birdata.util;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import au.org.lorlalor.birdata.R;

/**
 * An indeterminate spinner: an arc that turns for as long as the view is on screen.
 */
public class LoadingView extends View {
    /**
     * Length of the drawn arc in degrees; the other 90 degrees form the turning gap.
     */
    private static final float SWEEP_ANGLE = 270;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private ValueAnimator animator;
    /**
     * Start angle in degrees for the next onDraw, written by the animator on each frame and
     * running from 0 up to 360.
     */
    private float rotation;
    private int defaultSize;

    public LoadingView(Context context) {
        super(context);
        init();
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(dp(3));
        paint.setColor(ContextCompat.getColor(getContext(), R.color.grey));
        defaultSize = Math.round(dp(40));
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize asks for the 40dp circle plus padding, takes the parent's size under an
        // exact spec and caps the request under an at-most spec; at density 2 with 10px padding
        // each side the request is 100px.
        int width = resolveSize(defaultSize + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(defaultSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        updateAnimation();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateAnimation();
    }

    /**
     * Runs the animation only while the view is attached and shown, so a hidden spinner costs
     * nothing.
     */
    private void updateAnimation() {
        boolean shouldRun = isAttachedToWindow() && isShown();
        if (shouldRun) {
            // The null check keeps a second callback, such as a visibility change while already
            // running, from starting another animator.
            if (animator == null) {
                animator = ValueAnimator.ofFloat(0, 360);
                animator.setDuration(1000);
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.setInterpolator(new LinearInterpolator());
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        rotation = (Float) animation.getAnimatedValue();
                        invalidate();
                    }
                });
                animator.start();
            }
        } else if (animator != null) {
            // Dropping the animator stops the frame callbacks that would keep invalidating a
            // detached or hidden view; the next shown state builds a fresh one.
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the stroke lies outside the path, so the oval is inset by half the stroke width to
        // keep the whole stroke inside; a 3dp stroke at density 2 gives a 3px inset.
        float inset = paint.getStrokeWidth() / 2;
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height);
        // The circle is the largest square that fits, centred in the content area.
        float cx = left + width / 2;
        float cy = top + height / 2;
        oval.set(cx - size / 2 + inset, cy - size / 2 + inset, cx + size / 2 - inset, cy + size / 2 - inset);
        // useCenter false draws only the arc line, not a pie wedge.
        canvas.drawArc(oval, rotation, SWEEP_ANGLE, false, paint);
    }
}
