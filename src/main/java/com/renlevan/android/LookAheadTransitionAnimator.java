/*
 * Slides the outgoing and incoming views across the parent's width in one 600 ms set, tilting each
 * around the Y axis by the gap between two eased copies of its position. transition picks the
 * directions and which view is on top from the backward flag. It builds one value animator per
 * view through animateCamera, plays them together and runs onCompletion when the set ends. Each
 * per-view animator rewrites pivot, rotation, translation and camera distance on every frame.
 */
package com.renlevan.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Transition animator that slides the two views horizontally while rotating them around the
 * Y axis. The rotation angle follows the difference between an eased-out position and a
 * quadratically eased-in position, so the views tilt as they move and settle flat at rest.
 */
public class LookAheadTransitionAnimator implements NavigationView.NavigationTransitionAnimator {

    @Override
    public void transition(View fromView, View toView, boolean backward, Runnable onCompletion) {
        // fromView must already have a parent; that parent's width is the slide distance for both
        // views.
        View container = (View) fromView.getParent();
        int containerWidth = container.getWidth();
        toView.setScaleX(1);
        toView.setScaleY(1);
        toView.setAlpha(1);
        AnimatorSet set = new AnimatorSet();

        // For a 1000 px parent this is 16000, which keeps the tilt small: a 500 px gap gives
        // atan2(500, 16000), about 1.8 degrees.
        float focalDistance = 16 * containerWidth;
        // Going back, the leaving view is raised and slides right to +width while the earlier view
        // enters from -width. Going forward mirrors this, with the incoming view on top.
        if (backward) {
            fromView.bringToFront();
            set.playTogether(
                    animateCamera(fromView, 0, containerWidth, focalDistance),
                    animateCamera(toView, -containerWidth, 0, focalDistance)
            );
        } else {
            toView.bringToFront();
            set.playTogether(
                    animateCamera(fromView, 0, -containerWidth, focalDistance),
                    animateCamera(toView, containerWidth, 0, focalDistance)
            );
        }
        // After bringToFront, these make the new child order take effect on platform versions
        // before KitKat.
        container.invalidate();
        container.requestLayout();
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.setDuration(600);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Also runs when the set is cancelled, since a cancelled set still ends, so the
                // caller's finishing step is not skipped.
                onCompletion.run();
            }
        });

        set.start();
    }

    Animator animateCamera(View view, float start, float end, float cameraDistance) {
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                float easedIn = fraction * fraction; // Quadratic easing

                // Quadratic ease-out of the raw fraction
                float easedOut = 1 - (1 - fraction) * (1 - fraction);
                float x1 = start * (1 - easedOut) + end * easedOut;

                float x2 = (1 - easedIn) * start + easedIn * end;

                // d is zero at fraction 0 and 1, so each view starts and ends flat. For example,
                // at fraction 0.5 moving from 0 to -1000, x1 = -750 and x2 = -250, giving d =
                // -500.
                float d = x1 - x2;
                float alpha = (float)(Math.atan2(d, cameraDistance) * 180 / Math.PI);

                // A local pivot of -x1, shifted by a translation of x1, stays at the view's
                // untranslated left edge while it moves.
                view.setPivotX(-x1);
                view.setRotationY(alpha);
                view.setTranslationX(x1);
                view.setCameraDistance(cameraDistance);
            }
        });
        return  animator;
    }

    Animator animateCamera(View view, float x1, float x2, float x3, float x4, float cameraDistance) {
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float percent = animation.getAnimatedFraction();
                // x1 -> x3 is the position, x2 -> x4 the target the view looks at
                float p1 = x1 * (1-percent) + x3 * percent;
                // This uses two separate linear paths: the view is placed at p2 and tilted by the
                // gap between p2 and p1.
                float p2 = x2 * (1-percent) + x4 * percent;
                float alpha = (float)(Math.atan2(p2 - p1, cameraDistance) * 180 / Math.PI);

                view.setPivotX(-p2);
                view.setRotationY(alpha);
                view.setTranslationX(p2);
                view.setCameraDistance(cameraDistance);
            }
        });
        return  animator;
    }
}
