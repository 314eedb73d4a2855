/*
 * Binds the home layout: a ScrollView root whose descendants include a ConstraintLayout container,
 * a top image, a welcome text, four single-stat views, a network loading view and a row of
 * buttons. inflate creates the tree and hands it to bind, and bind can also be called on a tree
 * inflated elsewhere. Either way, all sixteen child lookups must succeed before a binding exists.
 * Callers reach the views through the public final fields and the ScrollView through getRoot;
 * nothing here changes any view's state.
 */
package au.org.lorlalor.birdata.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import au.org.lorlalor.birdata.R;
import au.org.lorlalor.birdata.util.NetworkLoadingView;
import au.org.lorlalor.birdata.view.HomeSingleStatView;

/**
 * A view binding class for the home.xml layout file.
 */
public final class HomeBinding implements ViewBinding {

    /**
     * Root of the bound tree, kept private and exposed through getRoot typed as ScrollView, so
     * callers need no cast.
     */
    @NonNull
    private final ScrollView rootView;

    /**
     * barrier1 and barrier2 are ConstraintLayout Barrier helpers; bind looks them up and requires
     * them like any other view, so a layout without them cannot be bound.
     */
    @NonNull
    public final Barrier barrier1;

    @NonNull
    public final Barrier barrier2;

    /**
     * Typed as plain View, so any view class placed under the bottom_spacer id satisfies bind.
     */
    @NonNull
    public final View bottomSpacer;

    @NonNull
    public final LinearLayout buttons;

    @NonNull
    public final Button incompleteSurveysButton;

    @NonNull
    public final ConstraintLayout mainContainer;

    @NonNull
    public final Button recordSurveyButton;

    @NonNull
    public final Button settingsButton;

    /**
     * The four stat fields share the custom HomeSingleStatView type, and each is found under its
     * own id; bind checks them in the order individual, species, standard survey, survey.
     */
    @NonNull
    public final HomeSingleStatView statIndividualCount;

    @NonNull
    public final HomeSingleStatView statSpeciesCount;

    @NonNull
    public final HomeSingleStatView statStdSurveyCount;

    @NonNull
    public final HomeSingleStatView statSurveyCount;

    /**
     * Custom loading view from the util package, required like every other field.
     */
    @NonNull
    public final NetworkLoadingView statsLoading;

    @NonNull
    public final ImageView topImage;

    @NonNull
    public final TextView welcome;

    @NonNull
    public final LinearLayout welcomeAndStats;

    /**
     * Private, so instances come only from bind, which passes an argument only after its lookup
     * has returned non-null.
     */
    private HomeBinding(@NonNull ScrollView rootView, @NonNull Barrier barrier1,
                        @NonNull Barrier barrier2, @NonNull View bottomSpacer,
                        @NonNull LinearLayout buttons, @NonNull Button incompleteSurveysButton,
                        @NonNull ConstraintLayout mainContainer, @NonNull Button recordSurveyButton,
                        @NonNull Button settingsButton,
                        @NonNull HomeSingleStatView statIndividualCount,
                        @NonNull HomeSingleStatView statSpeciesCount,
                        @NonNull HomeSingleStatView statStdSurveyCount,
                        @NonNull HomeSingleStatView statSurveyCount,
                        @NonNull NetworkLoadingView statsLoading, @NonNull ImageView topImage,
                        @NonNull TextView welcome, @NonNull LinearLayout welcomeAndStats) {
        this.rootView = rootView;
        this.barrier1 = barrier1;
        this.barrier2 = barrier2;
        this.bottomSpacer = bottomSpacer;
        this.buttons = buttons;
        this.incompleteSurveysButton = incompleteSurveysButton;
        this.mainContainer = mainContainer;
        this.recordSurveyButton = recordSurveyButton;
        this.settingsButton = settingsButton;
        this.statIndividualCount = statIndividualCount;
        this.statSpeciesCount = statSpeciesCount;
        this.statStdSurveyCount = statStdSurveyCount;
        this.statSurveyCount = statSurveyCount;
        this.statsLoading = statsLoading;
        this.topImage = topImage;
        this.welcome = welcome;
        this.welcomeAndStats = welcomeAndStats;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static HomeBinding inflate(@NonNull LayoutInflater inflater) {
        // Convenience overload with no parent and no attaching, leaving the caller to add
        // getRoot() to a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static HomeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                      boolean attachToRoot) {
        // Always inflates with attach false, so the returned root is the ScrollView itself; when
        // attachToRoot is true the view is then added by hand, which requires parent to be
        // non-null.
        View root = inflater.inflate(R.layout.home, parent, false);
        if (attachToRoot) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static HomeBinding bind(@NonNull View rootView) {
        int id;
        // Each step stores the id before looking it up, so a break leaves id pointing at the view
        // that was not found. The lookups run in a fixed order and stop at the first failure: if
        // both stats_loading and welcome were absent, the error would name stats_loading because
        // it is checked first.
        missingId: {
            id = R.id.barrier1;
            Barrier barrier1 = ViewBindings.findChildViewById(rootView, id);
            if (barrier1 == null) {
                break missingId;
            }

            id = R.id.barrier2;
            Barrier barrier2 = ViewBindings.findChildViewById(rootView, id);
            if (barrier2 == null) {
                break missingId;
            }

            id = R.id.bottom_spacer;
            View bottomSpacer = ViewBindings.findChildViewById(rootView, id);
            if (bottomSpacer == null) {
                break missingId;
            }

            id = R.id.buttons;
            LinearLayout buttons = ViewBindings.findChildViewById(rootView, id);
            if (buttons == null) {
                break missingId;
            }

            id = R.id.incomplete_surveys_button;
            Button incompleteSurveysButton = ViewBindings.findChildViewById(rootView, id);
            if (incompleteSurveysButton == null) {
                break missingId;
            }

            id = R.id.main_container;
            ConstraintLayout mainContainer = ViewBindings.findChildViewById(rootView, id);
            if (mainContainer == null) {
                break missingId;
            }

            id = R.id.record_survey_button;
            Button recordSurveyButton = ViewBindings.findChildViewById(rootView, id);
            if (recordSurveyButton == null) {
                break missingId;
            }

            id = R.id.settings_button;
            Button settingsButton = ViewBindings.findChildViewById(rootView, id);
            if (settingsButton == null) {
                break missingId;
            }

            id = R.id.stat_individual_count;
            HomeSingleStatView statIndividualCount = ViewBindings.findChildViewById(rootView, id);
            if (statIndividualCount == null) {
                break missingId;
            }

            id = R.id.stat_species_count;
            HomeSingleStatView statSpeciesCount = ViewBindings.findChildViewById(rootView, id);
            if (statSpeciesCount == null) {
                break missingId;
            }

            id = R.id.stat_std_survey_count;
            HomeSingleStatView statStdSurveyCount = ViewBindings.findChildViewById(rootView, id);
            if (statStdSurveyCount == null) {
                break missingId;
            }

            id = R.id.stat_survey_count;
            HomeSingleStatView statSurveyCount = ViewBindings.findChildViewById(rootView, id);
            if (statSurveyCount == null) {
                break missingId;
            }

            id = R.id.stats_loading;
            NetworkLoadingView statsLoading = ViewBindings.findChildViewById(rootView, id);
            if (statsLoading == null) {
                break missingId;
            }

            id = R.id.top_image;
            ImageView topImage = ViewBindings.findChildViewById(rootView, id);
            if (topImage == null) {
                break missingId;
            }

            id = R.id.welcome;
            TextView welcome = ViewBindings.findChildViewById(rootView, id);
            if (welcome == null) {
                break missingId;
            }

            id = R.id.welcome_and_stats;
            LinearLayout welcomeAndStats = ViewBindings.findChildViewById(rootView, id);
            if (welcomeAndStats == null) {
                break missingId;
            }

            // The root is cast to ScrollView only here, after all sixteen lookups succeed; a root
            // of another type passes every lookup and then fails with ClassCastException.
            return new HomeBinding((ScrollView) rootView, barrier1, barrier2, bottomSpacer, buttons,
                    incompleteSurveysButton, mainContainer, recordSurveyButton, settingsButton,
                    statIndividualCount, statSpeciesCount, statStdSurveyCount, statSurveyCount,
                    statsLoading, topImage, welcome, welcomeAndStats);
        }
        // Reached only through a break. The failure is thrown as a NullPointerException naming the
        // resource, so no partly filled binding is ever returned.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
