/*
 * Animates a navigation change between two screens that both expose a search bar. The incoming
 * screen fades in over the outgoing one, or the outgoing one fades out when going back, while each
 * search bar is translated and scaled so it appears to travel between the two bars' on-screen
 * frames. The frames are measured only after the parent's next layout, the title bar is animated
 * in the same set, and at the end the completion callback runs and both bars' transforms are
 * reset.
 */
package au.org.lorlalor.birdata.view.survey;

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

import java.util.Arrays;

public class SearchTransitionAnimator implements NavigationView.NavigationTransitionAnimator {

    /**
     * A screen whose search bar is null does not count as a search view.
     */
    interface SearchTransitionView {
        View searchBarElement();
    }

    /**
     * Only checks that both views have a search bar; the direction is ignored.
     */
    public static boolean canAnimateTransition(View currentView, View nextView, boolean back) {
        return isSearchView(currentView) && isSearchView(nextView);
    }

    private static boolean isSearchView(View view) {
        return view instanceof SearchTransitionView && ((SearchTransitionView)view).searchBarElement() != null;
    }

    private static View searchBar(View view) {
        if (view instanceof SearchTransitionView) {
            return ((SearchTransitionView) view).searchBarElement();
        }
        return null;
    }

    @Override
    public void transition(final View from, final View to, final boolean back, final Runnable onCompletion) {


        final AnimatorSet animation = new AnimatorSet();

        // The incoming view is on top going forward and the outgoing view going back, so a single
        // alpha fade of the top view covers both directions.
        final View top = back ? from: to;
        final View bottom = back ? to: from;

        top.setAlpha(back ? 1: 0);
        bottom.setAlpha(1);

        top.bringToFront();

        final View parent = (View) from.getParent();
        parent.invalidate();
        parent.requestLayout();
        // Frames are read only after layout, so both bars have real positions and sizes.
        ViewUtil.afterNextLayout(parent, new Runnable() {
            @Override
            public void run() {
                Rect start = ViewUtil.absoluteFrame(searchBar(from));
                Rect end = ViewUtil.absoluteFrame(searchBar(to));
                // The outgoing bar runs in reverse, from its own place toward the incoming bar's
                // frame, while the incoming bar grows from the outgoing frame into its own place.
                animation.play(ObjectAnimator.ofFloat(top, "alpha", back ? 1: 0, back ? 0: 1)).with(animateViewFromRectToRect(searchBar(from), end, start, false, true)).with(
                        animateViewFromRectToRect(searchBar(to), start, end, false, false));

                TransitionAnimator.animateTitleBar(from, to, animation);

                animation.setInterpolator(new DecelerateInterpolator(3));
                animation.setDuration(400);
                animation.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The transforms are cleared after the completion callback, leaving both
                        // bars at their laid-out position and size.
                        onCompletion.run();
                        for (View v : Arrays.asList(searchBar(from), searchBar(to))) {
                            if (v != null) {
                                v.setTranslationX(0f);
                                v.setTranslationY(0f);
                                v.setScaleX(1f);
                                v.setScaleY(1f);
                            }
                        }
                    }
                });
                animation.start();
            }
        });
    }

    /**
     * At a=0 the view looks as if it sits in `from`, and at a=1 it is at its own place in `to`.
     * For example, a from width of 100 centered at 50 and a to width of 200 centered at 300 give
     * dx=250 and scaleX=2, so it starts with translationX -250 and scaleX 0.5.
     */
    Animator animateViewFromRectToRect(final View view, Rect from, Rect to, boolean immediate, final boolean reverse) {
        final int dx = to.centerX() - from.centerX();
        final int dy = to.centerY() - from.centerY();
        final float scaleX = (float) to.width() / from.width();
        final float scaleY = (float) to.height() / from.height();
        ValueAnimator va = ValueAnimator.ofFloat(0, 1);

        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float a = animation.getAnimatedFraction();
                // Reverse runs the same mapping backward, from the view's own place toward the
                // from rect.
                if (reverse) a = 1 - a;
                view.setTranslationX(-dx * (1 - a));
                view.setTranslationY(-dy * (1 - a));
                view.setScaleX(a + (1 / scaleX) * (1 - a));
                view.setScaleY(a + (1 / scaleY) * (1 - a));
            }
        });

        // Applies the a=0 pose at once, before the first animation frame.
        if (immediate) {
            view.setTranslationX(-dx);
            view.setTranslationY(-dy);
            view.setScaleX(1 / scaleX);
            view.setScaleY(1 / scaleY);
        }

        return va;
    }
}
