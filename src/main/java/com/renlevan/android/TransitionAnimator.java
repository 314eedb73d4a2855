/*
 * Slides one child view over another in their shared parent and animates the title bars found for
 * each in the same AnimatorSet. transition queues the horizontal slide and fade, animateTitleBar
 * adds its own animations to that set, and only then are the duration and interpolator set and the
 * set started, so every part moves together.
 */
package com.renlevan.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.view.View;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;

import androidx.core.view.WindowInsetsCompat;

import au.org.lorlalor.birdata.R;

public class TransitionAnimator implements NavigationView.NavigationTransitionAnimator {
    @Override
    public void transition(View hiddenView, View visibleView, boolean backward, Runnable onCompletion) {
        // The parent's width is the slide distance; with a width of 1080 the covered view shifts
        // by 1080/4 = 270 pixels, using integer division.
        View container = (View)hiddenView.getParent();
        int width = container.getWidth();

        visibleView.setScaleX(1);
        visibleView.setScaleY(1);
        visibleView.setAlpha(1);

        AnimatorSet animator = new AnimatorSet();

        if (backward) {
            hiddenView.bringToFront();

            animator.play(ObjectAnimator.ofFloat(hiddenView, "translationX", 0, width))
                    .with(ObjectAnimator.ofFloat(visibleView, "translationX", -width/4, 0))
                    .with(ObjectAnimator.ofFloat(visibleView,"alpha", 0.5f, 1f));
        } else {
            visibleView.bringToFront();

            animator.play(ObjectAnimator.ofFloat(visibleView, "translationX", width, 0))
                    .with(ObjectAnimator.ofFloat(hiddenView, "translationX", 0, -width/4))
                    .with(ObjectAnimator.ofFloat(hiddenView, "alpha", 1f, 0.5f));
        }

        animateTitleBar(hiddenView, visibleView, animator);

        // bringToFront reorders the parent's children; invalidate and requestLayout make the
        // parent redraw and lay out in that new order.
        container.invalidate();
        container.requestLayout();

        animator.setInterpolator(new DecelerateInterpolator(3f));
        animator.setDuration(600);
        // onAnimationEnd also fires when the set is cancelled, so onCompletion runs either way.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                onCompletion.run();
            }
        });
        animator.start();
    }

    public static void animateTitleBar(View hiddenView, View visibleView, AnimatorSet animator) {
        View oldTitleBar = NavigationView.titleBarForView(hiddenView);
        View newTitleBar = NavigationView.titleBarForView(visibleView);

        Resources resources = hiddenView.getResources();
        WindowInsets insets = hiddenView.getRootWindowInsets();
        // This distance moves a title bar fully above its resting place: the status bar's top
        // inset plus the title bar height, both in pixels, e.g. 24 + 56 = 80.
        float titleBarYOffset = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top + resources.getDimension(R.dimen.title_bar_height);

        // With two bars the new one is stacked last and fades in over the old one; with only one,
        // the old bar slides up out of view or the new bar slides down into place; with none,
        // nothing is added.
        if (oldTitleBar != null && newTitleBar != null) {
            oldTitleBar.bringToFront();
            newTitleBar.bringToFront();
            animator.play(ObjectAnimator.ofFloat(newTitleBar, "alpha", 0f, 1f));
        } else if (oldTitleBar != null) {
            oldTitleBar.bringToFront();
            animator.play(ObjectAnimator.ofFloat(oldTitleBar, "translationY", 0f, -titleBarYOffset));
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Puts the old bar back at its resting offset once the whole set ends.
                    oldTitleBar.setTranslationY(0f);
                }
            });
        } else if (newTitleBar != null) {
            newTitleBar.bringToFront();
            animator.play(ObjectAnimator.ofFloat(newTitleBar, "translationY", -titleBarYOffset, 0f));
        }
    }
}
