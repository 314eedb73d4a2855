/*
 * Runs the record-survey screen: a tab strip (Location, Details, Sightings, Review) over a content
 * frame, plus a title bar with a tappable timer, all driven by a RecordSurveyViewModel. bind
 * subscribes to the model's observables so that tab changes show the matching tab view, timer
 * ticks refresh the timer, and survey activity changes start or stop a foreground route-tracking
 * service. Fused location updates feed model.myLocation only while the host is not paused and
 * either the Location tab is selected or sighting locations are enabled. The host must forward
 * permission results and activity lifecycle calls here, and most of those reach the Location tab's
 * map view. create() or a restore must run bind before any method that reads the model.
 */
package au.org.lorlalor.birdata.view.survey;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsCompat;

import au.org.lorlalor.birdata.MainActivity;
import au.org.lorlalor.birdata.QuizActivity;
import au.org.lorlalor.birdata.R;
import au.org.lorlalor.birdata.Settings;
import au.org.lorlalor.birdata.TrackSurveyRouteService;
import au.org.lorlalor.birdata.UploadMediaManager;
import au.org.lorlalor.birdata.model.Coord;
import au.org.lorlalor.birdata.model.Lookup;
import au.org.lorlalor.birdata.model.field.CompoundField;
import au.org.lorlalor.birdata.model.field.Field;
import au.org.lorlalor.birdata.model.field.MediaField;
import au.org.lorlalor.birdata.model.field.MultiOptionField;
import au.org.lorlalor.birdata.model.field.OptionField;
import au.org.lorlalor.birdata.util.DialogUtil;
import au.org.lorlalor.birdata.util.L;
import au.org.lorlalor.birdata.util.Lazy;
import au.org.lorlalor.birdata.util.RoundedRectDrawable;
import au.org.lorlalor.birdata.util.TabView;
import au.org.lorlalor.birdata.util.TextUtil;
import au.org.lorlalor.birdata.util.Util;
import au.org.lorlalor.birdata.util.ViewUtil;
import au.org.lorlalor.birdata.view.OptionSelectionView;
import au.org.lorlalor.birdata.view.RootView;
import au.org.lorlalor.birdata.view.field.CompoundFieldDetailView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.renlevan.android.ActivityLifecycleHandler;
import com.renlevan.android.BackButtonHandler;
import com.renlevan.android.ChildViewBinder;
import com.renlevan.android.NavigationView;
import com.renlevan.android.TitleBar;
import com.renlevan.bind.Subscriber;
import com.renlevan.promise.Promise;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Implements the navigation, lifecycle, back-button, search-transition and child-binding callbacks
 * so the hosting navigation stack and activity can forward their events to the overrides below.
 */
public class RecordSurveyView
        extends LinearLayout
        implements NavigationView.NavigationStackHandler,
                ActivityLifecycleHandler,
                NavigationView.HasTitleBar,
                SearchTransitionAnimator.SearchTransitionView,
                NavigationView.AppearanceHandler,
                BackButtonHandler,
                NavigationView.NavigationChildView,
                ChildViewBinder
{
    /**
     * Request code for starting the quiz activity; onActivityResult only acts on a RESULT_OK
     * result carrying this code.
     */
    public static final int QUIZ_PASSED_REQUEST_CODE = 1;

    /**
     * Set only by bind, which create() and onRestoreInstanceState call; nearly every method
     * dereferences it, so none may run before one of those two.
     */
    RecordSurveyViewModel model;
    TitleBar titleBar;
    TextView timer;
    NavigationView navigationView;
    /**
     * startTrackingLocation builds it when it is null, and a connection failure or
     * disconnectGoogleApiClient sets it back to null, so null means a new client is built on the
     * next tracking attempt.
     */
    GoogleApiClient googleApiClient; // Not serialized, need to re-create on from saved state
    /**
     * Created only after the client is connected and permission is held; stopTrackingLocation
     * clears its back-reference and drops it.
     */
    LocationListenerImpl locationListener;
    /**
     * The last insets with the top already consumed, kept so that tab views attached later in
     * showView receive the same insets.
     */
    WindowInsets windowInsets;
    /**
     * Makes the Location tab's create() run only once, on the first visit to that tab; it is saved
     * and restored with the instance state.
     */
    boolean mapCreated;
    /**
     * Tracks progress through the location permission flow; requestLocationPermission only sends a
     * system request from UNKNOWN, and the route-tracking paths reset it to UNKNOWN after acting
     * on a denial.
     */
    private transient LocationPermissionState locationPermissionState = LocationPermissionState.UNKNOWN;
    /**
     * Each tab view is built by its holder's create() the first time get() is called; bindSubviews
     * and onSaveInstanceState skip holders whose view has not been created yet.
     */
    private Lazy<RecordSurveyLocationView> locationView = new Lazy<RecordSurveyLocationView>() {
        @Override
        protected RecordSurveyLocationView create() {
            return new RecordSurveyLocationView(getContext());
        }
    };
    private Lazy<RecordSurveyDetailsView> detailsView = new Lazy<RecordSurveyDetailsView>() {
        @Override
        protected RecordSurveyDetailsView create() {
            return new RecordSurveyDetailsView(getContext());
        }
    };
    private Lazy<RecordSurveySightingsView> sightingsView = new Lazy<RecordSurveySightingsView>() {
        @Override
        protected RecordSurveySightingsView create() {
            return new RecordSurveySightingsView(getContext());
        }
    };
    private Lazy<RecordSurveyReviewView> reviewView = new Lazy<RecordSurveyReviewView>() {
        @Override
        protected RecordSurveyReviewView create() {
            return new RecordSurveyReviewView(getContext());
        }
    };
    /**
     * The order must match the tab titles passed to addTabs, because a selected tab index (0
     * Location to 3 Review) is used directly as a position in this list and as the key for saved
     * child states.
     */
    private List<Lazy<? extends View>> tabViews = Arrays.asList(locationView, detailsView, sightingsView, reviewView);
    /**
     * The location and notification codes let onRequestPermissionsResult tell the two permission
     * requests apart.
     */
    public static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    public static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    /**
     * Cleared once notifications are denied and the system will no longer show a rationale, so
     * startRouteTracking stops asking and starts the service without that permission.
     */
    boolean canRequestNotificationPermission = true;

    /**
     * Builds only the layout and the title bar; no model is attached until create() or a restore
     * calls bind.
     */
    public RecordSurveyView(Context context)
    {
        super(context);
        init();
    }

    @Override
    public void setNavigationView(NavigationView navigationView)
    {
        this.navigationView = navigationView;
    }

    private void init()
    {
        // Inflates record_survey into this LinearLayout; tabView, contentView and the survey
        // status lookups find their children by ids from that layout.
        inflate(getContext(), R.layout.record_survey, this);
        setId(R.id.record_survey_view);
        tabView().addTabs("Location", "Details", "Sightings", "Review");

        // The timer is built in code so it can sit among the title bar items; it starts hidden and
        // updateTimer sets its text, visibility and colour.
        timer = new TextView(getContext());
        timer.setVisibility(GONE);
        timer.setTextColor(Color.WHITE);
        timer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // A tap toggles survey activity in the model, and the resulting state change comes back
        // through the surveyActivityState subscriber in bind.
        timer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view)
            {
                model.toggleSurveyActivity();
            }
        });
        timer.setPadding(px(15), px(10), px(15), px(10));
        // Starts transparent; updateTimer casts the background back to RoundedRectDrawable to
        // recolour it, so the background must stay this type.
        RoundedRectDrawable background = new RoundedRectDrawable();
        background.fillColor = Color.TRANSPARENT;
        background.cornerRadius = px(20);
        background.verticalPadding = px(5);
        background.horizontalPadding = px(5);
        timer.setBackground(background);

        titleBar = new TitleBar(getContext());
        titleBar.setTitle("Record Survey");
        titleBar.items().addView(timer);
        // The title bar icon goes back through the navigation view with animation.
        titleBar.icon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                navigationView.back(true);
            }
        });
    }

    /**
     * Converts dp to pixels with the display density and truncates the result; for example, 15 dp
     * at density 2.0 gives 30 px.
     */
    private int px(float dp)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Starts a new survey by binding a fresh model; a restored survey goes through
     * onRestoreInstanceState instead.
     */
    public void create()
    {
        bind(new RecordSurveyViewModel());
    }

    /**
     * Wires the model to the UI. The model's context is set first, the tab strip and the model are
     * synced in both directions, the subscriptions are added, the created tab views are bound, and
     * afterBind runs last, once every subscription is in place.
     */
    public void bind(RecordSurveyViewModel model)
    {
        this.model = model;
        model.ctx = getContext();
        // When the model reports the survey finished, the screen leaves for the first view below
        // it that is not a program selection view.
        model.isFinished.subscribe((isFinished) -> { if (isFinished) popToHome(); });
        // The tab strip is set from the model before its own subscription exists, and only
        // afterwards do user tab taps write back into the model.
        tabView().selectedTab.set(model.selectedTabIndex.get());
        tabView().selectedTab.subscribe((i) -> model.selectedTabIndex.set(i));
        model.selectedTabIndex.subscribe(new Subscriber<Integer>() {
            @Override
            public void changed(Integer value)
            {
                // The first visit to the Location tab builds the map. The timer and location
                // tracking depend on the selected tab, so both are refreshed before the tab is
                // shown. The strip is set only when it differs, which stops the two tab
                // subscriptions from echoing each other endlessly.
                if (value == RecordSurveyViewModel.TAB_LOCATION && !mapCreated) {
                    locationView.get().create();
                    mapCreated = true;
                }
                updateTimer();
                updateLocationTrackingState();
                showTab(value);
                ViewUtil.focusRoot(RecordSurveyView.this);
                if (!tabView().selectedTab.get().equals(value)) {
                    tabView().selectedTab.set(value);
                }
            }
        });

        // A warning is due once elapsed seconds exceed the chosen duration times 60; for a
        // 10-minute duration that is from 601 s on. A duration of 0 never warns, and the dialog
        // method itself allows only one warning per survey.
        model.timerSeconds.subscribe(new Subscriber<Integer>() {
            @Override
            public void changed(Integer seconds)
            {
                updateTimer();
                if (
                        model.durationInMinutes.value.get() > 0 &&
                                seconds > model.durationInMinutes.value.get() * 60
                ) {
                    showDurationExceededWarningDialog();
                }
            }
        });

        // Route tracking is re-evaluated first. The status bar shows only for RESUMING, PAUSED and
        // RESUME_FAILED. For STARTING or RESUMING, styles other than a tracked route complete the
        // transition at once with success, while a tracked route waits for startRouteTracking to
        // report success or failure.
        model.surveyActivityState.subscribe((state) -> {
            updateRouteTrackingState();
            updateTimer();
            switch (state) {
                case RESUMING:
                case PAUSED:
                case RESUME_FAILED:
                    surveyStatusView().setVisibility(VISIBLE);
                    break;
                default:
                    surveyStatusView().setVisibility(GONE);
                    break;
            }
            switch (state) {
                case STARTING:
                case RESUMING:
                    if (model.locationEntryStyle() != RecordSurveyViewModel.LocationEntryStyle.TRACKED_ROUTE) {
                        model.transitionActivityState(true);
                    }
                    break;
            }
        });

        // The program dialog is built once and reused: it shows whenever the program has no code
        // and hides once one is chosen, after which the quiz requirement is checked.
        final AlertDialog programDialog = createProgramDialog();
        model.program.value.subscribe(new Subscriber<Lookup.Item>() {
            @Override
            public void changed(Lookup.Item value)
            {
                // A null item and an item whose code is null both count as no program selected.
                if ((value == null ? null : value.code) == null) {
                    programDialog.show();
                }
                else {
                    programDialog.hide();
                    showQuizDialogIfNeeded();
                }
            }
        });
        // Survey type dialogs are built anew each time their flag becomes true; a false value does
        // nothing.
        model.showSopSurveyTypeDialog.subscribe(new Subscriber<Boolean>() {
            @Override
            public void changed(Boolean value)
            {
                if (value) createSopSurveyTypeDialog().show();
            }
        });
        model.showRghSurveyTypeDialog.subscribe((v) -> {
            if (v) createRghSurveyTypeDialog().show();
        });
        // Each alert posted by the model becomes an OK dialog, with a Details button that opens
        // actionURL only when one is present.
        model.alertsToShow.subscribe((info) -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                    .setTitle(info.title)
                    .setMessage(info.message)
                    .setPositiveButton("OK", null);
            if (info.actionURL != null) {
                builder.setNeutralButton("Details", (di, i) -> {
                    Util.openURL(getContext(), info.actionURL.toString());
                });
            }
            builder.show();
        });

        bindSubviews();
        model.afterBind();
    }

    /**
     * Binds only tab views that already exist, so unbuilt tabs are not forced into being. showTab
     * calls this after building the tab it is about to show, which is how a newly built tab
     * receives the model. Before any model is bound it does nothing.
     */
    void bindSubviews()
    {
        if (this.model == null) return;
        for (Lazy<? extends View> lazyView : tabViews) {
            if (lazyView.created()) {
                View view = lazyView.get();
                if (view instanceof RecordSurveyViewModel.View) {
                    ((RecordSurveyViewModel.View) view).bind(this.model);
                }
            }
        }
    }

    /**
     * Rebinds child views pushed above this screen to this model, matched by type; each check is a
     * separate if. A compound detail view is bound only when its parent field resolves to a
     * CompoundField, a sighting view first receives the survey model, and an option view is bound
     * only for a MultiOptionField.
     */
    @Override
    public void bindChild(View childView)
    {
        if (childView instanceof CompoundFieldDetailView) {
            CompoundFieldDetailView detailsView = (CompoundFieldDetailView) childView;
            String parentFieldName = detailsView.getParentFieldName();
            if (parentFieldName != null) {
                Field<?> field = this.model.field(parentFieldName);
                if (field instanceof CompoundField) {
                    detailsView.bind((CompoundField) field, detailsView.getIndexInParent());
                }
            }
        }
        if (childView instanceof SightingDetailsView) {
            SightingDetailsView detailsView = (SightingDetailsView) childView;
            detailsView.getModel().setSurveyViewModel(model);
            detailsView.bind(detailsView.getModel());
        }
        if (childView instanceof OptionSelectionView) {
            OptionSelectionView optionsView = (OptionSelectionView) childView;
            String fieldName = optionsView.getFieldName();
            Field<?> field = this.model.field(fieldName);
            if (field instanceof MultiOptionField) {
                optionsView.bind((MultiOptionField) field);
            }
        }
    }

    /**
     * The text is always refreshed. The timer is hidden only before the survey has started
     * (UNSTARTED or START_FAILED) on tabs other than Sightings; every other state shows it. Its
     * fill is green only when ACTIVE, so for example PAUSED or STARTING shows orange.
     */
    void updateTimer()
    {
        RecordSurveyViewModel.SurveyActivityState state = model.surveyActivityState.get();

        // Different style depending on whether survey activity has been started, etc.
        timer.setText(Util.formatDurationInSeconds(model.timerSeconds.get()));
        switch (state) {
            case START_FAILED:
            case UNSTARTED:
                if (model.selectedTabIndex.get() == RecordSurveyViewModel.TAB_SIGHTINGS) {
                    timer.setVisibility(VISIBLE);
                }
                else {
                    timer.setVisibility(GONE);
                }
                break;
            default:
                timer.setVisibility(VISIBLE);
                break;
        }
        int colorResource = state == RecordSurveyViewModel.SurveyActivityState.ACTIVE ? R.color.green : R.color.orange;
        RoundedRectDrawable background = (RoundedRectDrawable) timer.getBackground();
        background.fillColor = getResources().getColor(colorResource, getContext().getTheme());
        // The drawable's fill field was changed directly, so the view is invalidated to redraw
        // with the new colour.
        timer.invalidate();
    }

    void showQuizDialogIfNeeded()
    {
        // The promise resolves to the required quiz name or null; the quiz dialog appears only for
        // a non-null name.
        model.requiredQuizName().success(new Promise.Consumer<String>() {
            @Override
            public void call(String quizName) throws Exception
            {
                if (quizName != null) {
                    showQuizDialog(quizName);
                }
            }
        });
    }

    void showQuizDialog(final String quizName)
    {
        // Take Quiz starts QuizActivity with the quiz name through the host activity, so the
        // context must be an Activity; the result comes back to onActivityResult, and Later just
        // closes the dialog.
        new AlertDialog.Builder(getContext())
                .setTitle("Powerful Owl Quiz")
                .setMessage("Before submitting a Powerful Owl survey, you must complete the induction quiz.")
                .setPositiveButton("Take Quiz", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent intent = new Intent(getContext(), QuizActivity.class);
                        intent.putExtra("quizName", quizName);
                        ((Activity) getContext()).startActivityForResult(
                                intent,
                                QUIZ_PASSED_REQUEST_CODE
                        );
                    }
                })
                .setNegativeButton("Later", null)
                .show();
    }

    AlertDialog createProgramDialog()
    {
        // The choice is written into model.program.value, and the subscription on that value in
        // bind hides this dialog.
        return DialogUtil.createLookupItemDialog(
                getContext(),
                model.program.value,
                Lookup.PROGRAM,
                "Select Program",
                null,
                false,
                null,
                null
        );
    }

    AlertDialog createSopSurveyTypeDialog()
    {
        // The field is cast to OptionField; the dialog lists that field's own options and writes
        // the choice back into its value.
        OptionField field = (OptionField) model.field("sopSurveyType");
        return DialogUtil.createLookupItemDialog(
                getContext(),
                field.value,
                Lookup.lookup(field.getOptions()),
                "Select Survey Type",
                null,
                false,
                null,
                null
        );
    }

    AlertDialog createRghSurveyTypeDialog()
    {
        // Does the same as the SOP survey type dialog, but for the rghSurveyType field.
        OptionField field = (OptionField) model.field("rghSurveyType");
        return DialogUtil.createLookupItemDialog(
                getContext(),
                field.value,
                Lookup.lookup(field.getOptions()),
                "Select Survey Type",
                null,
                false,
                null,
                null
        );
    }

    void showDurationExceededWarningDialog()
    {
        // Re-reads the duration and returns at 0. The flag lives on the model, so the dialog
        // appears at most once per survey, not once per timer tick past the limit.
        int minutes = model.durationInMinutes.value.get();
        if (minutes == 0) return;
        if (!model.hasShownTimeExpiredWarning) {
            model.hasShownTimeExpiredWarning = true;
            String message = TextUtil.plural(
                    minutes,
                    "You have been entering sightings for your selected survey duration of $d minute[s]"
            );
            new AlertDialog.Builder(getContext())
                    .setTitle("Time's Up!")
                    .setMessage(message)
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    void warnAboutNoLocationIfNeeded()
    {
        // Warns at most once per survey. For a tracked route, the add-sighting error is shown and
        // the flag set only when sightings cannot yet be added. For other styles, the dialog
        // appears only while the survey point is not locked, and Select Location switches to the
        // Location tab through the model.
        if (model.hasWarnedAboutNoLocation) return;
        if (model.locationEntryStyle() == RecordSurveyViewModel.LocationEntryStyle.TRACKED_ROUTE) {
            if (!model.canAddSighting()) {
                RecordSurveySightingsView.Companion.showAddSightingErrorMessageIfNecessary(getContext(), model);
                model.hasWarnedAboutNoLocation = true;
            }
        } else if (!model.surveyPointLocked.get()) {
            new AlertDialog.Builder(getContext())
                    .setTitle("No location has been selected for this survey")
                    .setMessage("Species search results will not be tailored to your location unless a location has been selected")
                    .setPositiveButton("Select Location", (di, i) -> {
                        model.selectedTabIndex.set(RecordSurveyViewModel.TAB_LOCATION);
                    })
                    .setNeutralButton("OK", null)
                    .show();
            model.hasWarnedAboutNoLocation = true;
        }
    }

    /**
     * Called when a sighting detail screen closes: a deletion takes precedence over a save, and
     * when neither happened the survey is left unchanged; then the stack pops back to this view.
     */
    void sightingDetailViewFinished(SightingModel sightingModel, boolean saved, boolean deleted)
    {
        if (deleted) this.model.deleteSighting(sightingModel);
        else if (saved) this.model.updateFromSightingModel(sightingModel);
        navigationView.popToView(this, true);
    }

    @Override
    public TitleBar getTitleBar()
    {
        return titleBar;
    }

    @Override
    public View searchBarElement()
    {
        // Hands off to the current tab's view, building it if needed, and returns null when that
        // view has no search bar transition.
        View view = tabViews.get(model.selectedTabIndex.get()).get();
        if (view instanceof SearchTransitionAnimator.SearchTransitionView) {
            return ((SearchTransitionAnimator.SearchTransitionView) view).searchBarElement();
        }
        return null;
    }

    /**
     * viewForTab builds the view before bindSubviews, so a newly built tab is bound. The review
     * tab is refreshed each time it is shown, and willShow runs before the view becomes visible.
     */
    void showTab(int index)
    {
        View view = viewForTab(index);
        bindSubviews();
        if (view instanceof RecordSurveyReviewView) {
            ((RecordSurveyReviewView) view).refresh();
        }
        if (view instanceof RecordSurveyViewModel.View) {
            ((RecordSurveyViewModel.View) view).willShow();
        }
        if (view != null) {
            showView(view);
        }
    }

    View viewForTab(int index)
    {
        return tabViews.get(index).get();
    }

    /**
     * A view is attached on its first showing and given the stored insets, because insets
     * dispatched earlier never reached it. Then only that child is left visible, and showing the
     * sightings tab may trigger the no-location warning.
     */
    void showView(View view)
    {
        if (view.getParent() == null) {
            contentView().addView(view);
            if (windowInsets != null) {
                view.dispatchApplyWindowInsets(windowInsets);
            }
        }
        for (View child : ViewUtil.children(contentView())) {
            child.setVisibility(child == view ? VISIBLE : GONE);
        }
        if (view instanceof RecordSurveySightingsView) {
            warnAboutNoLocationIfNeeded();
        }
    }

    /**
     * These look their views up by id on each call rather than caching them.
     */
    TabView tabView()
    {
        return findViewById(R.id.tabs);
    }

    FrameLayout contentView()
    {
        return findViewById(R.id.content);
    }

    View surveyStatusView()
    {
        return findViewById(R.id.survey_status);
    }

    TextView surveyStatusTextView()
    {
        return findViewById(R.id.survey_status_text);
    }

    @Override
    public void willPush()
    {

    }

    @Override
    public void didPush()
    {
        // Tracking starts here if its conditions hold. The Location tab's map is built if needed
        // and given onCreate(null) and onResume, because a screen pushed after the activity
        // started misses those lifecycle calls. The screen is brightened when the user's setting
        // asks for it.
        updateLocationTrackingState();
        locationView.get().mapView().onCreate(null);
        locationView.get().mapView().onResume();
        if (Settings.adjustBrightness(getContext())) {
            setFullBrightness(true);
        }
    }

    @Override
    public void willHide()
    {

    }

    @Override
    public void didHide()
    {

    }

    @Override
    public void willShow()
    {
        ViewUtil.focusRoot(this);
    }

    @Override
    public void willPop()
    {
        // The map extent is saved before the map is paused, while the map is still live.
        locationView.get().saveMapExtent();
        locationView.get().mapView().onPause();
    }

    @Override
    public void didPop()
    {
        // Tears down the map and its track update executor, stops location updates, disconnects
        // the client and, when the setting applies, hands brightness back to the system.
        locationView.get().mapView().onDestroy();
        locationView.get().trackUpdateExecutor.shutdown();
        stopTrackingLocation();
        disconnectGoogleApiClient();
        if (Settings.adjustBrightness(getContext())) {
            setFullBrightness(false);
        }
    }

    @Override
    public boolean handleBack()
    {
        // Back is always consumed and a choice dialog is shown instead. Choice 0 saves and leaves,
        // choice 1 asks for confirmation before deleting, and choice 2, Continue editing, matches
        // no case, so the dialog simply closes.
        new AlertDialog.Builder(getContext())
                .setTitle("You have not completed this survey")
                .setItems(
                        new String[]{"Save for later", "Delete survey", "Continue editing"},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    case 0:
                                        model.save(true);
                                        popToHome();
                                        break;
                                    case 1:
                                        confirmDeleteAndClose();
                                        break;
                                }
                            }
                        }
                )
                .show();
        return true;
    }

    private void confirmDeleteAndClose()
    {
        // Only the positive button deletes the survey and leaves; Cancel keeps everything.
        new AlertDialog.Builder(getContext())
                .setTitle("Are you sure you want to delete this survey")
                .setPositiveButton("I'm Sure, Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        model.delete();
                        popToHome();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    public void popToHome()
    {
        // Walks down from the entry below the top and pops to the first view that is not a
        // ProgramSelectionView; for example, [Home, ProgramSelection, RecordSurvey] pops to Home.
        // With no such view below, nothing is popped.
        List<View> stack = navigationView.stack;
        for (int i = stack.size() - 2; i >= 0; i--) {
            View view = stack.get(i);
            if (!(view instanceof ProgramSelectionView)) {
                navigationView.popToView(view, true);
                break;
            }
        }
    }

    void setFullBrightness(boolean fullBrightness)
    {
        // Acts only when the context is an Activity; BRIGHTNESS_OVERRIDE_NONE hands brightness
        // back to the system setting.
        if (getContext() instanceof Activity) {
            Activity activity = (Activity) getContext();
            WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
            attributes.screenBrightness = fullBrightness ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            activity.getWindow().setAttributes(attributes);
        }
    }

    private void disconnectGoogleApiClient()
    {
        // Nulling the client makes the next startTrackingLocation build and connect a new one.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
            googleApiClient = null;
        }
    }

    /// Track location

    public void updateLocationTrackingState()
    {
        // The single place where tracking is re-evaluated: tab changes, push, pause, resume,
        // client connection and permission results all come through here.
        if (shouldTrackLocation()) {
            startTrackingLocation();
        }
        else stopTrackingLocation();
    }

    /**
     * Asks the hosting MainActivity whether it is paused; an unknown host counts as paused.
     */
    private boolean isActivityPaused()
    {
        // When there is no root view, or the root's activity is not a MainActivity, the screen is
        // treated as paused.
        RootView rootView = ViewUtil.root(this);
        if (rootView != null) {
            Activity activity = rootView.activity;
            if (activity instanceof MainActivity) {
                return ((MainActivity) activity).isPaused();
            }
        }
        return true;
    }

    private boolean shouldTrackLocation()
    {
        // A paused host never tracks; otherwise tracking runs on the Location tab, or on any tab
        // when sighting locations are enabled.
        if (isActivityPaused()) { return false; }
        return model.selectedTabIndex.is(RecordSurveyViewModel.TAB_LOCATION) || model.isSightingLocationsEnabled();
    }

    private void startTrackingLocation()
    {
        // The first call only builds and connects the client and then returns; onConnected comes
        // back through updateLocationTrackingState to reach the request below. A failed connection
        // drops the client and retries after 3000 ms on this view's handler.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(getContext())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle)
                        {
                            updateLocationTrackingState();
                        }

                        @Override
                        public void onConnectionSuspended(int i)
                        {
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult)
                        {
                            googleApiClient = null;
                            getHandler().postDelayed(() -> updateLocationTrackingState(), 3000);
                        }
                    })
                    .build();
            googleApiClient.connect();
            return;
        }
        // Until the client connects and the view is attached to a root, this call does nothing and
        // waits for a later re-evaluation.
        if (!googleApiClient.isConnected()) return;
        if (ViewUtil.root(this) == null) return;
        // Without permission it asks, unless the user earlier chose No Thanks, and returns; the
        // permission result calls back into updateLocationTrackingState.
        if (!hasLocationPermission()) {
            requestLocationPermission(false);
            return;
        }
        // The existing listener is reused, so repeated calls request updates with the same
        // listener.
        if (locationListener == null) locationListener = new LocationListenerImpl(this);
        // High accuracy with both intervals at 2000 ms asks for a fix about every 2 seconds, and
        // no more often than that.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(2000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setFastestInterval(2000);
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationListener);
        } catch (SecurityException e) {
            L.error(e);
        }
    }

    /**
     * The host must forward results here. Only the first grant result is read, and an empty result
     * array is ignored. A grant restarts tracking. A denial either shows the rationale or, when
     * the system will no longer show one, records DENIED_CANNOT_REQUEST. Route tracking is then
     * re-evaluated so a pending start either proceeds or fails.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE && grantResults.length > 0) {
            switch (grantResults[0]) {
                case PackageManager.PERMISSION_GRANTED:
                    locationPermissionState = LocationPermissionState.GRANTED;
                    updateLocationTrackingState();
                    break;
                case PackageManager.PERMISSION_DENIED:
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            ViewUtil.root(this).activity,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    )) {
                        locationPermissionState = LocationPermissionState.SHOWING_RATIONALE;
                        showLocationRequestPermissionRationale();
                    }
                    else {
                        locationPermissionState = LocationPermissionState.DENIED_CANNOT_REQUEST;
                    }
                    break;
            }
            updateRouteTrackingState();
        }
        // For notifications, a grant re-runs both kinds of tracking. A denial with a rationale
        // explains and can ask again; otherwise the app stops asking and re-runs route tracking,
        // which then starts the service without that permission.
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE && grantResults.length > 0) {
            switch (grantResults[0]) {
                case PackageManager.PERMISSION_GRANTED:
                    updateLocationTrackingState();
                    updateRouteTrackingState();
                    break;
                case PackageManager.PERMISSION_DENIED:
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            ViewUtil.root(this).activity,
                            Manifest.permission.POST_NOTIFICATIONS
                    )) {
                        showNotificationRequestPermissionRationale();
                    }
                    else {
                        canRequestNotificationPermission = false;
                        updateRouteTrackingState();
                    }
                    break;
            }
        }
    }

    private void requestLocationPermission(boolean evenIfDenied)
    {
        // Automatic requests (evenIfDenied false) are suppressed for good once the deny_location
        // preference is set.
        if (!evenIfDenied && Settings.prefs(getContext()).getBoolean("deny_location", false)) {
            return;
        }
        // Requests only from UNKNOWN and moves to REQUESTING, so repeated calls while a request is
        // pending do not stack system dialogs.
        if (locationPermissionState == LocationPermissionState.UNKNOWN) {
            locationPermissionState = LocationPermissionState.REQUESTING;
            ActivityCompat.requestPermissions(
                    ViewUtil.root(this).activity,
                    new String[]{ Manifest.permission.ACCESS_FINE_LOCATION },
                    LOCATION_PERMISSION_REQUEST_CODE
            );
        }
    }

    private boolean hasLocationPermission()
    {
        // Checks only fine location; coarse-only access counts as not granted.
        return
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED;
    }

    public void showLocationRequestPermissionRationale()
    {
        new AlertDialog.Builder(getContext())
                .setTitle("Location access")
                .setMessage("Birdata is requesting your location in order to assist with entering your survey location.")
                .setPositiveButton("OK", (di, i) -> {
                    RootView rootView = ViewUtil.root(this);
                    if (rootView != null) {
                        locationPermissionState = LocationPermissionState.UNKNOWN;
                        requestLocationPermission(true);
                    }
                })
                .setNegativeButton("No Thanks", (di, i) -> {
                    // Persisted, so automatic requests from startTrackingLocation stop for good.
                    // A pending route-tracking start fails with a message; a later one can still ask.
                    Settings.prefs(getContext()).edit().putBoolean("deny_location", true).apply();
                    // DENIED_CANNOT_REQUEST makes a tracked-route start in STARTING or RESUMING
                    // fail with a message, and that path resets the state to UNKNOWN itself.
                    locationPermissionState = LocationPermissionState.DENIED_CANNOT_REQUEST;
                    updateRouteTrackingState();
                    // When no route start acted on the denial, the state is reset here, so it
                    // never stays at DENIED_CANNOT_REQUEST.
                    if (locationPermissionState == LocationPermissionState.DENIED_CANNOT_REQUEST) {
                        locationPermissionState = LocationPermissionState.UNKNOWN;
                    }
                })
                .show();
    }

    public boolean gpsPresent()
    {
        // True when the device lists a GPS provider, whether or not it is switched on.
        LocationManager lm = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = lm.getAllProviders();
        return providers.contains(LocationManager.GPS_PROVIDER);
    }

    public boolean gpsEnabled()
    {
        // True only when the GPS provider is currently switched on.
        LocationManager lm = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void showCannotTrackRouteMessage()
    {
        // Reasons are checked in order (no GPS, GPS off, no permission) and the first one that
        // fails picks the message and buttons; when all three pass, no dialog is shown.
        boolean permissionOK = hasLocationPermission();

        AlertDialog.Builder b = new AlertDialog.Builder(getContext());
        b.setTitle("Cannot track survey route");

        if (!gpsPresent()) {
            b.setMessage("Birdata cannot track your survey route because this device does not have GPS functionality.");
            b.setPositiveButton("OK", null);
            b.show();
        }
        else if (!gpsEnabled()) {
            b.setMessage("Birdata cannot track your survey route because location services have been disabled on this device." +
                    " To fix this problem, update your settings to enable location services.");
            b.setPositiveButton("Open Location Settings", (di, i) -> {
                getContext().startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            });
            b.setNegativeButton("Cancel", null);
            b.show();
        }
        else if (!permissionOK) {
            b.setMessage("Birdata cannot track your survey route because it does not have permission to access your location." +
                    " To fix this problem, update your settings to grant Birdata access to your location.");
            b.setPositiveButton("Open Settings", (di, i) -> {
                // Opens this app's own details page in the system settings, built from a package:
                // URI with the app's package name.
                Intent intent = new Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getContext().getPackageName())
                );
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            });
            b.setNegativeButton("Cancel", null);
            b.show();
        }
    }

    private boolean hasNotificationPermission()
    {
        // Below Android 13 (TIRAMISU) notifications need no runtime permission, so they count as
        // granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED;
    }

    private void requestNotificationPermission()
    {
        ActivityCompat.requestPermissions(
                ViewUtil.root(this).activity,
                new String[]{ Manifest.permission.POST_NOTIFICATIONS },
                NOTIFICATION_PERMISSION_REQUEST_CODE
        );
    }

    private void showNotificationRequestPermissionRationale()
    {
        // Does nothing below Android 13; OK requests the permission again only while the view is
        // attached.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        new AlertDialog.Builder(getContext())
                .setTitle("Notification Permissions")
                .setMessage(
                        "In order to track your survey route reliably, Birdata needs permission to display an app notification while the survey is in progress."
                )
                .setPositiveButton("OK", (di, i) -> {
                    RootView rootView = ViewUtil.root(this);
                    if (rootView != null) {
                        ActivityCompat.requestPermissions(
                                rootView.activity,
                                new String[]{ Manifest.permission.POST_NOTIFICATIONS },
                                NOTIFICATION_PERMISSION_REQUEST_CODE
                        );
                    }
                })
                .show();
    }

    private Field<?> findField(String path)
    {
        // Takes a path of the form prefix.name and resolves only the second segment. For example,
        // sighting.photos looks up photos in an open sighting detail view, or failing that an open
        // mortality view. A survey path searches the survey's fields, and any other prefix or no
        // open sighting view gives null.
        if (path == null) return null;
        if (path.startsWith("sighting.")) {
            SightingDetailsView sightingView = navigationView.findView(SightingDetailsView.class);
            if (sightingView != null) {
                String pathInSighting = path.split("\\.")[1];
                return Field.lookupPath(sightingView.getModel().getFields().get(), pathInSighting);
            }
            SightingMortalityDetailsView mortalityView = navigationView.findView(SightingMortalityDetailsView.class);
            if (mortalityView != null) {
                String pathInDeath = path.split("\\.")[1];
                return Field.lookupPath(mortalityView.getModel().getFields().get(), pathInDeath);
            }
        }
        else if (path.startsWith("survey.")) {
            String pathInSurvey = path.split("\\.")[1];
            return Field.lookupPath(model.allFields.get(), pathInSurvey);
        }
        return null;
    }

    public void handlePickMultipleVisualMedia(List<Uri> uris)
    {
        // The target field is the one whose path was stored in preferences before the picker
        // opened, not the one currently on screen.
        String lastSelectedFieldPath = Settings.prefs(getContext()).getString(
                "last_image_picker_field_path",
                null
        );
        Field<?> field = findField(lastSelectedFieldPath);
        if (field instanceof MediaField) {
            MediaField mediaField = (MediaField) field;
            // Starts from a copy of the existing ids (null counts as empty). Each image is saved
            // under a new random UUID and queued for upload, and any image that fails is skipped
            // without affecting the rest. For example, 2 existing ids and 3 picks with 1 failure
            // leave 4 ids, set on the field in a single write at the end.
            List<? extends UUID> existing = mediaField.value.get();
            if (existing == null) existing = Collections.emptyList();
            List<UUID> media = new ArrayList<>(existing);
            for (Uri uri : uris) {
                UUID uuid = UUID.randomUUID();
                try {
                    MediaField.Companion.saveImage(getContext(), uri, uuid);
                    UploadMediaManager.INSTANCE.addMedia(uuid);
                    media.add(uuid);
                } catch (Exception e) {
                    L.error(e);
                }
            }
            mediaField.value.set(media);
        }
        else {
            L.warn("Couldn't find media field for image picker result");
        }
    }

    public void stopTrackingLocation()
    {
        // Updates are removed only when a connected client and a listener both exist; the listener
        // is always dropped and unlinked, so any callback still in flight is ignored.
        if (!(googleApiClient == null || !googleApiClient.isConnected() || locationListener == null)) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
        }
        if (locationListener != null) {
            locationListener.view = null;
            locationListener = null;
        }
    }

    public void updateRouteTrackingState()
    {
        // Acts only for tracked-route surveys: STARTING or RESUMING start the service, PAUSED
        // stops it, and every other state leaves it alone.
        if (model.locationEntryStyle() == RecordSurveyViewModel.LocationEntryStyle.TRACKED_ROUTE) {
            switch (model.surveyActivityState.get()) {
                case STARTING:
                case RESUMING:
                    startRouteTracking();
                    break;
                case PAUSED:
                    stopRouteTracking();
                    break;
            }
        }
    }

    public void startRouteTracking()
    {
        // Missing or disabled GPS fails the transition and explains why. A missing permission that
        // can no longer be requested also fails, and the state is reset to UNKNOWN so a later
        // start may ask again. Otherwise the permission is requested and this returns; the result
        // callback then re-runs route tracking.
        if (gpsPresent() && gpsEnabled()) {
            if (!hasLocationPermission()) {
                if (locationPermissionState == LocationPermissionState.DENIED_CANNOT_REQUEST) {
                    model.transitionActivityState(false);
                    showCannotTrackRouteMessage();
                    locationPermissionState = LocationPermissionState.UNKNOWN;
                }
                else {
                    requestLocationPermission(true);
                }
                return;
            }
            // Notification permission is asked for only while still askable; after a permanent
            // denial the service starts anyway.
            if (!hasNotificationPermission() && canRequestNotificationPermission) {
                requestNotificationPermission();
                return;
            }
            Context context = getContext();
            Intent serviceIntent = new Intent(context, TrackSurveyRouteService.class);
            // The service is told which survey to record through its UUID; the transition is then
            // reported as succeeded.
            serviceIntent.putExtra("survey_uuid", model.uuid.toString());
            context.startForegroundService(serviceIntent);
            model.transitionActivityState(true);
        }
        else {
            model.transitionActivityState(false);
            showCannotTrackRouteMessage();
        }
    }

    public void stopRouteTracking()
    {
        Context context = getContext();
        Intent serviceIntent = new Intent(context, TrackSurveyRouteService.class);
        context.stopService(serviceIntent);
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        // Hierarchy state is saved only for tabs that have been built, keyed by their position in
        // tabViews. It goes into this bundle because the dispatch overrides below keep the
        // framework from saving the children itself.
        SparseArray childStates = new SparseArray<>(tabViews.size());
        int tab = 0;
        for (Lazy<? extends View> lazy : tabViews) {
            if (lazy.created()) {
                SparseArray<Parcelable> states = new SparseArray<Parcelable>();
                lazy.get().saveHierarchyState(states);
                childStates.put(tab, states);
            }
            tab++;
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable("super", super.onSaveInstanceState());
        // The whole model is serialized into the bundle; the API client is not and is rebuilt on
        // demand.
        bundle.putSerializable("model", model);
        bundle.putBoolean("mapCreated", mapCreated);
        bundle.putSparseParcelableArray("childStates", childStates);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("super"));
        model = (RecordSurveyViewModel) bundle.getSerializable("model");
        mapCreated = bundle.getBoolean("mapCreated");
        // Each tab with saved state is rebuilt, restored and attached hidden; tabs without state
        // stay unbuilt. bind then reconnects the restored model to the UI and subscriptions.
        SparseArray childStates = bundle.getSparseParcelableArray("childStates");
        if (childStates != null) {
            int tab = 0;
            for (Lazy<? extends View> lazy : tabViews) {
                SparseArray<Parcelable> states = (SparseArray<Parcelable>) childStates.get(tab);
                if (states != null) {
                    View view = lazy.get();
                    view.restoreHierarchyState(states);
                    if (view.getParent() == null) contentView().addView(view);
                    view.setVisibility(GONE);
                }
                tab++;
            }
        }
        bind(model);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container)
    {
        // Restores only this view's own state; the children's states travel inside the bundle
        // above, keyed by tab.
        dispatchThawSelfOnly(container);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container)
    {
        // Saves only this view's own state, so the children's hierarchy states are captured by
        // onSaveInstanceState instead.
        dispatchFreezeSelfOnly(container);
    }

    /// Map view lifecycle

    @Override
    public void onCreate(Bundle bundle)
    {
        L.debug("CREATE");
        // Forwards activity creation to the map view, building the Location tab if it does not yet
        // exist.
        locationView.get().mapView().onCreate(bundle);
    }

    @Override
    public void onLowMemory()
    {
        L.debug("LOW MEMORY");
        locationView.get().mapView().onLowMemory();
    }

    @Override
    public void onDestroy()
    {
        L.debug("DESTROY");
        // Activity destruction tears down the map and its executor and disconnects the client;
        // location updates are not removed here, unlike didPop.
        locationView.get().mapView().onDestroy();
        locationView.get().trackUpdateExecutor.shutdown();
        disconnectGoogleApiClient();
    }

    @Override
    public void onPause()
    {
        L.debug("PAUSE");
        // Tracking is re-evaluated, which stops updates once the host reports itself paused.
        // Autosave is halted and the survey saved, then the map pauses, with any failure passed to
        // L.error instead of being thrown.
        updateLocationTrackingState();
        model.stopAutosave();
        model.save(false);
        try { locationView.get().mapView().onPause(); } catch (Exception e) { L.error(e); }
    }

    @Override
    public void onResume()
    {
        L.debug("RESUME");
        // A failure while resuming the map is reported to Sentry rather than thrown, so autosave
        // and tracking still restart.
        try {
            locationView.get().mapView().onResume();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        model.startAutosave();
        updateLocationTrackingState();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        // Puts the map view's own state into the activity's bundle, separate from this view's
        // saved state.
        locationView.get().mapView().onSaveInstanceState(bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a successful quiz result is examined, and then only its passed extra is read.
        if (resultCode == Activity.RESULT_OK && requestCode == QUIZ_PASSED_REQUEST_CODE) {
            L.debug("Quiz passed result: " + data.getBooleanExtra("passed", false));
        }
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets)
    {
        // This view pads itself left, top and right for the system bars and cutout, with no bottom
        // padding. The insets passed down have their top consumed, so with a 24 px top inset this
        // view pads 24 px and its children see 0. They are stored for tab views attached later.
        Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        setPadding(systemBarsInsets.left, systemBarsInsets.top, systemBarsInsets.right, 0);
        windowInsets = insets.inset(0, systemBarsInsets.top, 0, 0);
        return super.onApplyWindowInsets(windowInsets);
    }

    /**
     * UNKNOWN allows a new request, REQUESTING marks one in flight, SHOWING_RATIONALE covers the
     * explanation dialog, DENIED_CANNOT_REQUEST means asking is pointless until it is reset, and
     * GRANTED follows a grant.
     */
    enum LocationPermissionState
    {
        UNKNOWN,
        REQUESTING,
        SHOWING_RATIONALE,
        DENIED_CANNOT_REQUEST,
        GRANTED
    }

    /**
     * Static, so it holds the screen only through a field that stopTrackingLocation clears.
     */
    static class LocationListenerImpl implements LocationListener
    {
        RecordSurveyView view;

        LocationListenerImpl(RecordSurveyView view)
        {
            this.view = view;
        }

        @Override
        public void onLocationChanged(Location location)
        {
            // The field is read once into a local, so the null check and the write use the same
            // value; each fix is stored as a Coord in the model's myLocation.
            RecordSurveyView view = this.view;
            if (view == null) return;
            view.model.myLocation.set(new Coord(location));
        }

        public void onStatusChanged(String provider, int status, Bundle extras) { }
        public void onProviderEnabled(String provider) { }
        public void onProviderDisabled(String provider) { }
    }
}
