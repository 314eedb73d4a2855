/*
 * Drives the app's real views under Robolectric, going from Home through program selection, the
 * survey's tabs, the sighting and field detail screens, and review. It relies on SurveyFlow
 * helpers such as recordSurvey, find, text, idle, chooseInDialog, dialogButton, clickRow,
 * rowTitles and descendants. Each test starts signed in and signs out afterwards. The screen
 * changes through root.currentView(), so most steps wait with idle for the expected view, text or
 * value before acting on it. The small static helpers placePoint, tab, addSighting, row and
 * fieldView turn user actions into calls on those views and on the survey model.
 */
package au.org.lorlalor.birdata.view.survey;

import static au.org.lorlalor.birdata.SurveyFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import au.org.lorlalor.birdata.R;
import au.org.lorlalor.birdata.view.HomeView;
import au.org.lorlalor.birdata.view.survey.ProgramSelectionView;
import au.org.lorlalor.birdata.view.RootView;
import au.org.lorlalor.birdata.view.SurveyListView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Recording a survey through its four tabs, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RecordSurveyTest {
    /**
     * The signed-in root view that every helper navigates from; it is replaced before each test.
     */
    private RootView root;

    @Before
    public void start() throws Exception {
        root = startSignedIn();
    }

    @After
    public void stop() {
        signOut();
    }

    /** What the location tab does on a long-press on the map, then naming the point. */
    static void placePoint(RecordSurveyView view, double lat, double lon, String name) {
        // Sets the point on the model directly rather than through a map gesture, then sets the
        // location name.
        view.model.surveyPointInfo.set(new RecordSurveyViewModel.SurveyPointInfo(new LatLng(lat, lon)));
        view.model.locationName.value.set(name);
    }

    static void tab(RecordSurveyView view, String title) throws Exception {
        // The tab is found by an exact match on its label text inside R.id.tabs, then clicked.
        find(view.findViewById(R.id.tabs), TextView.class, t -> t.getText().toString().equals(title)).performClick();
        idle(() -> true);
    }

    /** Types a search on the Sightings tab and picks the first species found. */
    static SightingDetailsView addSighting(RootView root, String search) throws Exception {
        // Opens species search from the Sightings tab of the current survey screen.
        root.currentView().findViewById(R.id.record_survey_sightings_view).findViewById(R.id.search_button).performClick();
        idle(() -> root.currentView() instanceof SpeciesSearchView);
        SpeciesSearchView search_ = (SpeciesSearchView) root.currentView();
        ((EditText) search_.findViewById(R.id.search)).setText(search);
        // Search results fill in as the model updates, so this waits until at least one result
        // exists before picking result 0.
        idle(() -> !search_.model.results.get().isEmpty());
        search_.itemSelected(0);
        idle(() -> true);
        if (!(root.currentView() instanceof SightingDetailsView)) {
            dialogButton(DialogInterface.BUTTON_POSITIVE); // "I'm sure" for a species out of range
        }
        // Either path, with or without the out-of-range confirmation, must end on the sighting
        // detail screen.
        idle(() -> root.currentView() instanceof SightingDetailsView);
        return (SightingDetailsView) root.currentView();
    }

    @Test
    public void aGeneralSurveyIsRecordedSubmittedAndListedInMySurveys() throws Exception {
        RecordSurveyView view = recordSurvey(root, "General Birdata Survey");
        assertEquals("birdata", view.model.program.code());
        placePoint(view, -33.8850, 151.2100, "Duck pond");

        tab(view, "Details");
        idle(() -> text(view, "Survey type") != null);
        ((android.view.View) text(view, "Survey type").getParent()).performClick();
        chooseInDialog("Incidental search");
        // Choosing the dialog entry by its label stores its code, incidental_search, on the model.
        assertEquals("incidental_search", view.model.surveyType.code());

        tab(view, "Sightings");
        // Fails the test if the no-location warning is showing, which it should not be once a
        // point is placed.
        dismissDialogsThatAsk();
        // The search text's leading number becomes the sighting count; a search for "3 magpie"
        // gives a count of 3, checked below.
        SightingDetailsView details = addSighting(root, "3 magpie");
        assertEquals("Australian Magpie", ((TextView) details.findViewById(R.id.species_title)).getText().toString());
        // The species shows below the title bar (TitleBar's one child, padded below the action bar).
        View bar = details.getTitleBar().getChildAt(0);
        // The species title's top edge must sit at or below the bottom of the title bar's only
        // child.
        assertTrue(screenTop(details.findViewById(R.id.species_title)) >= screenTop(bar) + bar.getHeight());
        text(details.getTitleBar(), "Done").performClick();
        idle(() -> root.currentView() == view);
        assertEquals(3, (int) view.model.sightings.get().get(0).getCount().value.get());
        tab(view, "Review");
        RecordSurveyReviewView review = view.findViewById(R.id.record_survey_review_view);
        assertTrue(review.submitButton().isEnabled());
        review.submitButton().performClick();
        // Confirms the submit prompt. The neutral button then closes the success dialog and
        // returns to Home.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        idle(() -> text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Your survey has been successfully submitted") != null);
        dialogButton(DialogInterface.BUTTON_NEUTRAL);
        idle(() -> root.currentView() instanceof HomeView);

        root.currentView().findViewById(R.id.stat_survey_count).performClick();
        idle(() -> root.currentView() instanceof SurveyListView);
        ListView list = root.currentView().findViewById(R.id.list);
        // Waits until the My Surveys list holds three rows before looking for this survey's
        // location name among them.
        idle(() -> list.getAdapter().getCount() == 3);
        assertNotNull(find(list, TextView.class, t -> t.getText().toString().equals("Duck pond")));
    }

    /** The field row (the clickable row) whose label reads label. */
    static android.view.View row(android.view.View root, String label) {
        // idle can throw InterruptedException, which is wrapped as unchecked so that row and
        // fieldView need no throws clause.
        try {
            idle(() -> text(root, label) != null);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        android.view.View v = text(root, label);
        while (!v.isClickable() && v.getParent() instanceof android.view.View) v = (android.view.View) v.getParent();
        return v;
    }

    static android.view.View fieldView(android.view.View root, String label) {
        // row is called here only so that it waits until the label exists. The loop then climbs
        // from the label to its nearest FieldView ancestor.
        android.view.View v = row(root, label) == null ? null : text(root, label);
        while (!(v instanceof au.org.lorlalor.birdata.view.field.FieldView)) v = (android.view.View) v.getParent();
        return v;
    }

    /** Starts a general survey at a point, with the given survey type, on the Sightings tab. */
    private RecordSurveyView generalSurveyOnSightings(String surveyType) throws Exception {
        RecordSurveyView view = recordSurvey(root, "General Birdata Survey");
        placePoint(view, -33.8850, 151.2100, "Duck pond");
        tab(view, "Details");
        // Choosing a survey type on Details comes before moving to Sightings.
        row(view, "Survey type").performClick();
        chooseInDialog(surveyType);
        tab(view, "Sightings");
        return view;
    }

    @Test
    public void programsComeInGroupsWithFavouritesAndRedGoshawkAsksFirst() throws Exception {
        // Starts from Home's record button rather than recordSurvey, so that the program list
        // itself can be checked.
        root.currentView().findViewById(R.id.record_survey_button).performClick();
        idle(() -> root.currentView() instanceof ProgramSelectionView);
        ProgramSelectionView programs = (ProgramSelectionView) root.currentView();
        java.util.List<String> rows = rowTitles(programs);
        // Groups show as collapsed rows marked "[ + ]", and their programs are absent from the
        // list until the group row is clicked. After that the programs appear indented by four
        // spaces.
        assertTrue(rows.toString(), rows.contains("WA Black Cockatoos [ + ]"));
        assertFalse(rows.toString(), rows.contains("Cocky Watch Road Survey (WA)"));
        clickRow(programs, "WA Black Cockatoos [ + ]");
        assertTrue(rowTitles(programs).contains("    Cocky Watch Road Survey (WA)"));

        // Choosing Shorebirds in the favourites dialog and confirming puts it in the row directly
        // below the Favourite Programs heading.
        clickRow(programs, "Manage Favourites");
        chooseInDialog("Shorebirds");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        rows = rowTitles(programs);
        assertEquals("Shorebirds", rows.get(rows.indexOf("Favourite Programs") + 1));

        clickRow(programs, "Red Goshawk");
        // Picking Red Goshawk first shows a notice that its data is not made public. Confirming it
        // opens the survey with program code rgh.
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class,
                t -> t.getText().toString().startsWith("Data submitted under this program will not be made publicly available")));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        idle(() -> root.currentView() instanceof RecordSurveyView);
        assertEquals("rgh", ((RecordSurveyView) root.currentView()).model.program.code());
    }

    @Test
    public void theDetailsTabEditsEachKindOfField() throws Exception {
        RecordSurveyView view = recordSurvey(root, "General Birdata Survey");
        placePoint(view, -33.8850, 151.2100, "Duck pond");
        tab(view, "Details");
        // Each Details field is drawn by the FieldView subclass for its kind, found by climbing up
        // from its label.
        assertTrue(fieldView(view, "Start date") instanceof au.org.lorlalor.birdata.view.field.LocalDateFieldView);
        assertTrue(fieldView(view, "Start time") instanceof au.org.lorlalor.birdata.view.field.LocalTimeFieldView);
        assertTrue(fieldView(view, "Survey duration") instanceof au.org.lorlalor.birdata.view.field.DurationFieldView);
        assertTrue(fieldView(view, "Number of observers") instanceof au.org.lorlalor.birdata.view.field.IntegerPickerFieldView);
        assertTrue(fieldView(view, "Location accuracy") instanceof au.org.lorlalor.birdata.view.field.custom.SurveyPointAccuracyFieldView);
        assertTrue(fieldView(view, "Comments") instanceof au.org.lorlalor.birdata.view.field.LongTextFieldView);

        EditText name = (EditText) find(fieldView(view, "Location name"), EditText.class, e -> true);
        name.setText("Pond edge");
        // Typing in the location name box updates the model's locationName at once.
        assertEquals("Pond edge", view.model.locationName.value.get());
        row(view, "Survey type").performClick();
        chooseInDialog("5 minute point search");
        // Choosing the 5 minute point search fills in the survey duration. This waits until its
        // value view reads "5 min".
        idle(() -> "5 min".equals(((TextView) find(fieldView(view, "Survey duration"), TextView.class,
                t -> t.getId() == R.id.field_value)).getText().toString()));
        android.widget.Switch all = find(fieldView(view, "All species recorded"), android.widget.Switch.class, x -> true);
        all.performClick();
        // Clicking the switch leaves allSpeciesRecorded at FALSE on the model.
        assertEquals(Boolean.FALSE, view.model.field("allSpeciesRecorded").value.get());

        // The bushfire assessment is a compound field: its detail screen holds its own fields.
        row(view, "Bushfire assessment").performClick();
        idle(() -> root.currentView() instanceof au.org.lorlalor.birdata.view.field.CompoundFieldDetailView);
        android.widget.Switch assess = find(fieldView(root.currentView(), "Assess bushfire impact"), android.widget.Switch.class, x -> true);
        assess.performClick();
        // Switching on the assessment reveals the Site burnt field on the detail screen.
        idle(() -> text(root.currentView(), "Site burnt") != null);
    }

    @Test
    public void powerfulOwlFieldsEditTerritoryCountAndPreyRemains() throws Exception {
        RecordSurveyView view = recordSurvey(root, "Powerful Owl");
        placePoint(view, -33.7950, 151.1600, "Lane Cove bushland");
        tab(view, "Details");
        idle(() -> view.model.field("territory").value.get() != null); // the one territory near by is chosen for the user
        row(view, "Territory").performClick();
        chooseInDialog("Lane Cove River");
        // The shown value is the territory chosen in the dialog, replacing the one picked
        // automatically.
        assertEquals("Lane Cove River", ((TextView) fieldView(view, "Territory").findViewById(R.id.field_value)).getText().toString());
        row(view, "Survey type").performClick();
        chooseInDialog("Incidental sighting");
        tab(view, "Sightings");

        SightingDetailsView details = addSighting(root, "powerful owl");
        EditText count = find(fieldView(details, "Count"), EditText.class, e -> true);
        // A typed count of 2 plus 3 entered in the add-to-count dialog gives 5.
        count.setText("2");
        fieldView(details, "Count").findViewById(R.id.add_to_count_button).performClick();
        idle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.count_input)).setText("3");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(5, (int) details.getModel().getCount().value.get());

        // Prey remains is a multi-text field: its own screen holds one box per item.
        row(details, "Prey remains").performClick();
        idle(() -> root.currentView() instanceof au.org.lorlalor.birdata.view.field.MultiTextEditView);
        android.view.View edit = root.currentView();
        // The multi-text screen starts with one text box; Add Another Row makes a second one.
        find(edit, EditText.class, e -> e.getId() == R.id.text_field).setText("Ringtail possum");
        text(edit, "Add Another Row").performClick();
        idle(() -> descendants(edit).stream().filter(v -> v.getId() == R.id.text_field).count() == 2);
        EditText second = (EditText) descendants(edit).stream().filter(v -> v.getId() == R.id.text_field).skip(1).findFirst().get();
        second.setText("Flying fox");
        // The keyboard's Next adds a row after it.
        second.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_NEXT);
        idle(() -> descendants(edit).stream().filter(v -> v.getId() == R.id.text_field).count() == 3);
        root.back(true);
        idle(() -> root.currentView() == details);
        // Only the two filled rows are kept in the prey list; the empty third row is not.
        assertEquals(java.util.Arrays.asList("Ringtail possum", "Flying fox"), details.getModel().field("prey").value.get());
    }

    /** Back, then "Delete survey" and "I'm Sure", to Home. */
    private void deleteSurvey() throws Exception {
        // back(false) raises the survey's leave dialog, where Delete survey is chosen and then
        // confirmed.
        root.back(false);
        chooseInDialog("Delete survey");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        idle(() -> root.currentView() instanceof HomeView);
    }

    @Test
    public void programFieldsEditOptionsDecimalsSpeciesSuggestionsAndHelp() throws Exception {
        // Birds in Backyards: project is text with options; food put out is multi-option; "Other species" is a species field.
        RecordSurveyView view = recordSurvey(root, "Birds in Backyards");
        placePoint(view, -33.8850, 151.2100, "Back yard");
        tab(view, "Details");
        row(view, "Project").performClick();
        chooseInDialog("Birds in Schools");
        // The project is a text field with options, so the chosen label itself is stored as the
        // value.
        assertEquals("Birds in Schools", view.model.field("project").value.get());
        assertEquals("Birds in Schools", ((TextView) fieldView(view, "Project").findViewById(R.id.field_value)).getText().toString());
        // An empty compound field shows "(Optional)" as its hint.
        assertEquals("(Optional)", ((TextView) fieldView(view, "Site/garden details").findViewById(R.id.field_value)).getHint().toString());
        row(view, "Site/garden details").performClick();
        idle(() -> root.currentView() instanceof au.org.lorlalor.birdata.view.field.CompoundFieldDetailView);
        android.view.View site = root.currentView();
        row(site, "Food put out for birds").performClick();
        chooseInDialog("Seed");
        // Seed and Other are both ticked before confirming, so the value reads "Seed, Other".
        // Ticking Other also reveals the Other food field.
        chooseInDialog("Other");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Seed, Other", ((TextView) fieldView(site, "Food put out for birds").findViewById(R.id.field_value)).getText().toString());
        idle(() -> text(site, "Other food") != null);
        // Done on the compound detail screen's title bar returns to the survey screen.
        text(((au.org.lorlalor.birdata.view.field.CompoundFieldDetailView) site).getTitleBar(), "Done").performClick();
        idle(() -> root.currentView() == view);
        tab(view, "Sightings");
        SightingDetailsView sighting = addSighting(root, "magpie");
        find(fieldView(sighting, "Interaction observed"), android.widget.Switch.class, x -> true).performClick();
        row(sighting, "Other species").performClick();
        idle(() -> root.currentView() instanceof au.org.lorlalor.birdata.view.field.SpeciesFieldSearchView);
        android.view.View speciesSearch = root.currentView();
        ((EditText) speciesSearch.findViewById(R.id.search)).setText("noisy miner");
        ListView found = speciesSearch.findViewById(R.id.results);
        idle(() -> found.getAdapter().getCount() > 0);
        // Picking the first Noisy Miner result stores a Species object in targetSpecies and
        // returns to the sighting.
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        idle(() -> root.currentView() == sighting);
        assertEquals("Noisy Miner", ((au.org.lorlalor.birdata.model.Species) sighting.getModel().field("targetSpecies").value.get()).commonName);
        assertEquals("Noisy Miner", ((TextView) fieldView(sighting, "Other species").findViewById(R.id.field_value)).getText().toString());
        text(sighting.getTitleBar(), "Done").performClick();
        idle(() -> root.currentView() == view);
        deleteSurvey();

        // Orange-bellied Parrot: the temperatures are decimals.
        RecordSurveyView obp = recordSurvey(root, "Orange-bellied Parrot");
        tab(obp, "Details");
        find(fieldView(obp, "Minimum temperature (°C)"), EditText.class, e -> true).setText("12.5");
        // The temperature is a decimal field, so "12.5" is stored as the BigDecimal 12.5.
        assertEquals(new java.math.BigDecimal("12.5"), obp.model.field("minTemperatureCelsius").value.get());
        deleteSurvey();

        // Red Goshawk: group name suggests the names of earlier surveys.
        au.org.lorlalor.birdata.util.FileStore.withName(view.getContext(), "misc")
                .put("previousFieldValues", "{\"groupName\": [\"Cape York group\", \"Daintree group\"]}");
        root.currentView().findViewById(R.id.record_survey_button).performClick();
        idle(() -> root.currentView() instanceof ProgramSelectionView);
        clickRow(root.currentView(), "Red Goshawk");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        idle(() -> root.currentView() instanceof RecordSurveyView);
        RecordSurveyView rgh = (RecordSurveyView) root.currentView();
        tab(rgh, "Details");
        android.widget.AutoCompleteTextView group = find(fieldView(rgh, "Group name"), android.widget.AutoCompleteTextView.class, e -> true);
        group.requestFocus();
        group.setText("Dai");
        // Typing "Dai" matches one of the two stored names, so the suggestion popup shows exactly
        // one row.
        idle(() -> group.isPopupShowing() && group.getAdapter().getCount() == 1);
        // The dropdown's ListView is read from the AutoCompleteTextView's private mPopup field
        // through Robolectric's ReflectionHelpers.
        ListView drop = ((android.widget.ListPopupWindow) org.robolectric.util.ReflectionHelpers.getField(group, "mPopup")).getListView();
        drop.performItemClick(drop.getAdapter().getView(0, null, drop), 0, 0);
        assertEquals("Daintree group", group.getText().toString());
        assertEquals("Daintree group", rgh.model.field("groupName").value.get());
        deleteSurvey();

        // Beach-nesting Birds: the nesting field's help opens its help page.
        RecordSurveyView bnb = recordSurvey(root, "Beach-nesting Birds");
        placePoint(bnb, -33.8850, 151.2100, "Beach");
        tab(bnb, "Sightings");
        row(addSighting(root, "magpie"), "Nesting").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.helpButton).performClick();
        idle(() -> root.currentView() instanceof au.org.lorlalor.birdata.view.StaticContentView);
        String page = org.robolectric.Shadows.shadowOf(((au.org.lorlalor.birdata.view.StaticContentView) root.currentView()).contentView()).getLastLoadedUrl();
        // Opening the loaded page from the app's assets throws if the file is not there, which
        // fails the test.
        view.getContext().getAssets().open(page.replace("file:///android_asset/", "")).close();
    }

    @Test
    public void theTimerRunsOnSightingsPausesOnReviewAndGivesTheDuration() throws Exception {
        RecordSurveyView view = generalSurveyOnSightings("500m area search");
        // Moving onto Sightings with an area search starts the timer, making the survey ACTIVE.
        idle(() -> view.model.surveyActivityState.get() == RecordSurveyViewModel.SurveyActivityState.ACTIVE);
        assertTrue(view.timer.isShown());
        // Clicking the timer pauses the survey and shows its status; a second click starts it
        // again.
        view.timer.performClick();
        assertEquals(RecordSurveyViewModel.SurveyActivityState.PAUSED, view.model.surveyActivityState.get());
        assertTrue(view.findViewById(R.id.survey_status).isShown());
        view.timer.performClick();
        idle(() -> view.model.surveyActivityState.get() == RecordSurveyViewModel.SurveyActivityState.ACTIVE);
        idle(() -> view.model.timerSeconds.get() >= 2);
        // After at least 2 seconds the timer reads 00:00:02 to 00:00:09.
        assertTrue(view.timer.getText().toString(), view.timer.getText().toString().matches("00:00:0[2-9]"));

        tab(view, "Review");
        // Opening the Review tab pauses the survey.
        assertEquals(RecordSurveyViewModel.SurveyActivityState.PAUSED, view.model.surveyActivityState.get());
        RecordSurveyReviewView review = view.findViewById(R.id.record_survey_review_view);
        assertTrue(review.warnings.stream().anyMatch(w -> w.getMessage().startsWith("Survey duration has not been specified")));
        // With no duration entered and a few seconds on the timer, toSurvey reports a duration of
        // 1 minute.
        assertEquals(1, view.model.toSurvey().durationInMinutes);

        // Past the chosen duration the timer's tick says time is up.
        tab(view, "Details");
        view.model.durationInMinutes.value.set(1);
        tab(view, "Sightings");
        view.timer.performClick();
        idle(() -> view.model.surveyActivityState.get() == RecordSurveyViewModel.SurveyActivityState.ACTIVE);
        // With the duration set to 1 minute, pushing the timer to 61 seconds goes past 60, and the
        // Time's Up dialog appears.
        view.model.timerSeconds.set(61);
        assertNotNull(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Time's Up!"));
    }

    @Test
    public void speciesAreFoundByNameScientificNameOrBandingCodeAndMortalityIsRecorded() throws Exception {
        RecordSurveyView view = generalSurveyOnSightings("Incidental search");
        root.currentView().findViewById(R.id.record_survey_sightings_view).findViewById(R.id.search_button).performClick();
        idle(() -> root.currentView() instanceof SpeciesSearchView);
        SpeciesSearchView search = (SpeciesSearchView) root.currentView();
        EditText field = search.findViewById(R.id.search);
        // A search finds the magpie by its scientific genus and by the code AUMA.
        field.setText("gymnorhina");
        assertEquals("Australian Magpie", search.model.results.get().get(0).species.commonName);
        field.setText("AUMA");
        assertEquals("Australian Magpie", search.model.results.get().get(0).species.commonName);
        // A leading count in the search text is carried into the new sighting, so "12 noisy min"
        // gives a count of 12.
        field.setText("12 noisy min");
        ListView results = search.findViewById(R.id.results);
        idle(() -> results.getAdapter().getCount() > 0);
        search.itemSelected(0);
        idle(() -> true);
        if (!(root.currentView() instanceof SightingDetailsView)) dialogButton(DialogInterface.BUTTON_POSITIVE);
        idle(() -> root.currentView() instanceof SightingDetailsView);
        SightingDetailsView details = (SightingDetailsView) root.currentView();
        assertEquals(12, (int) details.getModel().getCount().value.get());

        details.findViewById(R.id.add_mortality_details).performClick();
        idle(() -> root.currentView() instanceof SightingMortalityDetailsView);
        ((EditText) find(fieldView(root.currentView(), "Dead birds"), EditText.class, e -> true)).setText("2");
        idle(() -> text(root.currentView(), "Likely cause of death") != null);
        root.back(false);
        idle(() -> root.currentView() == details);
        text(details.getTitleBar(), "Done").performClick();
        idle(() -> root.currentView() == view);
        ListView sightings = view.findViewById(R.id.sightings);
        // The sightings list shows the mortality as "2 dead".
        idle(() -> text(sightings, "2 dead") != null);

        tab(view, "Review");
        RecordSurveyReviewView review = view.findViewById(R.id.record_survey_review_view);
        // A sighting with mortality adds a mortality prompt item to the review.
        assertTrue(review.items.stream().anyMatch(i -> i.type == RecordSurveyReviewView.Item.Type.MORTALITY_PROMPT));
    }

    @Test
    public void errorsBlockSubmittingAndAFailedUploadIsQueued() throws Exception {
        RecordSurveyView view = recordSurvey(root, "General Birdata Survey");
        tab(view, "Review");
        RecordSurveyReviewView review = view.findViewById(R.id.record_survey_review_view);
        // A new survey with no location has errors, and errors keep the submit button disabled.
        assertFalse(review.submitButton().isEnabled());
        assertTrue(review.errors.stream().anyMatch(e -> e.getMessage().equals("A survey location has not been specified.")));
        assertTrue(review.warnings.stream().anyMatch(e -> e.getMessage().equals("You have not entered any sightings.")));

        placePoint(view, -33.8850, 151.2100, "Duck pond");
        tab(view, "Details");
        row(view, "Survey type").performClick();
        chooseInDialog("Incidental search");
        tab(view, "Review");
        assertTrue(review.submitButton().isEnabled());
        // The uuid is kept so that the queued upload can be found after the screen closes.
        java.util.UUID uuid = view.model.uuid;
        String site = System.getProperty("birdata.site.url");
        // The site URL points at a local port, so the upload fails. The test then expects the
        // survey to be queued, and the original URL is restored in finally.
        System.setProperty("birdata.site.url", "http://127.0.0.1:9");
        try {
            review.submitButton().performClick();
            dialogButton(DialogInterface.BUTTON_POSITIVE);
            idle(() -> root.currentView() instanceof HomeView);
        } finally {
            System.setProperty("birdata.site.url", site);
        }
        assertNotNull(au.org.lorlalor.birdata.UploadSurveyManager.INSTANCE.getSurvey(uuid));
        // Removing the queued survey leaves the upload queue as it was before the test.
        au.org.lorlalor.birdata.UploadSurveyManager.INSTANCE.remove(uuid);
    }

    @Test
    public void theSurveyIsAutosavedAndBackSavesItForLaterOrDeletesIt() throws Exception {
        RecordSurveyView view = generalSurveyOnSightings("Incidental search");
        addSighting(root, "magpie");
        text(((SightingDetailsView) root.currentView()).getTitleBar(), "Done").performClick();
        idle(() -> root.currentView() == view);
        String key = view.model.uuid.toString();
        au.org.lorlalor.birdata.util.FileStore incomplete = au.org.lorlalor.birdata.util.FileStore.withName(view.getContext(), "incomplete-surveys");
        au.org.lorlalor.birdata.util.FileStore backup = au.org.lorlalor.birdata.util.FileStore.withName(view.getContext(), "survey-backup");
        // The open survey is saved under its uuid in both the incomplete-surveys and survey-backup
        // stores, with no explicit save step.
        idle(() -> incomplete.containsKey(key) && backup.containsKey(key));

        // Leaving with Save for later returns to Home and shuts down the location view's track
        // update executor.
        root.back(false);
        chooseInDialog("Save for later");
        idle(() -> root.currentView() instanceof HomeView);
        // The closed screen's route redraws stop.
        assertTrue(((RecordSurveyLocationView) descendants(view).stream().filter(v -> v instanceof RecordSurveyLocationView)
                .findFirst().get()).trackUpdateExecutor.isShutdown());
        root.currentView().findViewById(R.id.incomplete_surveys_button).performClick();
        idle(() -> root.currentView() instanceof au.org.lorlalor.birdata.view.IncompleteSurveyListView);
        ListView list = root.currentView().findViewById(R.id.list);
        idle(() -> list.getAdapter().getCount() == 1);
        // The one incomplete survey reopens with the same uuid and its magpie sighting.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle(() -> root.currentView() instanceof RecordSurveyView);
        RecordSurveyView resumed = (RecordSurveyView) root.currentView();
        assertEquals(view.model.uuid, resumed.model.uuid);
        assertEquals("Australian Magpie", resumed.model.sightings.get().get(0).title());

        root.back(false);
        chooseInDialog("Delete survey");
        // Deleting the resumed survey returns to the incomplete list and removes its entry from
        // the store.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        idle(() -> root.currentView() instanceof au.org.lorlalor.birdata.view.IncompleteSurveyListView);
        assertFalse(incomplete.containsKey(key));
    }

    private void dismissDialogsThatAsk() throws Exception {
        // The sightings tab warns once when no location is locked; the point is locked here.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "No location has been selected for this survey") != null);
    }
}
