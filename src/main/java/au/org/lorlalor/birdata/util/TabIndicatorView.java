/*
 * Draws one white bar spanning a horizontal range across the view's full height. Moving the range
 * either jumps straight to it or runs a 200 ms decelerating animation. That animation feeds
 * interpolated positions back through the non-animated path, which stores them and redraws.
 */
package au.org.lorlalor.birdata.util;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class TabIndicatorView extends View {
    int left;
    int right;

    ValueAnimator animator;

    public TabIndicatorView(Context context) {
        super(context);
        init();
    }

    public TabIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    void init() {
    }

    public void setIndicatorPosition(int left, int right) {
        // Animates only once both edges are non-zero, so the first placement from the initial 0,0
        // jumps into place.
        setIndicatorPosition(left, right, this.left != 0 && this.right != 0);
    }

    public void setIndicatorPosition(final int left, final int right, boolean animated) {
        if(animated) {
            if(animator != null && animator.isRunning()) {
                // Cancelling first means the new animation starts from the bar's current, partly
                // moved position captured below.
                animator.cancel();
            }

            animator = ValueAnimator.ofFloat(0, 1);
            animator.setDuration(200);
            animator.setInterpolator(new DecelerateInterpolator());

            final int oldLeft = this.left;
            final int oldRight = this.right;

            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float f = animator.getAnimatedFraction();
                    // Linear blend of old and target edges; moving from 100..200 towards 300..400,
                    // a fraction of 0.5 gives 200..300.
                    float newLeft = oldLeft * (1-f) + left * f;
                    float newRight = oldRight * (1-f) + right * f;
                    setIndicatorPosition((int) newLeft, (int) newRight, false);
                }
            });
            animator.start();
        } else {
            this.left = left;
            this.right = right;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.WHITE);
        canvas.drawRect(left, 0, right, getHeight(), p);
    }
}
