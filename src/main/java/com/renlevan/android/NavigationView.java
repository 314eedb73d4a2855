package com.renlevan.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import au.org.lorlalor.birdata.util.L;
import au.org.lorlalor.birdata.util.Util;

import io.sentry.Sentry;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * A class the manages the presentation of a stack of views.
 * <p>
 * The class manages a stack of views. Each view is like a page in a book. At any one time, only one
 * view is visible at a time.
 * <p>
 * To implement a "book", simply push views onto the stack using {@code push(View, boolean)}.
 * <p>
 * To go to the previous view, invoke {@code pop(boolean)}. Similar to dismissing a page in a book.
 */

public class NavigationView extends FrameLayout implements ActivityLifecycleHandler {
    /**
     * The view stack.
     */
    public final List<View> stack = new ArrayList<>();

    /**
     * A flag to indicate the view is transitioning form one to another.
     */
    boolean transitioning;

    /**
     * An interface for views that want to know the navigation view they are pushed on.
     */
    public interface NavigationChildView {

        /**
         * A method called by the navigation stack when this view is pushed on the stack or
         * restored into it.
         *
         * @param navigationView The navigation stack the view is being pushed on.
         */
        void setNavigationView(NavigationView navigationView);
    }

    /**
     * An interface used to notify the view of navigation stack events.
     */
    public interface NavigationStackHandler {

        /**
         * Method is called when the view is pushed on the navigation stack.
         */
        default void willPush() {
        }

        /**
         * Method is called after the view is pushed on to the navigation stack.
         */
        default void didPush() {
        }

        /**
         * Method is called when the view is popped from the navigation stack.
         */
        default void willPop() {
        }

        /**
         * Method is called after the view is popped from the navigation stack.
         */
        default void didPop() {
        }
    }

    /**
     * An interface used to notify the view when it's being shown or hidden.
     */
    public interface AppearanceHandler {

        /**
         * Method is invoked when the view is about to be shown.
         */
        default void willShow() {
        }

        /**
         * Method is invoked after the view is shown.
         */
        default void didShow() {
        }

        /**
         * Method is invoked when the view is about to be hidden.
         */
        default void willHide() {
        }

        /**
         * Method is invoked after the view has been hidden (navigated away from)
         */
        default void didHide() {
        }
    }

    /**
     * Interface for those views that want to be bound to an external title bar.
     */
    public interface HasTitleBar {
        /**
         * @return the title bar for this view.
         */
        TitleBar getTitleBar();
    }

    /**
     * Title bars are added to this layout as siblings of their page, not inside it. Returns null
     * for views without HasTitleBar, and every caller skips those.
     */
    public static TitleBar titleBarForView(View view) {
        if (view instanceof HasTitleBar) {
            return ((HasTitleBar) view).getTitleBar();
        } else {
            return null;
        }
    }

    void addTitleBarForView(View view) {
        TitleBar titleBar = titleBarForView(view);
        if (titleBar != null)
            addView(titleBar);
    }

    void removeTitleBarForView(View view) {
        TitleBar titleBar = titleBarForView(view);
        if (titleBar != null)
            removeView(titleBar);
    }

    void setTitleBarVisiblityForView(View view, int visibility) {
        TitleBar titleBar = titleBarForView(view);
        if (titleBar != null) {
            titleBar.setVisibility(visibility);
        }
    }

    /**
     * Constructor.
     *
     * @param context Context.
     * @param attrs   Attributes.
     */
    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Return current view (last view in the stack).
     *
     * @return current view or null it stack is empty.
     */
    public View currentView() {
        // Views are pushed at the end of the list, so index 0 is the root and the last index is
        // the visible page.
        if (stack.isEmpty())
            return null;
        return stack.get(stack.size()-1);
    }

    /**
     * Return parent view - the view below the current view.
     *
     * @return parent view or null if current view is the only view or stack is empty.
     */
    public View parentView() {
        if (stack.size() < 2)
            return null;
        return stack.get(stack.size()-2);
    }


    /**
     * Return the base view (root of the stack).
     *
     * @return base view or null if stack is empty.
     */
    public View rootView() {
        return stack.isEmpty() ? null : stack.get(0);
    }

    /**
     * Get the view that is a direct "child" of specified view. Child view is the view that was
     * pushed on the stack after the specified view.
     *
     * @param view View to get a child of.
     * @return the child view or null if view is not in the stack.
     */
    public View childOf(View view) {
        int index = stack.indexOf(view);
        if ((index != -1) && (index+1) < stack.size()) {
            return stack.get(index+1);
        }
        return null;
    }

    /**
     * Get the view that is a direct "parent" of specified view. Parent view is the view that was
     * pushed on the stack before the specified view.
     *
     * @param view View to get a parent of.
     * @return the parent view or null if view is not in the stack.
     */
    public View parentOf(View view) {
        int index = stack.indexOf(view);
        if (index > 0) {
            return stack.get(index-1);
        }
        return null;
    }

    /**
     * Pop a view from the stack. This effectively navigates away from current view.
     *
     * @param animated animate the transition.
     */
    public void pop(boolean animated) {
        // The stack checks come before the transitioning check, so popping the root throws even
        // while a transition is running.
        if (stack.isEmpty()) {
            throw new AssertionError("Cannot pop view from empty stack");
        }
        if (stack.size() < 2) {
            throw new AssertionError("Cannot pop last view from stack");
        }
        if (transitioning)
            return;
        // The top entry is removed before the transition, so currentView() already names the
        // destination. During an animated pop, the stack already shows the result.
        View fromView = currentView();
        stack.remove(stack.size()-1);
        transition(fromView, currentView(), true, animated);
    }

    /**
     * Starting from current stack and going down the stack, pop all views until a specified child
     * view becomes the current view. Effectively this will navigate to the view upward in the
     * stack (towards the rootView()).
     *
     * @param toView child view to pop to.
     * @param animated Animate the transition.
     * @throws AssertionError if toView is not currently found in navigation stack.
     */
    public void popToView(View toView, boolean animated){
        int index = stack.indexOf(toView);
        if (index == -1) {
            throw new AssertionError("Attempting to pop to view not in stack");
        }
        // Popping to the current top does nothing and starts no transition.
        if (index == stack.size() - 1) {
            return;
        }
        if (transitioning)
            return;
        View fromView = currentView();
        // Removes every entry above index. Only the current top goes through the transition; the
        // pages between leave the layout at once.
        while (stack.size() > (index + 1)) {
            View removed = stack.remove(index + 1);
            if (removed != fromView) {
                removeView(removed);
                removeTitleBarForView(removed);
            }
        }
        transition(fromView, currentView(), true, animated);
    }

    /**
     * Push a view on the navigation stack. This effectively navigates to the pushed view.
     *
     * @param view View to push on top of the stack.
     * @param animated Animate the transitions.
     */
    public void push(View view, boolean animated) {
        // A duplicate push throws even during a transition. Any other push made while
        // transitioning is silently dropped.
        if (stack.contains(view)) {
            throw new AssertionError("Cannot push view more than once");
        }
        if (transitioning)
            return;
        // The transition runs before the add, so currentView() still returns the old top. On an
        // empty stack it returns null, which selects the first-view path in transition().
        transition(currentView(), view, false, animated);
        stack.add(view);
        if (view instanceof NavigationChildView) {
            ((NavigationChildView) view).setNavigationView(this);
        }
    }

    protected void willShow(View view) {
        if (view instanceof AppearanceHandler) {
            ((AppearanceHandler) view).willShow();
        }
    }
    protected void didShow(View view) {
        if (view instanceof AppearanceHandler) {
            ((AppearanceHandler) view).didShow();
        }
    }
    protected void willHide(View view) {
        if (view instanceof AppearanceHandler) {
            ((AppearanceHandler) view).willHide();
        }
    }
    protected void didHide(View view) {
        if (view instanceof AppearanceHandler) {
            ((AppearanceHandler) view).didHide();
        }
    }

    protected void willPush(View view) {
        if (view instanceof NavigationStackHandler) {
            ((NavigationStackHandler) view).willPush();
        }
    }
    protected void didPush(View view) {
        if (view instanceof NavigationStackHandler) {
            ((NavigationStackHandler) view).didPush();
        }
    }

    protected void willPop(View view) {
        if (view instanceof NavigationStackHandler) {
            ((NavigationStackHandler) view).willPop();
        }
    }

    protected void didPop(View view) {
        if (view instanceof NavigationStackHandler) {
            ((NavigationStackHandler) view).didPop();
        }
    }

    public interface NavigationTransitionAnimator {
        void transition(
                View fromView,
                View toView,
                boolean backward,
                Runnable onCompletion);
    }

    TransitionAnimator defaultTransitionAnimator() {
        return new TransitionAnimator() {
            @Override
            public void transition(View fromView, View toView, boolean backward,
                                   Runnable onCompletion) {
                onCompletion.run();
            }
        };
    }

    protected NavigationTransitionAnimator animatorForTransition(View fromView, View toView,
                                                                 boolean backward) {
        return defaultTransitionAnimator();
    }

    private void logTransition(View fromView, View toView, boolean backward, boolean animate) {
        String fromViewName = fromView == null ? "(null)" : fromView.getClass().getSimpleName();
        String toViewName = toView == null ? "(null)" : toView.getClass().getSimpleName();
        Sentry.addBreadcrumb("Transition " + fromViewName + " -> " + toViewName
                + ", back: " + backward + ", animate: " + animate);
    }

    /**
     * Callback order is willPop or willPush, then willHide and willShow, then the layout change.
     * After the optional animation, finishTransition sends didShow, didHide, and didPop or
     * didPush.
     */
    private void transition(
            View fromView,
            View toView,
            boolean backward,
            boolean animate) {
        logTransition(fromView, toView, backward, animate);
        if (toView == null) {
            throw new AssertionError("Can't transition to null view");
        }
        if (transitioning) {
            throw new AssertionError("Can't start transition until previous transition finished");
        }
        // The first page is added synchronously with no animation and without setting
        // transitioning. animate is ignored here.
        if (fromView == null) {
            willPush(toView);
            willShow(toView);
            addView(toView);
            addTitleBarForView(toView);
            didShow(toView);
            didPush(toView);
            return;
        }
        // Set before any callback runs, so a push or pop triggered from a will* callback is
        // ignored rather than nested.
        transitioning = true;
        if (backward){
            willPop(fromView);
        } else {
            willPush(toView);
        }

        willHide(fromView);
        willShow(toView);

        // Going back, the target page is still in the layout, where it was hidden with GONE when
        // it was covered. Going forward, the page is new and must be added.
        if (backward) {
            // Make next view visible before transition...
            toView.setVisibility(View.VISIBLE);
            setTitleBarVisiblityForView(toView, View.VISIBLE);
        } else {
            // Add next view to the layout.
            addView(toView);
            addTitleBarForView(toView);
        }

        if (animate) {
            NavigationTransitionAnimator animator =
                    animatorForTransition(fromView, toView, backward);
            animator.transition(
                    fromView,
                    toView,
                    backward,
                    new Runnable() {
                        @Override
                        public void run() {
                            finishTransition(fromView, toView, backward);
                        }
                    });
        } else {
            finishTransition(fromView, toView, backward);
        }
    }

    /**
     * Pages that are covered stay attached but GONE, so they keep their view state. Only a popped
     * page is removed from the layout.
     */
    private void finishTransition(View fromView, View toView, boolean backward) {
        if (backward) {
            // ...remove previous view after transition.
            removeView(fromView);
            removeTitleBarForView(fromView);
        } else {
            fromView.setVisibility(View.GONE);
            setTitleBarVisiblityForView(fromView, View.GONE);
        }

        // Cleared before the did* callbacks, so those callbacks can push or pop straight away.
        transitioning = false;
        didShow(toView);
        didHide(fromView);

        if (backward){
            didPop(fromView);
        } else {
            didPush(toView);
        }
    }

    /**
     * Call this when the host activity receives the "back" event.
     *
     * @param animate Used for the transition if there's something further to pop from the stack.
     * @return If the navigation stack has only on item, we return the result of the handleBack()
     * call on the only view, if the view implements BackButtonHandler. If the stack has items
     * in it, we always return true (event was handled).
     */
    public boolean back(boolean animate) {
        // Returning false on an empty stack leaves the back event to the host.
        if (stack.size() < 1) {
            L.debug("Ignoring back() because navigation stack is empty");
            return false;
        }
        // The root is never popped. Its own BackButtonHandler decides the result, and without one
        // the host receives the event.
        if (stack.size() == 1) {
            // Special case for root view..
            if (currentView() instanceof BackButtonHandler) {
                return ((BackButtonHandler)currentView()).handleBack();
            } else {
                return false;
            }
        }
        // A back press during a transition is swallowed, and true is still returned so the host
        // does not act on it.
        if (transitioning) {
            L.debug("Ignoring back() because transition in progress");
        }
        else {
            if (currentView() instanceof BackButtonHandler) {
                BackButtonHandler handler = (BackButtonHandler)currentView();
                // A handler returning true has consumed the event, so the page stays in place.
                if (!handler.handleBack()){
                    pop(animate);
                }
            } else {
                pop(animate);
            }
        }
        return true;
    }

    /**
     * Find in the navigation stack a view that is an instance of the specified view class.
     *
     * @param viewClass View class to look for.
     * @param <T> Type of the view class.
     * @return View in the stack that is instance of the view class or null if no view in stack
     * matches.
     */
    public <T extends View> T findView(Class<T> viewClass) {
        // Views are checked in the order Util.reverse gives, and the first instance found is
        // returned.
        for (View view: Util.reverse(stack)) {
            if (viewClass.isInstance(view))
                return (T) view;
        }
        return null;
    }

    static class SavedState extends BaseSavedState {

        /**
         * These are parallel lists indexed by stack position, root first. Entry i of the states
         * belongs to the class at entry i.
         */
        List<SparseArray> childrenStates = new ArrayList<>();
        List<String> childrenClasses = new ArrayList<>();

        SavedState(Parcelable superState) {
            super(superState);
        }


        private SavedState(Parcel in, ClassLoader loader) {
            super(in);
            // Fields must be read in the order writeToParcel writes them: the states first, then
            // the class names.
            childrenStates = in.readArrayList(loader);
            in.readStringList(childrenClasses);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeList(childrenStates);
            out.writeStringList(childrenClasses);
        }

        public static final ClassLoaderCreator<SavedState> CREATOR
                = new ClassLoaderCreator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                return new SavedState(in, loader);
            }

            @Override
            public SavedState createFromParcel(Parcel in) {
                return createFromParcel(in, null);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        // Each page saves its hierarchy into its own SparseArray, so equal view IDs on different
        // pages do not overwrite each other.
        for (View view: stack) {
            SparseArray<Parcelable> array = new SparseArray<>();
            view.saveHierarchyState(array);
            savedState.childrenStates.add(array);

            // The binary name, which Class.forName reads back for nested classes too.
            savedState.childrenClasses.add(view.getClass().getName());

        }
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState)state;
        super.onRestoreInstanceState(savedState.getSuperState());

        try {
            for (int index = 0; index < savedState.childrenClasses.size(); index++) {
                String className = savedState.childrenClasses.get(index);
                SparseArray sparseArray = savedState.childrenStates.get(index);
                // Pages are rebuilt by reflection. Every class on the stack needs a constructor
                // that takes only a Context. Any failure is rethrown as a RuntimeException.
                Class clazz = Class.forName(className);
                Constructor<?> ctor = clazz.getDeclaredConstructor(Context.class);
                View view = (View) ctor.newInstance(getContext());
                stack.add(view);
                if (view instanceof NavigationChildView) {
                    ((NavigationChildView) view).setNavigationView(this);
                }
                addView(view);
                addTitleBarForView(view);
                // Reproduces the state after a push: every page except the last one restored ends
                // up GONE, along with its title bar.
                if (index > 0) {
                    View viewBelow = stack.get(index-1);
                    viewBelow.setVisibility(View.GONE);
                    setTitleBarVisiblityForView(viewBelow, View.GONE);
                }
                // The state is restored only after the view has been constructed and attached.
                view.restoreHierarchyState(sparseArray);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        // Only this view's own state goes through the standard dispatch. The children's state is
        // carried per page inside SavedState.
        dispatchThawSelfOnly(container);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

    private List<ActivityLifecycleHandler> activityLifecycleHandlerViews() {
        List<ActivityLifecycleHandler> list = new ArrayList<>();
        for (View view: stack) {
            if (view instanceof ActivityLifecycleHandler) {
                list.add((ActivityLifecycleHandler) view);
            }
        }
        return list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        L.debug("Nav: onCreate");

        for (ActivityLifecycleHandler view: activityLifecycleHandlerViews()) {
            view.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onLowMemory() {
        for (ActivityLifecycleHandler view: activityLifecycleHandlerViews()) {
            view.onLowMemory();
        }
    }

    @Override
    public void onDestroy() {
        for (ActivityLifecycleHandler view: activityLifecycleHandlerViews()) {
            view.onDestroy();
        }
    }

    @Override
    public void onPause() {
        for (ActivityLifecycleHandler view: activityLifecycleHandlerViews()) {
            view.onPause();
        }
    }

    @Override
    public void onResume() {
        for (ActivityLifecycleHandler view: activityLifecycleHandlerViews()) {
            view.onResume();
        }
    }

    /**
     * This is the ActivityLifecycleHandler hook, and it only forwards the Bundle. It is separate
     * from the Parcelable override that saves the stack.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        for (ActivityLifecycleHandler view: activityLifecycleHandlerViews()) {
            view.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ActivityLifecycleHandler view: activityLifecycleHandlerViews()) {
            view.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void init() {
    }

    private WindowInsets windowInsets;

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // Kept so that views added later can receive the insets. Before the first dispatch this is
        // null, and added views get nothing.
        windowInsets = insets;
        return super.onApplyWindowInsets(insets);
    }


    @Override
    public void addView(View child) {
        super.addView(child);
        if (windowInsets != null) {
            child.dispatchApplyWindowInsets(windowInsets);
        }
    }


}
