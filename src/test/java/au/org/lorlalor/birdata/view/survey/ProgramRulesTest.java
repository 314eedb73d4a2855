/*
 * Checks the program-specific rules of RecordSurveyViewModel with no screens involved. Each test
 * picks a program code on a fresh model and edits fields or sighting models directly. It then
 * asserts field visibility, validation messages, defaults, the location entry style or the JSON
 * from toSurvey().toJSON(true). Tests that need downloaded site layers sign in first through
 * SurveyFlow.startSignedIn. Sighting rules are checked on a SightingModel from getSightingModel,
 * and they reach the survey JSON only after updateFromSightingModel copies the sighting back into
 * the survey.
 */
package au.org.lorlalor.birdata.view.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import au.org.lorlalor.birdata.BirdataAPI;
import au.org.lorlalor.birdata.Stub;
import au.org.lorlalor.birdata.SurveyFlow;
import au.org.lorlalor.birdata.model.Lookup;
import au.org.lorlalor.birdata.model.field.CompoundField;
import au.org.lorlalor.birdata.model.field.Field;
import au.org.lorlalor.birdata.model.field.IntegerField;
import au.org.lorlalor.birdata.util.FileStore;
import au.org.lorlalor.birdata.util.ValidationMessage;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** J20: the rules each program states, through a survey model as the screens drive it. */
@RunWith(RobolectricTestRunner.class)
public class ProgramRulesTest {
    private RecordSurveyViewModel model;

    @Before
    public void start() {
        // The static BirdataAPI.INSTANCE gets a new API from Stub.newApi before the model is
        // created.
        BirdataAPI.INSTANCE = Stub.newApi(RuntimeEnvironment.getApplication());
        model = new RecordSurveyViewModel();
        // The model takes its context through this public field rather than its constructor, so
        // the field is set before any test touches the model.
        model.ctx = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds a Lookup item that uses the code as both its first and second argument, with null as
     * the third, and stores it as the chosen program. Nothing here sends ProgramChangedEvent; the
     * rgh test sends that event itself.
     */
    private void program(String code) {
        model.program.value.set(Lookup.item(code, code, null));
    }

    /**
     * Looks the field up by name and returns its messages. Callers read get(0), so a field with no
     * errors makes the test throw rather than fail an assertion.
     */
    private List<ValidationMessage> errorsOf(String fieldName) {
        return model.validate(model.field(fieldName));
    }

    @Test
    public void rgh() {
        program("rgh");
        // The program change event is handled here so that the program's defaults, such as
        // allSpeciesRecorded being FALSE, are applied before the assertions.
        model.handleEditingEvent(new RecordSurveyViewModel.ProgramChangedEvent(model));
        assertEquals(Boolean.FALSE, model.field("allSpeciesRecorded").value.get());
        assertFalse(model.isVisible(model.field("durationInMinutes")));
        // With no point-count type chosen the survey follows a tracked route.
        assertEquals(RecordSurveyViewModel.LocationEntryStyle.TRACKED_ROUTE, model.locationEntryStyle());
    }

    @Test
    public void obp() {
        program("obp");
        // Setting 12 as the minimum and 9 as the maximum puts the maximum below the minimum, so
        // the error is reported on the maximum field.
        model.field("minTemperatureCelsius").jsonValue(12);
        model.field("maxTemperatureCelsius").jsonValue(9);
        assertEquals("Maximum temperature must not be less than minimum temperature", errorsOf("maxTemperatureCelsius").get(0).getMessage());
        // This program does not offer the private-survey option.
        assertFalse(model.isVisible(model.field("isPrivate")));
    }

    @Test
    public void bnb() throws Exception {
        // A sighting reads the beach-nesting site layer, which signing in downloads.
        SurveyFlow.startSignedIn();
        program("bnb");
        // The bnb rules live on the sighting model, here the one for species id 107.
        SightingModel sighting = model.getSightingModel(107);
        ((IntegerField) sighting.field("adultCount")).value.set(2);
        ((IntegerField) sighting.field("chickCount")).value.set(3);
        // The chicks_sighted answer shows the chick size field and hides the egg count.
        sighting.field("nesting").jsonValue("chicks_sighted");
        assertTrue(sighting.isVisible(sighting.field("chickSize")));
        assertFalse(sighting.isVisible(sighting.field("eggCount")));
        // The sighting's values reach toSurvey() only after this copy back into the survey model.
        model.updateFromSightingModel(sighting);
        JSONObject json = model.toSurvey().toJSON(true).getJSONArray("sightings").getJSONObject(0);
        // The sent count is derived from the parts: 2 adults plus 3 chicks gives 5.
        assertEquals(5, json.getInt("count"));
        // No threats were entered, so the bnb object carries no threats key at all.
        assertFalse(json.getJSONObject("bnb").has("threats"));
    }

    @Test
    public void s2020() {
        program("s2020");
        assertFalse(model.isVisible(model.field("coordinatorName")));
        // The coordinator name stays hidden until the coordinated area count flag is true.
        model.field("partOfCoordinatedShorebirdAreaCount").jsonValue(true);
        assertTrue(model.isVisible(model.field("coordinatorName")));
        // No survey point is set, so the program-level validation's first message is the shorebird
        // area rule.
        assertEquals("Survey point must lie within a Shorebird Count Area", model.program().validate(model).get(0).getMessage());
    }

    @Test
    public void sop() throws Exception {
        SurveyFlow.startSignedIn();
        program("sop");
        assertFalse(model.isVisible(model.field("surveyType")));
        // A mammal gets the mammal fields only, with live and seen chosen for it.
        SightingModel sighting = model.getSightingModel(10001);
        // field() returns null for a field the program does not define for this species, which is
        // why the mammal's frog-style field is null while its length field exists.
        assertTrue(sighting.field("lengthInMillimetres") != null);
        assertTrue(sighting.field("nuptialPads") == null);
        assertEquals("live", sighting.field("vitalStatus").jsonValue());
        assertEquals("seen", sighting.field("detectionMethod").jsonValue());
    }

    @Test
    public void reho() throws Exception {
        SurveyFlow.startSignedIn();
        program("reho");
        SightingModel sighting = model.getSightingModel(603);
        assertFalse(sighting.isVisible(sighting.field("bandsDescription")));
        // The answer is set as the string "yes", while the JSON sent under reho.bands_present is
        // the boolean true.
        sighting.field("bandsPresent").jsonValue("yes");
        assertTrue(sighting.isVisible(sighting.field("bandsDescription")));
        model.updateFromSightingModel(sighting);
        JSONObject json = model.toSurvey().toJSON(true).getJSONArray("sightings").getJSONObject(0);
        assertEquals(true, json.getJSONObject("reho").get("bands_present"));
    }

    @Test
    public void bof() throws Exception {
        program("bof");
        assertFalse(model.isVisible(model.field("isPrivate")));
        // This test runs without signing in, and the program still reports site-based location
        // entry.
        assertEquals(RecordSurveyViewModel.LocationEntryStyle.SITE_BASED, model.locationEntryStyle());
        // The survey JSON leaves out survey_type entirely for this program.
        assertFalse(model.toSurvey().toJSON(true).has("survey_type"));
    }

    @Test
    public void bwb() throws Exception {
        SurveyFlow.startSignedIn();
        program("bwb");
        SightingModel sighting = model.getSightingModel(107);
        // Before any count is entered, the adult count field fails the rule that at least one
        // count be above zero.
        assertEquals("At least one count must be greater than zero", model.validate(sighting.field("adultCount")).get(0).getMessage());
        ((IntegerField) sighting.field("adultCount")).value.set(2);
        ((IntegerField) sighting.field("juvenileCount")).value.set(1);
        assertFalse(sighting.isVisible(sighting.field("pollutionComments")));
        model.updateFromSightingModel(sighting);
        JSONObject json = model.toSurvey().toJSON(true).getJSONArray("sightings").getJSONObject(0);
        // The count sent is the sum of the parts: 2 adults plus 1 juvenile gives 3.
        assertEquals(3, json.getInt("count"));
    }

    @Test
    public void cnb() throws Exception {
        SurveyFlow.startSignedIn();
        program("cnb");
        SightingModel sighting = model.getSightingModel(107);
        // Choosing colony_establishing shows the scrape question and hides the chick ages.
        sighting.field("colonyStage").jsonValue("colony_establishing");
        assertTrue(sighting.isVisible(sighting.field("scrapesPresent")));
        assertFalse(sighting.isVisible(sighting.field("chickAges")));
    }

    @Test
    public void cockywatch() {
        program("cockywatch");
        // Runs any tasks queued on the Robolectric main looper so that work posted after the
        // program was chosen has run before the descriptions are edited.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        model.field("startDescription").jsonValue("Front gate");
        model.field("finishDescription").jsonValue("Old dam");
        // The location name is built from the two descriptions as "start to finish".
        assertEquals("Front gate to Old dam", model.locationName.value.get());
        assertFalse(model.isVisible(model.field("surveyType")));
    }

    @Test
    public void segbc() throws Exception {
        program("segbc");
        // Times are set as HH:mm strings. Arriving at 09:30 is after the 09:00 observation, so the
        // arrival field reports an error.
        model.field("observationTime").jsonValue("09:00");
        model.field("siteArrivalTime").jsonValue("09:30");
        assertEquals("Site arrival time must not be after observation time", errorsOf("siteArrivalTime").get(0).getMessage());
        model.field("siteArrivalTime").jsonValue("08:45");
        // Moving arrival to 08:45, which is before 09:00, clears the error.
        assertTrue(errorsOf("siteArrivalTime").isEmpty());

        // Feeding and its trees are hidden, and not sent, once the trees have no cones.
        model.field("treeObserved").jsonValue(true);
        model.field("treesHaveCones").jsonValue(true);
        model.field("treesHaveChewingsOrFeeding").jsonValue(true);
        // Turning cones off after feeding was set to true hides the feeding answer. The JSON drops
        // that key but still sends feed_trees as an empty array.
        model.field("treesHaveCones").jsonValue(false);
        JSONObject json = model.toSurvey().toJSON(true).getJSONObject("segbc");
        assertFalse(json.has("trees_have_chewings_or_feeding"));
        assertEquals(0, json.getJSONArray("feed_trees").length());

        // Info kept from a submission without a point: a point can still be picked.
        FileStore.withName(RuntimeEnvironment.getApplication(), "misc").put("segbc_info", "{\"experience\":\"expert\"}");
        // A point is placed and its change event is handled while segbc_info is stored. The test
        // passes only if handling the event does not throw.
        model.surveyPointInfo.set(new RecordSurveyViewModel.SurveyPointInfo(new LatLng(-37.8, 144.9)));
        model.handleEditingEvent(new RecordSurveyViewModel.SurveyPointChangedEvent(model));
    }

    @Test
    public void swp() throws Exception {
        // New plant items offer the plant names of the swp site layer, which signing in downloads.
        SurveyFlow.startSignedIn();
        // The layer's tiles download after the layer itself.
        Stub.idleUntil(() -> au.org.lorlalor.birdata.BirdataDownloadManager.Companion
                .filePath(model.ctx, "shared-sites-swp-tiles.sqlite").exists());
        // The program is chosen only after the tiles file exists.
        program("swp");
        // The plants list is the compound field named "plants" inside the first item of
        // plantsParent. Two items are added to it, both with the same name.
        CompoundField plants = (CompoundField) ((CompoundField) model.field("plantsParent")).field("plants", 0);
        plants.addItem();
        plants.addItem();
        plants.field("plantName", 0).jsonValue("Eucalyptus globulus");
        plants.field("plantName", 1).jsonValue("Eucalyptus globulus");
        // Only the second occurrence of a repeated name is flagged; the first stays valid.
        assertTrue(model.validate(plants.field("plantName", 0)).isEmpty());
        assertEquals("Eucalyptus globulus must only appear once", model.validate(plants.field("plantName", 1)).get(0).getMessage());
        // Only plants given a flowering intensity are submitted.
        plants.field("floweringIntensity", 0).jsonValue("light");
        // Only item 0 was given an intensity, so one of the two plants is sent.
        assertEquals(1, model.toSurvey().toJSON(true).getJSONObject("swp").getJSONArray("plants").length());
    }

    @Test
    public void biby() {
        program("biby");
        model.field("surveyPeriod").jsonValue("week");
        // The start date is today, less than a week ago.
        assertEquals("For a weekly survey period, start date must be at least a week ago", errorsOf("surveyPeriod").get(0).getMessage());
    }

    @Test
    public void egnb() throws Exception {
        SurveyFlow.startSignedIn();
        program("egnb");
        // In egnb, species 107 gets the nestling count and not the juvenile count, while species
        // 10001 gets the reverse.
        SightingModel bird = model.getSightingModel(107);
        assertTrue(bird.isVisible(bird.field("nestlingCount")));
        assertFalse(bird.isVisible(bird.field("juvenileCount")));
        SightingModel mammal = model.getSightingModel(10001);
        assertTrue(mammal.isVisible(mammal.field("juvenileCount")));
        assertFalse(mammal.isVisible(mammal.field("nestlingCount")));
    }

    @Test
    public void powl() throws Exception {
        SurveyFlow.startSignedIn();
        program("powl");
        // The prey field exists on the sighting for species 248 and is absent for 101.
        assertTrue(model.getSightingModel(248).field("prey") != null);
        assertTrue(model.getSightingModel(101).field("prey") == null);
    }

    @Test
    public void wetland() {
        program("wetland");
        assertFalse(model.isVisible(model.field("surveyType")));
        // The program names its shared site layer "wetland", and its first survey type option is
        // the 500 m area search.
        assertEquals("wetland", model.program().sharedSiteLayer(model));
        assertEquals("area_search_within_500_m", model.program().surveyTypeOptions().get(0).code);
    }

    @Test
    public void bushfireExtension() throws Exception {
        // "birdata" is the general program, which shows the bushfire assessment.
        program("birdata");
        CompoundField assessment = (CompoundField) model.field("bushfireAssessment");
        assertTrue(model.isVisible(assessment));
        Field<?> burnt = assessment.field("siteBurnt", 0);
        // The burnt-site question stays hidden until the assessed flag is set.
        assertFalse(model.isVisible(burnt));
        assessment.field("assessed", 0).jsonValue(true);
        burnt.jsonValue(false);
        assessment.field("distanceToBurntAreaInKilometres", 0).jsonValue(3);
        JSONObject json = model.toSurvey().toJSON(true).getJSONObject("bushfire");
        assertEquals(3, json.getInt("distance_to_burnt_area_in_kilometres"));
        // The bushfire JSON sends the distance of 3 but leaves out the assessed flag itself.
        assertFalse(json.has("assessed"));
        // The same CompoundField object is used after switching to sop, and its visibility now
        // follows the new program, which hides it.
        program("sop");
        assertFalse(model.isVisible(assessment));
    }
}
