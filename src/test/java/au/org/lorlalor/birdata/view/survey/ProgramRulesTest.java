package au.org.lorlalor.birdata.view.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import au.org.lorlalor.birdata.model.Lookup;
import au.org.lorlalor.birdata.model.field.CompoundField;
import au.org.lorlalor.birdata.model.field.Field;
import au.org.lorlalor.birdata.model.field.IntegerField;
import au.org.lorlalor.birdata.util.ValidationMessage;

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
        au.org.lorlalor.birdata.SurveyFlow.freshApi();
        model = new RecordSurveyViewModel();
        model.ctx = RuntimeEnvironment.getApplication();
    }

    private void program(String code) {
        model.program.value.set(Lookup.item(code, code, null));
    }

    private List<ValidationMessage> errorsOf(String fieldName) {
        return model.validate(model.field(fieldName));
    }

    @Test
    public void rgh() {
        program("rgh");
        model.handleEditingEvent(new RecordSurveyViewModel.ProgramChangedEvent(model));
        assertEquals(Boolean.FALSE, model.field("allSpeciesRecorded").value.get());
        assertFalse(model.isVisible(model.field("durationInMinutes")));
        // With no point-count type chosen the survey follows a tracked route.
        assertEquals(RecordSurveyViewModel.LocationEntryStyle.TRACKED_ROUTE, model.locationEntryStyle());
    }

    @Test
    public void obp() {
        program("obp");
        model.field("minTemperatureCelsius").jsonValue(12);
        model.field("maxTemperatureCelsius").jsonValue(9);
        assertEquals("Maximum temperature must not be less than minimum temperature", errorsOf("maxTemperatureCelsius").get(0).getMessage());
        assertFalse(model.isVisible(model.field("isPrivate")));
    }

    @Test
    public void bnb() throws Exception {
        // A sighting reads the beach-nesting site layer, which signing in downloads.
        au.org.lorlalor.birdata.SurveyFlow.startSignedIn();
        model.ctx = RuntimeEnvironment.getApplication();
        program("bnb");
        SightingModel sighting = model.getSightingModel(107);
        ((IntegerField) sighting.field("adultCount")).value.set(2);
        ((IntegerField) sighting.field("chickCount")).value.set(3);
        sighting.field("nesting").jsonValue("chicks_sighted");
        assertTrue(sighting.isVisible(sighting.field("chickSize")));
        assertFalse(sighting.isVisible(sighting.field("eggCount")));
        model.updateFromSightingModel(sighting);
        JSONObject json = model.toSurvey().toJSON(true).getJSONArray("sightings").getJSONObject(0);
        assertEquals(5, json.getInt("count"));
        assertFalse(json.getJSONObject("bnb").has("threats"));
    }

    @Test
    public void s2020() {
        program("s2020");
        assertFalse(model.isVisible(model.field("coordinatorName")));
        model.field("partOfCoordinatedShorebirdAreaCount").jsonValue(true);
        assertTrue(model.isVisible(model.field("coordinatorName")));
        assertEquals("Survey point must lie within a Shorebird Count Area", model.program().validate(model).get(0).getMessage());
    }

    @Test
    public void bushfireExtension() throws Exception {
        program("birdata");
        CompoundField assessment = (CompoundField) model.field("bushfireAssessment");
        assertTrue(model.isVisible(assessment));
        Field<?> burnt = assessment.field("siteBurnt", 0);
        assertFalse(model.isVisible(burnt));
        assessment.field("assessed", 0).jsonValue(true);
        burnt.jsonValue(false);
        assessment.field("distanceToBurntAreaInKilometres", 0).jsonValue(3);
        JSONObject json = model.toSurvey().toJSON(true).getJSONObject("bushfire");
        assertEquals(3, json.getInt("distance_to_burnt_area_in_kilometres"));
        assertFalse(json.has("assessed"));
        program("sop");
        assertFalse(model.isVisible(assessment));
    }
}
