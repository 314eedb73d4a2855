/*
 * Drives the Red Goshawk walking-transect flow to check route tracking. One test refuses location
 * permission after the reason dialog; the other grants it and plays the system's part: it takes
 * the service intent the app started, builds TrackSurveyRouteService from it, registers its binder
 * for the app's bind, then creates and starts it. Two GPS readings are then fed in through the
 * shadow LocationManager and checked in the tracks file store, on the Location tab's map, and,
 * after submit, in the route the server returns for My surveys. The service controller is kept in
 * a field so the teardown can destroy it.
 */
package au.org.lorlalor.birdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import au.org.lorlalor.birdata.util.FileStore;
import au.org.lorlalor.birdata.view.HomeView;
import au.org.lorlalor.birdata.view.RootView;
import au.org.lorlalor.birdata.view.survey.ProgramSelectionView;
import au.org.lorlalor.birdata.view.survey.RecordSurveyView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * J11: a Red Goshawk tracked route runs TrackSurveyRouteService, which records the fixes; the route
 * goes up on submit and shows in the survey's details.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackRouteTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private RootView root;
    /**
     * Set only by the tracking test and null otherwise, which the teardown checks before
     * destroying.
     */
    private ServiceController<TrackSurveyRouteService> tracking;

    @Before
    public void signIn() throws Exception {
        root = Stub.startSignedIn("alex");
    }

    @After
    public void stopAndSignOut() {
        if (tracking != null) tracking.destroy();
        BirdataAPI.INSTANCE.logout();
    }

    /**
     * Builds a GPS reading with accuracy 5 m; callers pass explicit times so the readings are
     * spaced five seconds apart.
     */
    private static Location fix(double lat, double lon, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setTime(time);
        return location;
    }

    /** Record Survey, Red Goshawk, "I Understand", survey type "Walking transect". */
    private RecordSurveyView redGoshawkWalk() throws Exception {
        // Each step waits for the next screen or dialog, because the views change after the click.
        root.currentView().findViewById(R.id.record_survey_button).performClick();
        Stub.idleUntil(() -> root.currentView() instanceof ProgramSelectionView);
        SurveyFlow.clickRow(root.currentView(), "Red Goshawk");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SurveyFlow.idle(() -> root.currentView() instanceof RecordSurveyView);
        RecordSurveyView survey = (RecordSurveyView) root.currentView();
        // Waits until a showing dialog lists "Walking transect", which means the survey type
        // chooser is open over the survey.
        SurveyFlow.idle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && SurveyFlow.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Walking transect") != null);
        SurveyFlow.chooseInDialog("Walking transect");
        return survey;
    }

    @Test
    public void refusingLocationAfterTheReasonFailsTheStartWithAMessage() throws Exception {
        // GPS is on but permission is not granted, so pressing lock makes the view ask for it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        RecordSurveyView survey = redGoshawkWalk();
        survey.findViewById(R.id.lock_button).performClick();
        android.app.Activity activity = root.activity;
        // The request goes out with the view's own request code, and the result below is delivered
        // with that same code.
        assertEquals(RecordSurveyView.LOCATION_PERMISSION_REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Denied once: the system would explain, so the app shows its reason first.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        activity.onRequestPermissionsResult(RecordSurveyView.LOCATION_PERMISSION_REQUEST_CODE,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        SurveyFlow.idle(() -> SurveyFlow.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Location access") != null);
        // Declining the reason dialog ends the start, and a second dialog reports that the route
        // can't be tracked.
        SurveyFlow.dialogButton(DialogInterface.BUTTON_NEGATIVE);
        SurveyFlow.idle(() -> SurveyFlow.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Cannot track survey route") != null);
    }

    @Test
    public void aTrackedRouteAppendsEachFixDrawsTheRouteAndGoesUpWithTheSurvey() throws Exception {
        // Both permissions are granted up front, so no dialog interrupts starting the service and
        // posting its notification.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        RecordSurveyView survey = redGoshawkWalk();

        // Starting the survey starts the service; the system creates it and answers the app's bind.
        survey.findViewById(R.id.lock_button).performClick();
        // Robolectric records the started service intent instead of running the service, so the
        // test builds it from that intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TrackSurveyRouteService.class.getName(), started.getComponent().getClassName());
        tracking = Robolectric.buildService(TrackSurveyRouteService.class, started);
        // Registers the service's binder for this component, so the app's bindService receives the
        // same service instance that the test drives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackSurveyRouteService.class), tracking.get().onBind(started));
        // Flags 0 and start id 1, as for a first start.
        tracking.create().startCommand(0, 1);
        // The listener appears once the view has bound and handed its callback to the service.
        SurveyFlow.idle(() -> tracking.get().getTrackChangedListener() != null);

        // The service runs in the foreground, so it must have posted a notification.
        Notification notification = shadowOf(tracking.get()).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("Recording survey route", shadowOf(notification).getContentTitle().toString());

        // Two readings five seconds apart; the second is 0.001 degree south and 0.0015 degree east
        // of the first.
        long now = System.currentTimeMillis();
        shadowOf(locationManager).simulateLocation(fix(-33.9000, 151.2000, now));
        shadowOf(locationManager).simulateLocation(fix(-33.9010, 151.2015, now + 5000));
        // The survey's uuid travels in the start intent and keys both the loaded track and its
        // stored file.
        String uuid = started.getStringExtra("survey_uuid");
        SurveyFlow.idle(() -> TrackSurveyRouteService.Companion.loadTrack(app, uuid).size() == 2);
        // The stored track is text with one line per reading; the second line holds longitude
        // before latitude to six decimals, then the accuracy to two.
        String[] rows = FileStore.withName(app, "tracks").get(uuid).split("\n");
        assertEquals(2, rows.length);
        assertTrue(rows[1], rows[1].contains(",151.201500,-33.901000,5.00,"));

        // The bound listener is fed: the Location tab draws the route.
        SurveyFlow.text(survey, "Location").performClick();
        // A holder the async map callback fills.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) survey.findViewById(R.id.map)).getMapAsync(m -> map[0] = m);
        // Waits for the map, its route polyline and both of the route's points.
        SurveyFlow.idle(() -> map[0] != null && !map[0].getPolylines().isEmpty() && map[0].getPolylines().get(0).getPoints().size() == 2);
        Polyline route = map[0].getPolylines().get(0);
        assertEquals(151.2015, route.getPoints().get(1).longitude, 1e-9);

        // Named and submitted through Review, the track goes up as route_data_csv; with the local
        // track gone, the details from My surveys draw the route the server stored (route_track).
        SurveyFlow.text(survey, "Details").performClick();
        SurveyFlow.idle(() -> SurveyFlow.text(survey, "Location name") != null);
        View name = SurveyFlow.text(survey, "Location name");
        while (SurveyFlow.find(name, EditText.class, e -> true) == null) name = (View) name.getParent();
        SurveyFlow.find(name, EditText.class, e -> true).setText("Goshawk creek");
        SurveyFlow.text(survey, "Review").performClick();
        // Waits until the review shows an enabled Submit Survey button before pressing it.
        SurveyFlow.idle(() -> SurveyFlow.text(survey, "Submit Survey") != null && SurveyFlow.text(survey, "Submit Survey").isEnabled());
        SurveyFlow.text(survey, "Submit Survey").performClick();
        // Confirms the submit; the success dialog's neutral button then returns to Home.
        SurveyFlow.dialogButton(DialogInterface.BUTTON_POSITIVE);
        SurveyFlow.idle(() -> SurveyFlow.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Your survey has been successfully submitted") != null);
        SurveyFlow.dialogButton(DialogInterface.BUTTON_NEUTRAL);
        SurveyFlow.idle(() -> root.currentView() instanceof HomeView);
        // With the local track removed, the details map can only draw the route the server stored.
        FileStore.withName(app, "tracks").remove(uuid);

        // The second item of the details list (index 1) is a MapView.
        ListView details = SignedIn.openSurveyDetails(root, "Goshawk creek").findViewById(R.id.list);
        GoogleMap[] detailsMap = new GoogleMap[1];
        ((MapView) details.getAdapter().getView(1, null, details)).getMapAsync(m -> detailsMap[0] = m);
        SurveyFlow.idle(() -> detailsMap[0] != null);
        // The server's route keeps both readings in order, with latitude and longitude back in
        // their usual order.
        assertEquals(List.of(new LatLng(-33.9, 151.2), new LatLng(-33.901, 151.2015)), detailsMap[0].getPolylines().get(0).getPoints());
    }
}
