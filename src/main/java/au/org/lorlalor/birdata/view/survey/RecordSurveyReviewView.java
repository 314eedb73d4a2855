/*
 * Builds the final review screen of a survey recording as a scrolling list and handles submitting
 * the survey. bind stores the view model once and calls refresh, which rebuilds the row list from
 * model state, tells the adapter to redraw, and rewires the submit button. The inner Adapter turns
 * each row into one of four row views and reuses recycled ones. The route rows' listeners change
 * the model and then call refresh, so every redraw starts again from the model. Submitting goes
 * from a confirm dialog to checkQuizThenSubmit, then to a quiz dialog, performSubmit, or a queued
 * later upload; after submit or queuing, the model is deleted.
 */
package au.org.lorlalor.birdata.view.survey;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import au.org.lorlalor.birdata.R;
import au.org.lorlalor.birdata.UploadSurveyManager;
import au.org.lorlalor.birdata.extensions.Program;
import au.org.lorlalor.birdata.extensions.mortality.MortalityExtension;
import au.org.lorlalor.birdata.model.SharedSite;
import au.org.lorlalor.birdata.model.field.TextField;
import au.org.lorlalor.birdata.util.L;
import au.org.lorlalor.birdata.util.Util;
import au.org.lorlalor.birdata.util.ValidationMessage;
import au.org.lorlalor.birdata.util.ViewUtil;
import au.org.lorlalor.birdata.view.SectionView;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kotlin.Unit;

/**
 * Review screen driven through RecordSurveyViewModel.View: nothing shows real content until bind
 * supplies a model and refresh has filled items.
 */
public class RecordSurveyReviewView extends FrameLayout implements RecordSurveyViewModel.View {
    /**
     * Null until the first bind call; refresh logs a warning and does nothing while it is null,
     * and bind ignores every later model.
     */
    RecordSurveyViewModel model;
    /**
     * Replaced wholesale on each refresh with the model's current errors; the row list copies from
     * it, so rows never read this field directly.
     */
    List<ValidationMessage> errors = Collections.emptyList();
    List<ValidationMessage> warnings = Collections.emptyList();
    /**
     * Blocks a second confirm dialog from rapid taps on submit; the dialog's dismiss listener
     * clears it whichever button closes the dialog.
     */
    boolean ignoreClicks = false;

    public RecordSurveyReviewView(Context context) {
        super(context);
        init();
    }

    /**
     * One list row; message is set only for ERROR, WARNING and INFO rows, while the other types
     * fetch their content from the model each time the row is drawn.
     */
    static class Item {
        enum Type {
            ROUTE_FINISH,
            ROUTE_TYPE,
            ERROR, WARNING, INFO, SURVEY_SUMMARY, SIGHTING_SUMMARY, MORTALITY_PROMPT
        }

        Item(Type type) {
            this.type = type;
        }

        Item(Type type, ValidationMessage message) {
            this.type = type;
            this.message = message;
        }

        /**
         * Chooses both the row layout (via getItemViewType) and, for text rows, the title and
         * colour.
         */
        Type type;
        ValidationMessage message;
    }

    /**
     * Row order in this list is the order on screen; refresh clears and refills it, and the
     * adapter reads it live by position.
     */
    List<Item> items = new ArrayList<>();

    /**
     * The adapter is created once here; it holds no copy of the rows and always reads the items
     * field, so refresh only needs to notify it.
     */
    private void init() {
        inflate(getContext(), R.layout.record_survey_review, this);
        setId(R.id.record_survey_review_view);
        mainSection().setFrameColor(getResources().getColor(R.color.dark_blue));
        mainSection().setTitleText("Survey Summary");
        mainSection().setTitleIcon(R.drawable.survey_details);
        listView().setAdapter(new Adapter());
    }

    /**
     * Reached only from the OK button of the success dialog, which cannot be cancelled or
     * dismissed by touching outside, so the model is deleted only once the user acknowledges the
     * upload.
     */
    private void afterSuccessfulSubmit() {
        model.delete();
    }

    /**
     * Pauses survey activity before any dialog, then picks one of three outcomes: queue the upload
     * if media is still uploading, show the quiz dialog if the model names a required quiz, or
     * submit now.
     */
    private void checkQuizThenSubmit() {
        model.pauseSurveyActivity();

        // While media is still uploading, no direct submit is tried; the notice is shown and the
        // survey is queued, and queuing deletes the model.
        if (model.mediaIsUploading()) {
            new AlertDialog.Builder(getContext())
                .setTitle("Survey upload")
                .setMessage("Media (e.g. photos) for this survey are still uploading. Your survey will be automatically submitted after these uploads have completed. (Note: this can take several hours in some cases.)")
                .setNeutralButton("OK", null)
                .show();
            scheduleSurveyAndClose();
        }
        else {
            // Indeterminate progress dialog; whichever path follows (quiz or performSubmit) is
            // responsible for dismissing it.
            ProgressDialog dialog = ProgressDialog.show(getContext(), "Uploading survey", null, true);

            model.requiredQuizName().success(quizName -> {
                // A null quiz name means no quiz is needed, so submission goes ahead with the same
                // progress dialog.
                if (quizName == null) {
                    performSubmit(dialog);
                }
                else {
                    // The quiz dialog belongs to the enclosing RecordSurveyView, found by
                    // searching from the view root; in this branch the survey is not submitted.
                    dialog.dismiss();
                    ViewUtil.root(this).findView(RecordSurveyView.class).showQuizDialog(quizName);
                }
            });
        }
    }

    /**
     * Dismisses the progress dialog on both outcomes before showing a result dialog; on success
     * the model is kept until the user presses OK, on failure the survey is queued for later.
     */
    private void performSubmit(ProgressDialog dialog) {
        model.submit()
            .success(v -> {
                dialog.dismiss();
                new AlertDialog.Builder(getContext())
                    .setTitle("Survey submitted")
                    .setMessage("Your survey has been successfully submitted")
                    .setCancelable(false)
                    .setNeutralButton("OK", (d, which) -> afterSuccessfulSubmit())
                    .show()
                    .setCanceledOnTouchOutside(false);
            })
            .fail(e -> {
                // A failure is logged and reported to Sentry, then handled the same way as the
                // media-uploading case: the user is told and the survey is queued.
                L.error(e);
                Sentry.captureException(e);
                dialog.dismiss();
                new AlertDialog.Builder(getContext())
                    .setTitle("Survey upload")
                    .setMessage("Your survey couldn't be uploaded right now, but will automatically be uploaded later. If the problem persists, try again later or contact technical support on support@survey-app.example")
                    .setNeutralButton("OK", null)
                    .show();
                scheduleSurveyAndClose();
            });
    }

    /**
     * toSurvey is read before model.delete() runs, so the queued survey is built from the model's
     * data before it is deleted; schedule is called right after add so the new entry is included.
     */
    private void scheduleSurveyAndClose() {
        UploadSurveyManager.INSTANCE.add(model.toSurvey());
        UploadSurveyManager.INSTANCE.schedule();
        model.delete();
    }

    /**
     * Rebuilds the whole row list and the submit button state from the model; every route or
     * location control on this screen calls it after changing the model.
     */
    public void refresh() {
        if (model == null) {
            L.warn("Attempted to refresh RecordSurveyReviewView with null model");
            return;
        }

        // Runs before errors and warnings are collected, so validation sees the route type for the
        // current finish location and sightings.
        model.updateRouteType();
        errors = model.errors(true);
        warnings = model.warnings();
        items.clear();

        Program program = model.program();
        // Route rows appear only for route-based entry. The route type row also needs programs
        // whose existing routes come from shared sites and a chosen finish location; with no
        // finish location yet, only the finish row is shown.
        if (model.locationEntryStyle() == RecordSurveyViewModel.LocationEntryStyle.ROUTE_BASED) {
            items.add(new Item(Item.Type.ROUTE_FINISH));
            if (program.existingRoutesDefinedBySharedSites() && model.finishLocation != null) {
                items.add(new Item(Item.Type.ROUTE_TYPE));
            }
        }

        // Order of row groups: route rows, errors, warnings, info notes, the optional mortality
        // prompt, then the two summaries last.
        for (ValidationMessage error : errors) {
            items.add(new Item(Item.Type.ERROR, error));
        }
        for (ValidationMessage warning : warnings) {
            items.add(new Item(Item.Type.WARNING, warning));
        }

        for (ValidationMessage message : model.infoMessages()) {
            items.add(new Item(Item.Type.INFO, message));
        }

        if (MortalityExtension.Companion.showMortalityPrompt(model)) {
            items.add(new Item(Item.Type.MORTALITY_PROMPT));
        }

        items.add(new Item(Item.Type.SURVEY_SUMMARY));
        items.add(new Item(Item.Type.SIGHTING_SUMMARY));

        ((BaseAdapter)listView().getAdapter()).notifyDataSetChanged();

        // A disabled button is also drawn at half opacity so the blocked state is visible.
        submitButton().setEnabled(model.canSubmit());
        submitButton().setAlpha(model.canSubmit() ? 1.0f : 0.5f);
        // The listener is replaced on every refresh; only the latest one is active, and it still
        // checks ignoreClicks against a second dialog.
        submitButton().setOnClickListener(v -> {
            if (!ignoreClicks) {
                ignoreClicks = true;
                new AlertDialog.Builder(getContext())
                    .setMessage("Are you sure you wish to submit this survey?")
                    .setPositiveButton("Submit", (d, which) -> checkQuizThenSubmit())
                    .setNegativeButton("Cancel", null)
                    .setOnDismissListener(d -> ignoreClicks = false)
                    .show();
            }
        });
    }

    /**
     * Only the first model is kept; a later bind with another model returns without refreshing.
     */
    @Override
    public void bind(RecordSurveyViewModel model) {
        if (this.model != null) {
            return;
        }

        this.model = model;
        refresh();
    }

    SectionView mainSection() {
        return findViewById(R.id.main);
    }

    ListView listView() {
        return findViewById(R.id.summary);
    }

    Button submitButton() {
        return findViewById(R.id.submit_button);
    }

    /**
     * Row view type ids; ListView uses them as indices for recycling, so they must stay between 0
     * and getViewTypeCount() - 1.
     */
    final int VIEW_TYPE_TEXT = 0;
    final int VIEW_TYPE_ROUTE_FINISH = 1;
    final int VIEW_TYPE_ROUTE_TYPE = 2;
    final int VIEW_TYPE_MORTALITY_PROMPT = 3;

    class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Rows are drawn straight from items by position, so neither the item object nor a stable
         * id is provided.
         */
        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // ERROR, WARNING, INFO, SURVEY_SUMMARY and SIGHTING_SUMMARY all share the plain text
            // row.
            switch (items.get(position).type) {
                case ROUTE_FINISH: return VIEW_TYPE_ROUTE_FINISH;
                case ROUTE_TYPE: return VIEW_TYPE_ROUTE_TYPE;
                case MORTALITY_PROMPT: return VIEW_TYPE_MORTALITY_PROMPT;
                default: return VIEW_TYPE_TEXT;
            }
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // A recycled view passed in comes from a row of the same view type, which is what
            // makes each cast below hold. Listeners are attached only when a row is first created;
            // they read the model, not the item, so a reused row stays correct.
            Item item = items.get(position);

            switch (getItemViewType(position)) {
                case VIEW_TYPE_ROUTE_FINISH: {
                    RouteFinishView v = (RouteFinishView)view;

                    if (v == null) {
                        v = new RouteFinishView(getContext());
                        // Takes the current device location as the finish point and refreshes;
                        // with a finish point set, refresh may now add the route type row.
                        v.useCurrentLocationButton.setOnClickListener(x -> {
                            model.finishLocation = model.myLocation.get();
                            refresh();
                        });
                        v.updateLocationButton.setOnClickListener(x -> {
                            // Opens the location editor on the shared model as a new screen; its
                            // finish callback refreshes so the row shows the chosen point. The
                            // callback is a Kotlin function, so it must return Unit.
                            SightingLocationView editor = new SightingLocationView(getContext());
                            editor.bind(model);
                            editor.setOnFinish(() -> {
                                refresh();
                                return Unit.INSTANCE;
                            });
                            ViewUtil.root(RecordSurveyReviewView.this).push(editor, true);
                        });
                    }

                    if (model.finishLocation == null) {
                        v.title.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                        v.text.setText("Please specify where you finished your survey.");
                        // The current-location shortcut is shown only when a device location is
                        // available.
                        v.useCurrentLocationButton.setVisibility(model.myLocation.is(null) ? View.GONE : View.VISIBLE);
                        v.updateLocationButton.setText("Select from map");
                    }
                    else {
                        v.title.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
                        v.text.setText("Finish point selected:\n" + model.finishLocation.toFormattedString());
                        v.useCurrentLocationButton.setVisibility(View.GONE);
                        v.updateLocationButton.setText("Edit finish point");
                    }

                    return v;
                }

                case VIEW_TYPE_ROUTE_TYPE: {
                    RouteTypeView v = (RouteTypeView)view;

                    if (v == null) {
                        v = new RouteTypeView(getContext());
                        // Choosing "existing" removes null from the route sites and takes the site
                        // only if exactly one real route is left. For example, sites {A, null}
                        // leave {A}, so route A is set. The existing completeness is kept only if
                        // A was already the route; otherwise it resets to UNKNOWN. Zero or several
                        // real routes give setRouteUnknown.
                        v.routeTypeSelection.setOnCheckedChangeListener((group, radioId) -> {
                            if (radioId == R.id.route_type_ad_hoc) {
                                model.setRouteAdhoc();
                            }
                            else if (radioId == R.id.route_type_existing) {
                                Set<SharedSite> sharedSites = new HashSet<>(model.routeSites());
                                sharedSites.remove(null);
                                if (sharedSites.size() == 1) {
                                    int siteId = sharedSites.iterator().next().getId();
                                    boolean routeChanged = model.getRouteId() != siteId;
                                    model.setRouteExisting(
                                        siteId,
                                        routeChanged ? RecordSurveyViewModel.RouteCompleteness.UNKNOWN : model.getRouteCompleteness()
                                    );
                                }
                                else {
                                    model.setRouteUnknown();
                                }
                            }
                            refresh();
                        });
                        // Changes only the completeness and keeps the current route id.
                        v.routeCompleteSelection.setOnCheckedChangeListener((group, radioId) -> {
                            if (radioId == R.id.route_complete_all_of_route) {
                                model.setRouteExisting(model.getRouteId(), RecordSurveyViewModel.RouteCompleteness.COMPLETE);
                            }
                            else if (radioId == R.id.route_complete_part_of_route) {
                                model.setRouteExisting(model.getRouteId(), RecordSurveyViewModel.RouteCompleteness.PARTIAL);
                            }
                            refresh();
                        });
                    }

                    // Copies the model's route state into the radio groups; check(-1) clears a
                    // group when the model holds no matching choice.
                    if (model.getRouteType() == RecordSurveyViewModel.RouteType.EXISTING) {
                        v.routeTypeSelection.check(R.id.route_type_existing);
                        if (model.getRouteCompleteness() == RecordSurveyViewModel.RouteCompleteness.COMPLETE) {
                            v.routeCompleteSelection.check(R.id.route_complete_all_of_route);
                        }
                        else if (model.getRouteCompleteness() == RecordSurveyViewModel.RouteCompleteness.PARTIAL) {
                            v.routeCompleteSelection.check(R.id.route_complete_part_of_route);
                        }
                        else {
                            v.routeCompleteSelection.check(-1);
                        }
                    }
                    else if (model.getRouteType() == RecordSurveyViewModel.RouteType.AD_HOC) {
                        v.routeTypeSelection.check(R.id.route_type_ad_hoc);
                    }
                    else {
                        v.routeTypeSelection.check(-1);
                    }

                    // Every optional part is hidden first, and the site cases below show only what
                    // applies, so a recycled row never keeps parts from its previous state.
                    v.routeTypeText.setVisibility(View.GONE);
                    v.routeTypeSelection.setVisibility(View.GONE);
                    v.routeCompleteSelection.setVisibility(View.GONE);
                    v.routeCompleteText.setVisibility(View.GONE);
                    v.incorrectBoundaryText.setVisibility(View.GONE);

                    // The route counts as settled when it is ad hoc, or when it is existing with a
                    // known completeness; this only picks the title colour.
                    boolean routeOkay = model.getRouteType() == RecordSurveyViewModel.RouteType.AD_HOC ||
                        model.getRouteType() == RecordSurveyViewModel.RouteType.EXISTING && model.getRouteCompleteness() != RecordSurveyViewModel.RouteCompleteness.UNKNOWN;
                    v.title.setTextColor(ContextCompat.getColor(getContext(), routeOkay ? R.color.blue : R.color.red));

                    // Route sites hold null for "outside any route". Cases: {null} means fully
                    // outside, so the survey is ad hoc; {A} means inside one route, so ask about
                    // completeness; {A, null} means partly inside, so ask ad hoc or existing;
                    // other sets with more than one entry mean several routes, so ad hoc. An empty
                    // set shows only the title.
                    Set<SharedSite> sites = model.routeSites();
                    if (sites.size() == 1) {
                        SharedSite site = sites.iterator().next();
                        if (site == null) {
                            v.routeTypeText.setText("This survey falls outside of any existing routes. It will be recorded as an ad-hoc route survey.");
                            v.routeTypeText.setVisibility(View.VISIBLE);
                        }
                        else {
                            v.routeCompleteText.setText("This survey falls inside the route " + site.getName() + "\n\nDid you survey all of the route?");
                            v.routeCompleteText.setVisibility(View.VISIBLE);
                            v.routeCompleteSelection.setVisibility(View.VISIBLE);
                        }
                    }
                    else if ((sites.size() == 2) && sites.contains(null)) {
                        SharedSite site = Util.first(sites, s -> s != null);
                        v.routeTypeText.setText("This survey lies partly inside the route “" + site.getName() + "”, but one or more sightings or the start/finish point do not lie inside the route boundary.\n\nDid you survey along an ad-hoc route, or is the boundary for route “" + site.getName() + "” not capturing all habitat available such as sand spits or rocks in water?");
                        v.routeTypeText.setVisibility(View.VISIBLE);
                        v.routeTypeSelection.setVisibility(View.VISIBLE);

                        // Completeness is asked only after the user picks "existing" for a
                        // partly-inside survey.
                        if (model.getRouteType() == RecordSurveyViewModel.RouteType.EXISTING) {
                            v.routeCompleteText.setText("Did you survey all of the route?");
                            v.routeCompleteText.setVisibility(View.VISIBLE);
                            v.routeCompleteSelection.setVisibility(View.VISIBLE);

                            // Once completeness is known for a partly-inside existing route, the
                            // user is told that the route boundary will be flagged.
                            if (model.getRouteCompleteness() != RecordSurveyViewModel.RouteCompleteness.UNKNOWN) {
                                v.incorrectBoundaryText.setText("The boundary for route “" + site.getName() + "” will be flagged for review. Please consider providing additional information in the survey comments to help us correct the route boundary.");
                                v.incorrectBoundaryText.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    else if (sites.size() > 1) {
                        // Null is skipped and names are sorted, so sites {B, A} display as "A, B".
                        List<String> names = new ArrayList<>();
                        for (SharedSite site : sites) {
                            if (site != null) {
                                names.add(site.getName());
                            }
                        }
                        Collections.sort(names);
                        String nameString = Util.join(", ", names);

                        v.routeTypeText.setText("This survey crosses multiple routes (" + nameString + "). It will be recorded as an ad-hoc survey");
                        v.routeTypeText.setVisibility(View.VISIBLE);
                    }

                    return v;
                }

                case VIEW_TYPE_MORTALITY_PROMPT: {
                    MortalityPromptView v = (MortalityPromptView)view;
                    // The notes listener is added once, to a new row.
                    boolean isNew = v == null;
                    if (isNew) {
                        v = new MortalityPromptView(getContext());
                    }

                    v.detail.setText(MortalityExtension.Companion.mortalityInfoString());
                    v.detail.setMovementMethod(LinkMovementMethod.getInstance());

                    // The notes field is read by the name "mortalityNotes" and cast to TextField,
                    // so the model must hold a text field under that name.
                    TextField mortalityNotesField = (TextField)model.field("mortalityNotes");
                    v.notes.setText(mortalityNotesField.value.get());
                    // On a recycled row the watcher is already attached, so the setText above runs
                    // it with the model's own value.
                    if (isNew) v.notes.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            String value = editable.toString();
                            // Writes only when the text differs, so the rebinding setText does not
                            // push an unchanged value back into the field.
                            if (!Objects.equals(mortalityNotesField.value.get(), value)) {
                                mortalityNotesField.value.set(value);
                            }
                        }
                    });

                    return v;
                }

                case VIEW_TYPE_TEXT: {
                    SummaryItemView v = (SummaryItemView)view;
                    if (v == null) {
                        v = new SummaryItemView(getContext());
                    }

                    // Item message is non-null here only for ERROR, WARNING and INFO, which is how
                    // refresh builds those rows; the summary rows ask the model for fresh text
                    // each time.
                    switch (item.type) {
                        case ERROR:
                            v.title.setText("Problem");
                            v.title.setTextColor(getResources().getColor(R.color.red));
                            v.details.setText(item.message.getMessage());
                            break;
                        case WARNING:
                            v.title.setText("Warning");
                            v.title.setTextColor(0xFFFF8800);
                            v.details.setText(item.message.getMessage());
                            break;
                        case INFO:
                            v.title.setText("Note");
                            v.title.setTextColor(getResources().getColor(R.color.blue));
                            v.details.setText(item.message.getMessage());
                            break;
                        case SURVEY_SUMMARY:
                            v.title.setText("Details");
                            v.title.setTextColor(getResources().getColor(R.color.blue));
                            v.details.setText(model.surveyDetailsSummary());
                            break;
                        case SIGHTING_SUMMARY:
                            v.title.setText("Sightings");
                            v.title.setTextColor(getResources().getColor(R.color.blue));
                            v.details.setText(model.sightingsSummary());
                            break;
                    }
                    return v;
                }
            }

            // Not reached while getItemViewType returns only the four constants handled above.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // Must match the number of VIEW_TYPE constants (0 to 3) for ListView recycling to
            // work.
            return 4;
        }
    }

    /**
     * Shared row for errors, warnings, notes and summaries: a coloured title above a detail text.
     */
    class SummaryItemView extends LinearLayout {
        TextView title;
        TextView details;

        public SummaryItemView(Context context) {
            super(context);

            inflate(getContext(), R.layout.record_survey_review_item, this);

            title = findViewById(R.id.title);
            details = findViewById(R.id.detail);
        }
    }

    /**
     * Row with mortality info text, which has clickable links via LinkMovementMethod, and an
     * editable notes box tied to the model's notes field.
     */
    class MortalityPromptView extends LinearLayout {
        TextView title;
        TextView detail;
        EditText notes;

        public MortalityPromptView(Context context) {
            super(context);

            inflate(getContext(), R.layout.record_survey_review_mortality_prompt_item, this);

            title = findViewById(R.id.title);
            detail = findViewById(R.id.detail);
            notes = findViewById(R.id.notes);
        }
    }

    /**
     * Route question row: both radio groups and their texts are hidden or shown by getView
     * depending on how the survey's sites fall across routes.
     */
    class RouteTypeView extends LinearLayout {
        TextView title;
        TextView routeTypeText;
        RadioGroup routeTypeSelection;

        TextView routeCompleteText;
        RadioGroup routeCompleteSelection;

        TextView incorrectBoundaryText;

        public RouteTypeView(Context context) {
            super(context);

            inflate(getContext(), R.layout.record_survey_review_route_type_item, this);

            title = findViewById(R.id.title);
            routeTypeText = findViewById(R.id.route_type_text);
            routeTypeSelection = findViewById(R.id.route_type_selection);
            routeCompleteText = findViewById(R.id.route_complete_text);
            routeCompleteSelection = findViewById(R.id.route_complete_selection);
            incorrectBoundaryText = findViewById(R.id.incorrect_boundary_text);
        }
    }

    /**
     * Finish point row with a status text and two buttons whose labels and visibility getView sets
     * from the finish location.
     */
    class RouteFinishView extends LinearLayout {
        TextView title;
        TextView text;
        Button useCurrentLocationButton;
        Button updateLocationButton;

        public RouteFinishView(Context context) {
            super(context);

            inflate(getContext(), R.layout.record_survey_review_route_finish_item, this);

            title = findViewById(R.id.title);
            text = findViewById(R.id.text);
            useCurrentLocationButton = findViewById(R.id.use_current_location_button);
            updateLocationButton = findViewById(R.id.update_location_button);
        }
    }
}
