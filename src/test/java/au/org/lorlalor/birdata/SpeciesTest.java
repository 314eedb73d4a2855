/*
 * Checks the species screens end to end: signs in as alex, uploads one survey with a single
 * sighting, opens the species list from Home's species count, and checks that the list is sorted
 * by name and holds both the uploaded species and one not in that survey. It then taps the Swift
 * Parrot row and checks the details screen: the "You" and "Birdata" stats panels, the species
 * label and a 640-pixel-wide image.
 */
package au.org.lorlalor.birdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import au.org.lorlalor.birdata.view.RootView;
import au.org.lorlalor.birdata.view.SpeciesDetailsView;
import au.org.lorlalor.birdata.view.SpeciesListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** J6 Species: the user's species from the server, and a species' details with both stats panels. */
@RunWith(RobolectricTestRunner.class)
public class SpeciesTest {
    private RootView root;

    /**
     * Runs after each test so the next one starts signed out and pointed at the local server's
     * URL.
     */
    @After
    public void signOut() {
        SignedIn.signOut();
    }

    @Test
    public void mySpeciesListsWhatISawAndItsDetailsShowMyStatsAndEveryonesWithTheImage() throws Exception {
        root = SignedIn.home("alex");
        // A Swift Parrot seen in Victoria this year.
        SignedIn.upload(SignedIn.survey("{uuid: '" + UUID.randomUUID() + "', start_date: '" + java.time.LocalDate.now() + "',"
                + " survey_point: {name: 'Box-ironbark', lat: -36.9, lon: 144.3}, sightings: [{species_id: 309, count: 4}]}"));

        // Tapping the species count on Home is what opens the species list.
        root.currentView().findViewById(R.id.stat_species_count).performClick();
        Stub.idleUntil(() -> root.currentView() instanceof SpeciesListView);
        ListView list = root.currentView().findViewById(R.id.list);
        // Rows are read only after the list turns visible, so a list that is still loading is not
        // read as empty.
        Stub.idleUntil(() -> list.getVisibility() == View.VISIBLE);
        List<String> names = new ArrayList<>();
        View swiftParrot = null;
        // Each row is built from the adapter rather than read off the screen, so rows below the
        // visible area are checked too; a row's first text is the common name and its second the
        // scientific name.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(SignedIn.texts(row).get(0));
            if (names.get(i).equals("Swift Parrot")) {
                assertEquals(List.of("Swift Parrot", "Lathamus discolor"), SignedIn.texts(row));
                swiftParrot = row;
                // The click is made inside the loop, but the switch to the details screen is
                // awaited only after the sort and image checks below.
                list.performItemClick(row, i, 0);
            }
        }
        List<String> sorted = new ArrayList<>(names);
        // Sorting with null uses String's natural order, so the shown names must already be in
        // plain, case-sensitive alphabetical order.
        sorted.sort(null);
        assertEquals(sorted, names);
        // Powerful Owl is not in the survey uploaded above, so finding it shows the list holds
        // more than this test's own upload.
        assertTrue(names.toString(), names.contains("Powerful Owl"));
        // The row thumbnail must settle at 160 pixels wide, unlike the 640-pixel image on the
        // details screen.
        SignedIn.waitForImage(swiftParrot.findViewById(R.id.image), 160);

        Stub.idleUntil(() -> root.currentView() instanceof SpeciesDetailsView);
        View details = root.currentView();
        View you = details.findViewById(R.id.you_stats), everyone = details.findViewById(R.id.birdata_stats);
        // The two panels become visible independently, so the test waits for both before reading
        // either.
        Stub.idleUntil(() -> you.getVisibility() == View.VISIBLE && everyone.getVisibility() == View.VISIBLE);
        List<String> mine = SignedIn.texts(you), all = SignedIn.texts(everyone);
        assertEquals("You", mine.get(0));
        // Index 1 accepts "Recorded once" or "Recorded N times"; index 2 must be a this-year
        // count, which the upload dated today ensures.
        assertTrue(mine.toString(), mine.get(1).matches("Recorded (once|\\d+ times)") && mine.get(2).matches("Recorded .* this year"));
        // VIC is expected because the uploaded survey point at -36.9, 144.3 lies in Victoria.
        assertTrue(mine.toString(), mine.get(3).startsWith("Sighted in ") && mine.get(3).contains("VIC"));
        assertEquals("Birdata", all.get(0));
        assertTrue(all.toString(), all.get(1).matches("Recorded (once|\\d+ times)") && all.get(3).contains("VIC"));
        assertEquals("Swift Parrot", SignedIn.texts(details.findViewById(R.id.species_label)).get(0));
        SignedIn.waitForImage(details.findViewById(R.id.image), 640);
    }
}
