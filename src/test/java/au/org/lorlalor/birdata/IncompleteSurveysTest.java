/*
 * Writes surveys straight into the "incomplete-surveys" file store and then signs in to Home. The
 * first test checks the count on the Incomplete Surveys button, the list's newest-first order and
 * that tapping a row opens the recording screen paused, with its sightings. The second test covers
 * an empty store: Home hides the button, and the list, pushed directly, shows its empty message
 * instead of the list. The root field holds the view stack that SignedIn.home returns, and the
 * After method signs out so the next test starts with no session.
 */
package au.org.lorlalor.birdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import au.org.lorlalor.birdata.util.FileStore;
import au.org.lorlalor.birdata.view.IncompleteSurveyListView;
import au.org.lorlalor.birdata.view.RootView;
import au.org.lorlalor.birdata.view.survey.RecordSurveyView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** J7 Incomplete surveys: the list from the "incomplete-surveys" store, and resuming one. */
@RunWith(RobolectricTestRunner.class)
public class IncompleteSurveysTest {
    private RootView root;

    @After
    public void signOut() {
        SignedIn.signOut();
    }

    /** Saves a survey as RecordSurveyViewModel's autosave does, under its uuid. */
    private static void saveIncomplete(String name, String date, String time, int speciesID) throws Exception {
        // The random uuid is both the store key and the survey's own uuid, so the three saves
        // never overwrite one another.
        String uuid = UUID.randomUUID().toString();
        FileStore.withName(RuntimeEnvironment.getApplication(), "incomplete-surveys").put(uuid,
                "{survey: {uuid: '" + uuid + "', start_date: '" + date + "', start_time: '" + time + "', program: 'birdata',"
                + " survey_type: '2_ha_search', survey_point: {name: '" + name + "', lat: -33.9, lon: 151.23},"
                + " sightings: [{species_id: " + speciesID + ", count: 5, entry_time_local: '" + date + "T" + time + ":30', entry_time_utc: '" + date + "T00:00:30Z'}]},"
                + " survey_started: true, timer_seconds: 300}");
    }

    @Test
    public void incompleteSurveysAreListedNewestFirstAndTappingOneResumesIt() throws Exception {
        // Two surveys share a date and differ only in time, and the third is a week earlier, so
        // the expected order (evening, morning, last week) needs both date and time to sort
        // correctly.
        saveIncomplete("Morning pond", "2099-02-01", "06:00", 104);
        saveIncomplete("Evening pond", "2099-02-01", "18:00", 27);
        saveIncomplete("Last week", "2099-01-25", "12:00", 102);
        root = SignedIn.home("demo");
        Button button = root.currentView().findViewById(R.id.incomplete_surveys_button);
        assertEquals("Incomplete Surveys (3)", button.getText().toString());

        button.performClick();
        Stub.idleUntil(() -> root.currentView() instanceof IncompleteSurveyListView);
        ListView list = root.currentView().findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        // Each row is built by asking the adapter for its view; the second text found in the row
        // is taken as the point name.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(SignedIn.texts(list.getAdapter().getView(i, null, list)).get(1));
        assertEquals(List.of("Evening pond", "Morning pond", "Last week"), names);

        // In newest-first order position 1 is "Morning pond", so this resumes a survey other than
        // the top row.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        Stub.idleUntil(() -> root.currentView() instanceof RecordSurveyView);
        View recording = root.currentView();
        // The first argument is the failure message, so a missing paused notice prints every text
        // that is on the screen.
        assertTrue(SignedIn.texts(recording).toString(), SignedIn.texts(recording).contains("Survey paused. Tap the timer to resume."));
        SignedIn.withText(recording, "Sightings").performClick();
        Stub.idleUntil(() -> SignedIn.texts(recording).contains("Pacific Black Duck"));
    }

    @Test
    public void withNoIncompleteSurveysTheListSaysSo() throws Exception {
        root = SignedIn.home("demo");
        // Home hides its button while the store is empty; the list, opened all the same, says why.
        assertEquals(View.GONE, root.currentView().findViewById(R.id.incomplete_surveys_button).getVisibility());
        // Pushed onto the root directly, because Home offers no button to reach the list while the
        // store is empty.
        root.push(new IncompleteSurveyListView(root.getContext()), false);
        Stub.idleUntil(() -> root.currentView() instanceof IncompleteSurveyListView);

        assertEquals(View.GONE, root.currentView().findViewById(R.id.list).getVisibility());
        assertEquals(List.of("No incomplete surveys to show."), SignedIn.texts(root.currentView().findViewById(R.id.loading)));
    }
}
