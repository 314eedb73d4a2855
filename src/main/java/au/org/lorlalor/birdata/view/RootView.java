/*
 * Root navigation stack of the app: a LoginView always sits at the bottom and a HomeView is pushed
 * over it once logged in. A subscription to BirdataAPI's loggedIn value pushes HomeView when login
 * completes while the login view is on top, and is renewed after state restore and released on
 * destroy. Logout resets and reloads the bottom login view and pops back to it. It also reports
 * screen views after each show and picks a transition animator per navigation.
 */
package au.org.lorlalor.birdata.view;

import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import au.org.lorlalor.birdata.BirdataAPI;
import au.org.lorlalor.birdata.BirdataApplication;
import au.org.lorlalor.birdata.view.survey.SearchTransitionAnimator;

import com.renlevan.android.NavigationView;
import com.renlevan.android.TransitionAnimator;
import com.renlevan.bind.Disposable;

public class RootView extends NavigationView {

    public Activity activity;
    private Disposable loginSubscription;
    
    public RootView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    /**
     * The login view is pushed first so that logout can rely on it being at stack index 0.
     */
    public void init() {
        LoginView loginView = new LoginView(getContext());
        loginView.create();
        push(loginView, false);
        if (BirdataAPI.INSTANCE.loggedIn.get()) {
            HomeView homeView = new HomeView(getContext());
            homeView.init();
            push(homeView, false);
        } else {
            // The sign-in page is only loaded when no session exists yet.
            loginView.load();
        }

        bindLoginView();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        bindLoginView();
    }
    
    private void bindLoginView() {
        // Called from both init and state restore, so it looks the login view up rather than
        // keeping a reference.
        LoginView loginView = findView(LoginView.class);
        
        if (loginView == null) return;
        
        // One subscription for each root view, released when it is destroyed.
        if (loginSubscription != null) loginSubscription.dispose();
        loginSubscription = BirdataAPI.INSTANCE.loggedIn.subscribe(isLoggedIn -> {
            // Only acts while the login view is on top, so a login signal with HomeView already
            // showing pushes no second copy.
            if(isLoggedIn && currentView() == loginView) {
                HomeView homeView = new HomeView(getContext());
                homeView.init();
                push(homeView, true);
            }
        });
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loginSubscription != null) loginSubscription.dispose();
    }

    public void logout() {
        BirdataAPI.INSTANCE.logout();

        // The cast relies on init having pushed the LoginView at index 0.
        LoginView loginView = (LoginView)stack.get(0);
        loginView.reset();
        loginView.load();
        popToView(loginView, true);
    }

    @Override
    protected void didShow(View view) {
        super.didShow(view);
        view.post(new Runnable() {
            @Override
            public void run() {
                // The check runs after a post, so a view replaced before the next frame is not
                // reported.
                if (currentView() == view) {
                    BirdataApplication.trackScreenView(view);
                }
            }
        });
    }

    @Override
    protected NavigationTransitionAnimator animatorForTransition(View fromView, View toView, boolean isBack) {
        // Species-details transitions are tried before search ones; anything else gets the default
        // animator.
        if (SpeciesDetailsTransitionAnimator.canAnimateTransition(fromView, toView, isBack)) {
            return new SpeciesDetailsTransitionAnimator();
        } else if(SearchTransitionAnimator.canAnimateTransition(fromView, toView, isBack)) {
            return new SearchTransitionAnimator();
        } else {
            return new TransitionAnimator();
        }
    }

    @Override
    public boolean back(boolean animated) {
        // Prevent back when in HomeView
        if (currentView() instanceof HomeView) return false;
        
        return super.back(animated);
    }
}
