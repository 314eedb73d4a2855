/*
 * Checks the My surveys list against the stub server. Each test signs in, puts surveys on the
 * server, in UploadSurveyManager's shared queue or in both, opens the list, and reads every row
 * through the list's own adapter. Rows are found by survey point name plus a random tag, so
 * surveys made by other tests don't match. The site URL is a system property that the tests point
 * at an unreachable address and then set back to SignedIn.SITE, and every test signs out
 * afterwards.
 */
package au.org.lorlalor.birdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import au.org.lorlalor.birdata.model.Survey;
import au.org.lorlalor.birdata.view.RootView;
import au.org.lorlalor.birdata.view.SurveyListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** J4 My surveys: the server's surveys merged with the upload queue, newest first, with their marks. */
@RunWith(RobolectricTestRunner.class)
public class SurveyListTest {
    /**
     * Eight characters of a random UUID, added to every survey point name so that indexOf finds
     * only this instance's rows among any others the server lists.
     */
    private final String tag = UUID.randomUUID().toString().substring(0, 8);
    private RootView root;

    @After
    public void signOut() {
        SignedIn.signOut();
    }

    /**
     * Only the name, date and time change between callers; each call gets a fresh uuid and one
     * sighting, and its 2099 dates sort above any earlier survey in a newest-first list.
     */
    private Survey survey(String name, String date, String time) throws Exception {
        return SignedIn.survey("{uuid: '" + UUID.randomUUID() + "', start_date: '" + date + "', start_time: '" + time + "',"
                + " survey_type: '2_ha_search', duration_in_minutes: 20,"
                + " survey_point: {name: '" + name + " " + tag + "', lat: -33.9, lon: 151.23},"
                + " sightings: [{species_id: 101, count: 2}]}");
    }

    private void submitQueue() throws Exception {
        // A one-element array is a flag the lambda can set; it stays null until the submit promise
        // settles.
        Object[] done = new Object[1];
        // always runs on success and on failure, so the wait ends even when every upload fails, as
        // it does in the first test.
        UploadSurveyManager.INSTANCE.submit().always(() -> done[0] = true);
        Stub.idleUntil(() -> done[0] != null);
    }

    /** Each row as "date [mark] | name", built by the list's own adapter. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row each time; the first two
            // texts of the row are joined.
            List<String> texts = SignedIn.texts(list.getAdapter().getView(i, null, list));
            rows.add(texts.get(0) + " | " + texts.get(1));
        }
        return rows;
    }

    private static int indexOf(List<String> rows, String name) {
        // Matches on the end of the row, after the separator, so any mark beside the date doesn't
        // affect the match; the first matching row wins.
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).endsWith("| " + name)) return i;
        // Fails with the whole row list in its message, so a missing survey shows what was listed.
        throw new AssertionError(name + " not in " + rows);
    }

    @Test
    public void mySurveysMergesServerAndQueuedSurveysNewestFirstWithTheirMarks() throws Exception {
        root = SignedIn.home("alex");
        SignedIn.upload(survey("Server", "2099-06-01", "09:00"));
        // Queued while the server can't be reached: its upload fails and will be retried.
        UploadSurveyManager.INSTANCE.add(survey("Offline", "2099-06-02", "07:00"));
        // Nothing answers at this address, so the queued Offline survey's upload fails and it
        // stays queued with a failed mark.
        System.setProperty("birdata.site.url", "http://127.0.0.1:9");
        submitQueue();
        // Set back before Waiting is queued and before the list loads; Waiting is never submitted,
        // so it keeps the waiting mark.
        System.setProperty("birdata.site.url", SignedIn.SITE);
        UploadSurveyManager.INSTANCE.add(survey("Waiting", "2099-06-02", "08:00"));

        ListView list = SignedIn.openMySurveys(root);
        Stub.idleUntil(() -> list.getVisibility() == View.VISIBLE);
        List<String> rows = rows(list);
        int waiting = indexOf(rows, "Waiting " + tag), offline = indexOf(rows, "Offline " + tag), server = indexOf(rows, "Server " + tag);
        // Newest first by date, then time: Waiting (06-02 08:00), then Offline (06-02 07:00), then
        // Server (06-01 09:00).
        assertTrue(rows.toString(), waiting < offline && offline < server);
        assertTrue(rows.get(waiting), rows.get(waiting).contains("(Waiting to upload)"));
        assertTrue(rows.get(offline), rows.get(offline).contains("(Upload failed - will retry later)"));
        // A survey that is only on the server carries no parenthesised mark.
        assertFalse(rows.get(server), rows.get(server).contains("("));
    }

    @Test
    public void aQueuedSurveyTheServerAlreadyHasShowsOnceAndLeavesTheQueue() throws Exception {
        root = SignedIn.home("alex");
        // The server took the survey but its answer never came back, so the app queued it too.
        Survey sent = survey("Sent", "2099-05-01", "06:30");
        // The same Survey object goes to the server and into the queue, so both copies share one
        // uuid.
        SignedIn.upload(sent);
        UploadSurveyManager.INSTANCE.add(sent);

        ListView list = SignedIn.openMySurveys(root);
        Stub.idleUntil(() -> list.getVisibility() == View.VISIBLE);
        List<String> rows = rows(list);
        int at = indexOf(rows, "Sent " + tag);
        // The last index equals the first only when the row appears once.
        assertEquals(at, rows.lastIndexOf(rows.get(at)));
        assertFalse(rows.get(at), rows.get(at).contains("("));
        // Loading the list takes off the queue a survey the server already lists; nothing else was
        // queued here, so the pending count drops to zero.
        assertNull(UploadSurveyManager.INSTANCE.getSurvey(sent.uuid));
        assertEquals(0, UploadSurveyManager.INSTANCE.pendingSurveyCount());
    }

    @Test
    public void aListThatCannotLoadOffersARetryThatLoadsIt() throws Exception {
        root = SignedIn.home("alex");
        // Set before the list opens, so its first load fails.
        System.setProperty("birdata.site.url", "http://127.0.0.1:9");
        ListView list = SignedIn.openMySurveys(root);
        View error = root.currentView().findViewById(R.id.error);
        Stub.idleUntil(() -> error.isShown());
        // After a failed load both the list and the spinner are hidden, and only the error view
        // shows.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.GONE, root.currentView().findViewById(R.id.spinner).getVisibility());

        System.setProperty("birdata.site.url", SignedIn.SITE);
        // The activity is made again from its saved state, read back as after the process was
        // stopped, and the restored list retries.
        android.os.Bundle saved = new android.os.Bundle();
        ((MainActivity) root.activity).onSaveInstanceState(saved);
        // Writing the Bundle to a Parcel and reading it back from position zero makes the state
        // come back from bytes and not as the same live objects.
        android.os.Parcel parcel = android.os.Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        android.os.Bundle state = android.os.Bundle.CREATOR.createFromParcel(parcel);
        // Without the app's class loader, the classes inside the restored Bundle could not be
        // loaded.
        state.setClassLoader(MainActivity.class.getClassLoader());
        // setup(state) runs the new activity's lifecycle with the saved state, and the RootView is
        // taken from the new activity.
        root = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup(state).get().findViewById(R.id.root);
        Stub.idleUntil(() -> root.currentView() instanceof SurveyListView);
        ListView restored = root.currentView().findViewById(R.id.list);
        View retry = root.currentView().findViewById(R.id.error);
        assertTrue(retry.isShown());
        // The error view itself takes the click that retries the load.
        retry.performClick();
        Stub.idleUntil(() -> restored.getVisibility() == View.VISIBLE);
        assertFalse(retry.isShown());
        // A successful retry hides the error and fills the list.
        assertTrue(restored.getAdapter().getCount() > 0);
    }
}
