/*
 * Tests the survey details screen for a survey uploaded to the server and for one held only in the
 * upload queue. Both build their survey with routeSurvey, which writes a three-point track to the
 * "tracks" file store under the survey's uuid and adds two sightings; the route name ends in a
 * per-instance tag, so the details opened belong to this run's survey rather than an older one
 * with the same name. The server case deletes the local track after uploading, so its map line
 * must come from the server, and it checks both share entries; the queued case checks that only
 * the summary is offered.
 */
package au.org.lorlalor.birdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.ActionMenuView;

import au.org.lorlalor.birdata.model.Survey;
import au.org.lorlalor.birdata.util.FileStore;
import au.org.lorlalor.birdata.view.RootView;
import au.org.lorlalor.birdata.view.SurveyDetailsView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.UUID;

/** J5 Survey details, for a survey on the server and for one in the upload queue. */
@RunWith(RobolectricTestRunner.class)
public class SurveyDetailsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own eight-character tag.
     */
    private final String tag = UUID.randomUUID().toString().substring(0, 8);
    private RootView root;

    @After
    public void signOut() {
        SignedIn.signOut();
    }

    /** A survey along a tracked route, whose track the route service wrote to the "tracks" store. */
    private Survey routeSurvey(String name) throws Exception {
        // root must already be set before this is called, since the track store is opened on its
        // context.
        String uuid = UUID.randomUUID().toString();
        // Each line starts with a timestamp, then longitude, then latitude; the map checks expect
        // these as LatLng in the other order, e.g. 151.230000,-33.900000 becomes (-33.9, 151.23).
        FileStore.withName(root.getContext(), "tracks").put(uuid,
                "2099-03-04T07:00:00Z,151.230000,-33.900000,5.00,0.00,0.00,0.00,20.00,1\n"
                + "2099-03-04T07:05:00Z,151.232000,-33.901000,5.00,0.00,0.00,0.00,20.00,1\n"
                + "2099-03-04T07:10:00Z,151.234000,-33.899000,5.00,0.00,0.00,0.00,20.00,1\n");
        return SignedIn.survey("{uuid: '" + uuid + "', start_date: '2099-03-04', start_time: '07:00', survey_type: '2_ha_search',"
                + " notes: 'Windy', tracked_route: {name: '" + name + " " + tag + "', startLat: -33.9, startLon: 151.23},"
                + " sightings: [{species_id: 101, count: 3}, {species_id: 603, count: 1}]}");
    }

    private SurveyDetailsView openDetails(String name) throws Exception {
        return SignedIn.openSurveyDetails(root, name + " " + tag);
    }

    /**
     * As these tests read them, row 0 is the header with the location name, row 1 the map, row 2
     * the "Species Recorded" heading, and each sighting takes one row from 3 onward.
     */
    private static View row(SurveyDetailsView view, int position) {
        ListView list = view.findViewById(R.id.list);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * The map arrives through a callback, so the main looper runs until it has been delivered.
     */
    private static GoogleMap map(SurveyDetailsView view) throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) row(view, 1)).getMapAsync(m -> map[0] = m);
        Stub.idleUntil(() -> map[0] != null);
        return map[0];
    }

    private static Menu shareMenu(SurveyDetailsView view) {
        // The share entries live in the menu of the first child of the title bar's items.
        return ((ActionMenuView) view.getTitleBar().items().getChildAt(0)).getMenu();
    }

    /** Chooses a share entry and returns the text that the ACTION_SEND intent carries. */
    private String share(SurveyDetailsView view, int item) {
        shareMenu(view).performIdentifierAction(item, 0);
        // Robolectric removes each started intent as it is read, so two shares in a row each get
        // their own intent.
        Intent chooser = shadowOf((Activity) view.getContext()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The app wraps its ACTION_SEND in a chooser, so the shared text is read from the inner
        // intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void aServerSurveyShowsItsMapSightingsWithImagesAndSharesItsLinkAndSummary() throws Exception {
        root = SignedIn.home("alex");
        Survey survey = routeSurvey("Creek walk");
        SignedIn.upload(survey);
        // The track now comes from the server alone.
        FileStore.withName(root.getContext(), "tracks").remove(survey.uuid.toString());

        SurveyDetailsView details = openDetails("Creek walk");
        // Index 1 of the header's texts is the route name.
        assertEquals("Creek walk " + tag, SignedIn.texts(row(details, 0)).get(1));
        GoogleMap map = map(details);
        // The marker sits at the route's startLat and startLon.
        assertEquals(new LatLng(-33.9, 151.23), map.getMarkers().get(0).getPosition());
        // The line still matches all three track points in order, even though the local track file
        // was removed before the screen opened.
        assertEquals(List.of(new LatLng(-33.9, 151.23), new LatLng(-33.901, 151.232), new LatLng(-33.899, 151.234)),
                map.getPolylines().get(0).getPoints());
        assertEquals(List.of("Species Recorded"), SignedIn.texts(row(details, 2)));
        View magpie = row(details, 3);
        assertEquals(List.of("Australian Magpie", "Count: 3"), SignedIn.texts(magpie));
        assertEquals(List.of("Regent Honeyeater", "Count: 1"), SignedIn.texts(row(details, 4)));
        // The species' small image, 160 pixels wide, replaces the placeholder.
        SignedIn.waitForImage(magpie.findViewById(R.id.image), 160);

        // The link entry is not visible straight away, so the test waits for it before sharing.
        Stub.idleUntil(() -> shareMenu(details).findItem(R.id.share_link).isVisible());
        String link = share(details, R.id.share_link);
        assertTrue(link, link.startsWith(SignedIn.SITE + "/surveys/shared/"));
        String summary = share(details, R.id.share_summary);
        // The summary starts with the link from the share just before it, followed by a newline.
        assertTrue(summary, summary.startsWith("Full survey details at: " + link + "\n"));
        assertTrue(summary, summary.contains("Location: Creek walk " + tag + "\n"));
        assertTrue(summary, summary.contains("Notes: Windy\n"));
        // Each sighting line gives the name and count; the text after the comma is not checked.
        assertTrue(summary, summary.contains("\nAustralian Magpie (3, ") && summary.contains("\nRegent Honeyeater (1, "));
    }

    @Test
    public void aQueuedSurveyShowsItsLocalTrackAndSharesOnlyItsSummary() throws Exception {
        root = SignedIn.home("alex");
        // Adding to the queue without uploading keeps the survey local, so its details and track
        // must come from the queue and the track store.
        UploadSurveyManager.INSTANCE.add(routeSurvey("Queued walk"));

        SurveyDetailsView details = openDetails("Queued walk");
        GoogleMap map = map(details);
        assertEquals(new LatLng(-33.9, 151.23), map.getMarkers().get(0).getPosition());
        // Only the point count is checked here; the track still in the store supplies these
        // points.
        assertEquals(3, map.getPolylines().get(0).getPoints().size());
        assertEquals(List.of("Australian Magpie", "Count: 3"), SignedIn.texts(row(details, 3)));

        // A survey that exists only in the queue has no shareable link, so that entry stays
        // hidden.
        assertFalse(shareMenu(details).findItem(R.id.share_link).isVisible());
        String summary = share(details, R.id.share_summary);
        // With no link, the summary begins with the date line instead.
        assertTrue(summary, summary.startsWith("Date: "));
        assertTrue(summary, summary.contains("Location: Queued walk " + tag + "\n"));
    }
}
