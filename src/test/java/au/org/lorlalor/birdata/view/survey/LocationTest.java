/*
 * Drives RecordSurveyLocationView and the screens around it against the stub server and stub
 * downloads: dropping, locking and picking survey points, GPS start points, shared-site picking
 * and project filters, nest-box markers, map types and tile overlays, location search, the route's
 * finish point, and the download manager's ETag and sign-in rules. Setup puts a stub API in the
 * singleton, reruns the application's onCreate, builds MainActivity and signs in. openSurvey
 * pushes a RecordSurveyView for a program and returns its location view once the map is ready, so
 * each test shares one model with the map. Map steps use the GoogleMap perform calls, then wait
 * with Stub.idleUntil for the view and model to follow.
 */
package au.org.lorlalor.birdata.view.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import au.org.lorlalor.birdata.BirdataAPI;
import au.org.lorlalor.birdata.BirdataApplication;
import au.org.lorlalor.birdata.BirdataDownloadManager;
import au.org.lorlalor.birdata.MainActivity;
import au.org.lorlalor.birdata.R;
import au.org.lorlalor.birdata.Stub;
import au.org.lorlalor.birdata.SurveyFlow;
import au.org.lorlalor.birdata.model.Lookup;
import au.org.lorlalor.birdata.spatial.SharedSiteMarkerController;
import au.org.lorlalor.birdata.view.RootView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

/** J10 downloads, J13 the location tab, J14 location search and the route's finish point. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationTest {
    /**
     * A point in the stub data's Centennial Park Ponds shared site; at zoom 16 it falls in tile
     * column 60299, row 39333, which the overlay test requests.
     */
    static final LatLng PONDS = new LatLng(-33.8975, 151.2335);

    /**
     * The activity built in setup; download paths are resolved against it.
     */
    MainActivity activity;
    RootView root;

    @Before
    public void signIn() throws Exception {
        Stub.ensureServer();
        // BirdataAPI.INSTANCE is a mutable static, so it must be replaced before onCreate and the
        // activity read it.
        BirdataAPI.INSTANCE = Stub.newApi(RuntimeEnvironment.getApplication());
        // The application starts again with this API, as a new process would.
        RuntimeEnvironment.getApplication().onCreate();
        // setup() takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = Stub.signIn(activity, "demo");
    }

    @After
    public void signOut() {
        BirdataAPI.INSTANCE.logout();
    }

    File download(String name) {
        return BirdataDownloadManager.Companion.filePath(activity, name);
    }

    /** Opens a survey for the program as ProgramSelectionView does, and waits for its map. */
    RecordSurveyLocationView openSurvey(String programCode) throws Exception {
        // The view is created before its program is set and before it is pushed as the current
        // screen.
        RecordSurveyView survey = new RecordSurveyView(activity);
        survey.create();
        // With a null code the model keeps its starting program.
        if (programCode != null) survey.model.program.value.set(Lookup.PROGRAM.itemByCode(programCode));
        root.push(survey, true);
        // The location view is added after the push, so the test waits for it to appear.
        Stub.idleUntil(() -> survey.findViewById(R.id.record_survey_location_view) != null);
        RecordSurveyLocationView location = survey.findViewById(R.id.record_survey_location_view);
        // mapPromise is fulfilled once the GoogleMap is ready, after which tests read it with
        // getValue().
        Stub.idleUntil(() -> location.mapPromise.isFulfilled());
        return location;
    }

    static void moveTo(GoogleMap map, LatLng target, float zoom) throws Exception {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, zoom));
        Stub.idleUntil(() -> true);
    }

    /** The texts shown in the view's tree, such as an open info window's. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Only TextViews that are shown count, so hidden messages and closed info windows are left
        // out.
        if (view instanceof TextView && view.isShown()) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            // Walks the children depth-first, so the texts come in tree order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** The texts of a list's rows, as its adapter makes them. */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Each row must have title and subtitle views, joined with " / " to match the expected
            // strings.
            out.add(((TextView) row.findViewById(R.id.title)).getText() + " / " + ((TextView) row.findViewById(R.id.subtitle)).getText());
        }
        return out;
    }

    /** A tile as the map asks for it, off the main thread, while the main looper runs. */
    static Tile tile(TileOverlay overlay, int x, int y, int z) throws Exception {
        // getTile runs on its own thread, as the map would call it.
        FutureTask<Tile> task = new FutureTask<>(() -> overlay.getTile(x, y, z));
        new Thread(task).start();
        Stub.idleUntil(task::isDone);
        // get() after isDone returns at once, and rethrows any exception from getTile wrapped in
        // an ExecutionException.
        return task.get();
    }

    @Test
    public void longPressDropsAPointThatLocksAndUnlocksAndAMarkerTapPicksASurveyPoint() throws Exception {
        RecordSurveyLocationView location = openSurvey(null);
        RecordSurveyViewModel model = location.model;
        GoogleMap map = location.mapPromise.getValue();

        moveTo(map, PONDS, 13f);
        // At zoom 13 a long press is refused: a message is shown and no point is set.
        map.performMapLongClick(PONDS);
        assertEquals("Zoom in further to create a new survey point", location.messageView().getText().toString());
        assertNull(model.surveyPointInfo.get());

        moveTo(map, PONDS, 16f);
        // The same press at zoom 16 creates a new survey point.
        map.performMapLongClick(PONDS);
        // The point's shared sites, areas and common species are fetched.
        Stub.idleUntil(() -> "Centennial Park Ponds".equals(model.locationName.value.get()) && !model.locallyCommonSpeciesIds.isEmpty());
        // Info window texts are read from the map view's tree once the site lookup has finished.
        Stub.idleUntil(() -> texts(location.mapView()).contains("Within shared site: Centennial Park Ponds"));
        assertTrue(texts(location.mapView()).contains("New survey point"));
        // The point is in Sydney, outside WA, so the pest zone flag is false.
        assertFalse(model.withinWA.get());

        assertEquals(View.VISIBLE, location.lockButton().getVisibility());
        // Locking sets the flag and moves to the next tab, index 1.
        location.lockButton().performClick();
        assertTrue(model.surveyPointLocked.get());
        assertEquals(1, (int) model.selectedTabIndex.get());
        // A long press elsewhere after locking leaves the point at the ponds.
        map.performMapLongClick(new LatLng(-33.9, 151.24));
        assertEquals(PONDS.latitude, model.surveyPointInfo.get().lat, 0);

        // Back on tab 0 the unlock button shows again.
        model.selectedTabIndex.set(0);
        Stub.idleUntil(() -> location.unlockButton().getVisibility() == View.VISIBLE);
        location.unlockButton().performClick();
        assertFalse(model.surveyPointLocked.get());
        // Unlocking clears the point as well as the lock.
        assertNull(model.surveyPointInfo.get());

        // The user's own survey points are markers; a tap picks one.
        Stub.idleUntil(() -> location.markerMap.values().stream().anyMatch(p -> "Backyard".equals(p.name)));
        Marker backyard = location.markerMap.keySet().stream().filter(m -> "Backyard".equals(location.markerMap.get(m).name)).findFirst().get();
        map.performMarkerClick(backyard);
        assertEquals("Backyard", model.surveyPointInfo.get().surveyPoint.name);
        // Picking a marker sets an existing point, and the info window says so.
        assertTrue(texts(location.mapView()).contains("Existing survey point"));
    }

    @Test
    public void aFreshAccurateGpsFixIsTheStartPointOfABinAndBeachRoute() throws Exception {
        // Permission is granted and GPS is on, so the view listens for readings without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The bnb program takes its start point from GPS.
        RecordSurveyLocationView location = openSurvey("bnb");
        RecordSurveyViewModel model = location.model;

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.98);
        fix.setLongitude(151.165);
        fix.setAccuracy(8.6f);
        // Each poll stamps the reading with the current time and sends it again, keeping it fresh
        // until the view takes it as the start point.
        Stub.idleUntil(() -> {
            fix.setTime(System.currentTimeMillis());
            shadowOf(locationManager).simulateLocation(fix);
            return model.surveyPointInfo.get() != null;
        });
        assertEquals(-33.98, model.surveyPointInfo.get().lat, 1e-9);
        // An accuracy of 8.6 m is stored as 8, cut down to a whole number.
        assertEquals(8, (int) model.surveyPointAccuracy.value.get());
        // For this program the lock button starts the survey at the GPS point.
        assertEquals("Start survey here", location.lockButton().getText().toString());
        // The place name arrives after the point, from a separate lookup.
        Stub.idleUntil(() -> "Botany Bay Foreshore".equals(model.locationName.value.get()));
        assertTrue(texts(location.mapView()).contains("Survey start point"));
    }

    @Test
    public void swiftParrotSitesArePickedOnTheMapAndFilteredByProject() throws Exception {
        // Waits for the swp tile layer download that starts with the app before opening the
        // survey.
        Stub.idleUntil(() -> download("shared-sites-swp-tiles.sqlite").exists());
        RecordSurveyLocationView location = openSurvey("swp");
        RecordSurveyViewModel model = location.model;
        GoogleMap map = location.mapPromise.getValue();
        // For this program the message says surveys must be at designated sites.
        assertTrue(location.messageView().getText().toString().contains("must be undertaken at designated locations"));

        // The project menu lists the layer's projects; picking one filters the overlay's sites.
        assertEquals("Project: All", location.projectSelectionButton().getText().toString());
        location.projectSelectionButton().performClick();
        AlertDialog projects = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Three entries: All, then the layer's projects BRU and CHI, so item 2 is CHI.
        assertEquals(3, projects.getListView().getCount());
        shadowOf(projects).clickOnItem(2);
        assertEquals("Project: CHI", location.projectSelectionButton().getText().toString());
        // The overlay's tile provider now draws only CHI's sites, 3 and 11.
        assertEquals(java.util.Set.of(3, 11), location.sharedSitesTileProvider.getSiteIDs());

        // Where two sites overlap, the tap takes the first; the point moves to its centre.
        map.performMapClick(new LatLng(-36.145, 146.605));
        assertEquals("Chiltern Box-Ironbark Block 4", model.selectedSite.get().getName());
        // The point moves to the site's centre, -36.155, not to the tap at -36.145.
        assertEquals(-36.155, model.surveyPointInfo.get().lat, 1e-6);
        assertEquals("Chiltern Box-Ironbark Block 4", model.locationName.value.get());

        // A tap outside every site clears both the selected site and the point.
        map.performMapClick(new LatLng(-36.0, 146.0));
        assertNull(model.selectedSite.get());
        assertNull(model.surveyPointInfo.get());
    }

    @Test
    public void nestBoxMarkersShowTheirSitesAndATapChoosesAmongThem() throws Exception {
        Stub.idleUntil(() -> download("shared-sites-egnb-tiles.sqlite").exists());
        RecordSurveyLocationView location = openSurvey("egnb");
        RecordSurveyViewModel model = location.model;
        GoogleMap map = location.mapPromise.getValue();

        // Zoom 17 over the stub's nest boxes.
        moveTo(map, new LatLng(-37.5700, 149.1500), 17f);
        // Camera idle is reported on every poll until a shared-site marker is on the map.
        Stub.idleUntil(() -> {
            map.performCameraIdle();
            return map.getMarkers().stream().anyMatch(m -> m.getTag() instanceof SharedSiteMarkerController.SharedSiteMarkerTag);
        });
        // Picks a marker that stands for two sites.
        Marker boxes = map.getMarkers().stream()
                .filter(m -> m.getTag() instanceof SharedSiteMarkerController.SharedSiteMarkerTag
                        && ((SharedSiteMarkerController.SharedSiteMarkerTag) m.getTag()).getIds().size() == 2)
                .findFirst().get();
        // Tapping a marker with several sites opens a chooser with one row per site.
        map.performMarkerClick(boxes);
        androidx.appcompat.app.AlertDialog chooser = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, chooser.getListView().getCount());
        // Position 1 is the second site in the chooser.
        chooser.getListView().performItemClick(null, 1, 1);
        assertEquals("EGN-0102 Cann River", model.selectedSite.get().getName());
    }

    @Test
    public void mapTypesOverlaysAndTheirTiles() throws Exception {
        RecordSurveyLocationView location = openSurvey(null);
        GoogleMap map = location.mapPromise.getValue();

        // The shared-site overlay of a layer not downloaded draws the server's sites of the tile.
        TileOverlay sites = location.sharedSitesOverlay;
        // The shared-site overlay is on the map even though no program has been chosen.
        assertTrue(map.getTileOverlays().contains(sites));
        // Zoom-16 tile over the ponds, requested off the main thread.
        Tile ponds = tile(sites, 60299, 39333, 16);
        // The tile's bytes must decode to a real bitmap.
        Bitmap drawn = BitmapFactory.decodeByteArray(ponds.data, 0, ponds.data.length);
        assertTrue(drawn.getWidth() > 1);
        // The red channel at the tile centre is 0x80 within 0x20, showing that the site's fill is
        // drawn there.
        assertEquals(0x80, (drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2) >> 16) & 0xff, 0x20);

        // Offline needs the offline_maps feature, which the demo user has.
        location.mapSettingsButton().performClick();
        android.app.AlertDialog types = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Four map types; index 3 is the offline one.
        assertEquals(4, types.getListView().getCount());
        shadowOf(types).clickOnItem(3);
        assertEquals(RecordSurveyViewModel.MapType.OFFLINE, location.model.mapType.get());
        TileOverlay offline = location.offlineMapOverlay;
        assertTrue(map.getTileOverlays().contains(offline));
        // z-index -1 puts the offline base below the other overlays.
        assertEquals(-1f, offline.getZIndex(), 0);
        Tile base = tile(offline, 60299, 39333, 16);
        // Offline base tiles decode to 256 px wide.
        assertEquals(256, BitmapFactory.decodeByteArray(base.data, 0, base.data.length).getWidth());

        // SEGBC shows the UTM grid.
        assertNull(location.gridOverlay);
        // Changing the program adds the grid overlay later, so the test waits for it.
        location.model.program.value.set(Lookup.PROGRAM.itemByCode("segbc"));
        Stub.idleUntil(() -> location.gridOverlay != null && map.getTileOverlays().contains(location.gridOverlay));
        assertTrue(location.gridOverlay.isVisible());
    }

    @Test
    public void searchFindsPointsSitesPlacesAndAddressesAndMovesTheMap() throws Exception {
        RecordSurveyLocationView location = openSurvey(null);
        GoogleMap map = location.mapPromise.getValue();
        // Search includes the user's survey points, so they must be loaded first.
        Stub.idleUntil(() -> location.model.surveyPoints().isFulfilled());
        location.searchButton().performClick();
        Stub.idleUntil(() -> root.currentView() instanceof LocationSearchView);
        LocationSearchView search = (LocationSearchView) root.currentView();
        ListView results = search.resultsList();
        View actionBar = activity.findViewById(androidx.appcompat.R.id.action_bar_container);
        // The search field starts below the action bar, not under it.
        assertTrue(SurveyFlow.screenTop(search.searchField()) >= SurveyFlow.screenTop(actionBar) + actionBar.getHeight());

        search.searchField().setText("park");
        // Results from several sources arrive at different times, so the test waits for one row
        // and then checks the others.
        Stub.idleUntil(() -> rows(results).contains("Royal National Park / National Park"));
        assertTrue(rows(results).contains("Centennial Park Ponds / Survey Point"));
        assertTrue(rows(results).contains("Centennial Park Ponds / Shared site"));

        search.searchField().setText("newport");
        Stub.idleUntil(() -> rows(results).contains("12 Ocean Street, Newport NSW, Australia / Address"));
        Stub.idleUntil(() -> rows(results).contains("Newport VIC, Australia / Locality"));
        // The NSW locality is listed first, ahead of the address and the VIC locality.
        assertEquals("Newport NSW, Australia / Locality", rows(results).get(0));
        // Picking a result returns to the survey and moves the camera to about -33.6566.
        shadowOf(results).performItemClick(0);
        Stub.idleUntil(() -> Math.abs(map.getCameraPosition().target.latitude - -33.6566) < 1e-3);
        assertTrue(root.currentView() instanceof RecordSurveyView);
    }

    @Test
    public void theRoutesFinishPointIsPickedOnTheMapFromTheReview() throws Exception {
        RecordSurveyLocationView location = openSurvey("bnb");
        RecordSurveyViewModel model = location.model;
        // A start point set by hand, so no GPS is needed.
        model.surveyPointInfo.set(new RecordSurveyViewModel.SurveyPointInfo(new LatLng(-33.98, 151.16)));
        // Tab 3, the review, holds the button that picks the finish point.
        model.selectedTabIndex.set(3);
        Stub.idleUntil(() -> root.findViewById(R.id.update_location_button) != null && root.findViewById(R.id.update_location_button).isShown());
        root.findViewById(R.id.update_location_button).performClick();
        Stub.idleUntil(() -> root.currentView() instanceof SightingLocationView);
        SightingLocationView picker = (SightingLocationView) root.currentView();
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((MapView) picker.findViewById(R.id.map)).getMapAsync(map::set);
        Stub.idleUntil(() -> map.get() != null);
        // A tap drops the single finish marker.
        map.get().performMapClick(new LatLng(-33.977, 151.175));
        assertEquals(1, map.get().getMarkers().size());
        // Going back keeps the picked point in the model.
        root.back(true);
        Stub.idleUntil(() -> root.currentView() instanceof RecordSurveyView);
        assertEquals(-33.977, model.finishLocation.getLat(), 1e-9);
        // The review then shows the picked finish point.
        Stub.idleUntil(() -> texts(root).stream().anyMatch(t -> t.startsWith("Finish point selected:")));
    }

    @Test
    public void downloadsComeWithETagsAndPrivateLayersOnlyWhileSignedIn() throws Exception {
        File bnb = download("shared-sites-bnb.sqlite");
        File swp = download("shared-sites-swp.sqlite");
        // Waits for the downloads that start with the app: the swp sites, the range tiles' .meta
        // and the obp tiles.
        Stub.idleUntil(() -> swp.exists() && download("range-tiles.sqlite.meta").exists() && download("shared-sites-obp-tiles.sqlite").exists());
        // Each download has a .meta file beside it that holds the response's ETag.
        assertTrue(Files.readString(download("shared-sites-bnb.sqlite.meta").toPath()).contains("ETag"));

        // With the stored ETag the server answers 304 and the local copy is kept as it is; without
        // it the file is fetched again.
        File range = download("range-tiles.sqlite");
        // Marks the local copies, so the next update shows which files were fetched again.
        Files.writeString(bnb.toPath(), "kept");
        Files.writeString(range.toPath(), "old");
        download("range-tiles.sqlite.meta").delete();
        BirdataApplication.instance.downloadManager.updateAll();
        // The range tiles come last.
        Stub.idleUntil(() -> range.length() > 1000);
        // Because the range tiles come last, bnb's check has finished by now and its text is
        // unchanged.
        assertEquals("kept", Files.readString(bnb.toPath()));

        // Logging out deletes private layers such as swp and the egnb tiles, while the bnb layer
        // stays.
        root.logout();
        Stub.idleUntil(() -> !swp.exists());
        assertTrue(bnb.exists());
        assertFalse(download("shared-sites-egnb-tiles.sqlite").exists());

        // Signing in again brings the private layers back.
        Stub.signIn(activity, "demo");
        Stub.idleUntil(() -> swp.exists());
    }
}
