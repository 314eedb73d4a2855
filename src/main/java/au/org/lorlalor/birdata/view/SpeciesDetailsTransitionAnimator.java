/*
 * Animates between the species list and species details screens by moving and scaling the details
 * image, so it seems to grow out of, or shrink back into, the selected list entry's image.
 * canAnimateTransition decides whether this animator applies at all. transition then measures both
 * images' absolute frames, builds one sequential AnimatorSet with the title bar animation added,
 * and runs the completion callback when the set ends. Going forward it waits for a layout pass
 * before measuring, so the details image has an up-to-date position; going back it measures at
 * once.
 */
package au.org.lorlalor.birdata.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import au.org.lorlalor.birdata.util.ViewUtil;

import com.renlevan.android.NavigationView;
import com.renlevan.android.TransitionAnimator;

public class SpeciesDetailsTransitionAnimator implements NavigationView.NavigationTransitionAnimator {
    /**
     * Only a list-to-details pair qualifies, in either direction. The list must still hold a
     * selected image view, because that view's frame is the other end of the image's movement.
     */
    public static boolean canAnimateTransition(View fromView, View toView, boolean backwards) {
        if (backwards) {
            // We're transitioning back to species list from species details.
            return  toView instanceof SpeciesListView
                    && fromView instanceof SpeciesDetailsView
                    && ((SpeciesListView)toView).selectedImageView != null;
        }

        // We're transitioning from species list to species details.
        return  fromView instanceof SpeciesListView
                && toView instanceof SpeciesDetailsView
                && ((SpeciesListView)fromView).selectedImageView != null;
    }

    @Override
    public void transition(final View fromView, final View toView, boolean backwards, final Runnable onCompletion) {
        final View superview = (View)fromView.getParent();

        // These casts rely on canAnimateTransition having returned true for the same views and
        // direction.
        final SpeciesListView listView = (SpeciesListView)(backwards ? toView : fromView);
        final SpeciesDetailsView detailsView = (SpeciesDetailsView)(backwards ? fromView : toView);

        final View listImageView = listView.selectedImageView;
        final View detailsImageView = detailsView.imageView();

        final AnimatorSet animation = new AnimatorSet();
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(200);
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // After completion, the details image and label are put back to their resting
                // transform and opacity, so the view is left untransformed whichever direction
                // ran.
                onCompletion.run();

                detailsImageView.setTranslationX(0);
                detailsImageView.setTranslationY(0);
                detailsImageView.setScaleX(1);
                detailsImageView.setScaleY(1);
                detailsView.speciesLabel().setAlpha(1);
            }
        });

        if (backwards) {
            // The details screen is brought above the list, so its image can shrink back over the
            // list entry before the screen fades out.
            fromView.bringToFront();

            Rect fromRect = ViewUtil.absoluteFrame(listImageView);
            Rect toRect = ViewUtil.absoluteFrame(detailsImageView);
            // The label fades out first. Then the image travels from its own frame back to the
            // list entry's frame (reverse, so it starts at rest). Last, the whole details view
            // fades away to reveal the list.
            animation.playSequentially(
                ObjectAnimator.ofFloat(detailsView.speciesLabel(), "alpha", 1, 0),
                animateViewFromRectToRect(detailsView.imageView(), fromRect, toRect, false, true),
                ObjectAnimator.ofFloat(fromView, "alpha", 1, 0)
            );

            TransitionAnimator.animateTitleBar(fromView, toView, animation);

            animation.start();
        } else {
            // Force a layout pass so that the positions of the list entry's image and the
            // details image are up to date before animating between them.

            superview.invalidate();
            superview.requestLayout();

            // We need to wait for the next layout pass to complete to learn much good stuff (in
            // particular, the coordinates of the destination container and its content).
            ViewUtil.afterNextLayout(superview, new Runnable() {
                @Override
                public void run() {
                    Rect fromRect = ViewUtil.absoluteFrame(listImageView);
                    Rect toRect = ViewUtil.absoluteFrame(detailsImageView);

                    // The details view starts transparent and on top with its label hidden. The
                    // sequence then fades it in, flies the image from the list entry into place,
                    // and fades the label in.
                    toView.setAlpha(0);
                    toView.bringToFront();
                    detailsView.speciesLabel().setAlpha(0);
                    // applyStartState is true so the image already sits over the list entry while
                    // the details view fades in; without it the image would appear in its final
                    // place and then jump.
                    animation.playSequentially(
                            ObjectAnimator.ofFloat(toView, "alpha", 0, 1),
                            animateViewFromRectToRect(detailsView.imageView(), fromRect, toRect, true, false),
                            ObjectAnimator.ofFloat(detailsView.speciesLabel(), "alpha", 0, 1)
                    );

                    TransitionAnimator.animateTitleBar(fromView, toView, animation);
                    animation.start();
                }
            });
        }
    }

    /**
     * Gives each animator the same duration and a start delay one interval later than the one
     * before, then runs them together. For three animators with interval 50 and duration 200, the
     * delays are 0, 50 and 100, and the set's duration is 200 + 50 × 2 = 300.
     */
    void playStaggered(AnimatorSet animation, long interval, long duration, Animator... animators) {
        long offset = 0;
        for (Animator animator : animators) {
            animator.setStartDelay(offset);
            animator.setDuration(duration);
            offset += interval;
        }

        animation.setDuration(duration + interval * (animators.length - 1));
        animation.playTogether(animators);
    }

    /**
     * The view is laid out at toRect. The returned animator offsets it by the difference between
     * the two centres and scales it by the ratio of the sizes, so at t = 0 it covers fromRect and
     * at t = 1 it is at rest. For example, fromRect 100 wide centred at x 50 and toRect 300 wide
     * centred at x 200 give dx 150 and sx 3, so the view starts shifted by -150 at scale 1/3.
     * Scaling about the view's pivot, which defaults to its centre, keeps the centres lined up.
     */
    Animator animateViewFromRectToRect(final View v, Rect fromRect, Rect toRect, boolean applyStartState, final boolean reverse) {
        final int dx = toRect.centerX() - fromRect.centerX();
        final int dy = toRect.centerY() - fromRect.centerY();
        final float sx = toRect.width() / (float)fromRect.width();
        final float sy = toRect.height() / (float)fromRect.height();

        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = animation.getAnimatedFraction();

                // With reverse, t runs from 1 down to 0, so the view leaves its resting state and
                // ends over fromRect.
                if (reverse) {
                    t = 1.0f - t;
                }

                v.setTranslationX(-dx * (1.0f - t));
                v.setTranslationY(-dy * (1.0f - t));
                // A linear blend between the starting scale 1/sx at t = 0 and 1 at t = 1.
                v.setScaleX(1.0f / sx * (1.0f - t) + t);
                v.setScaleY(t + 1.0f / sy * (1.0f - t));
            }
        });

        // Place the view at the start of the animation right away.
        if (applyStartState) {
            v.setTranslationX(-dx);
            v.setTranslationY(-dy);
            v.setScaleX(1.0f / sx);
            v.setScaleY(1.0f / sy);
        }
        return animator;
    }
}
