/*
 * Shows the survey location map and turns taps, long presses and marker taps into changes on a
 * RecordSurveyViewModel, whose subscriptions then redraw the map and buttons. The map arrives
 * asynchronously through mapPromise, so listener setup (initMap) and model binding (bindWithMap)
 * run only once that promise is fulfilled, and both read the shared model field. The model's
 * location entry style picks the behaviour: TRACKED_ROUTE draws a polled route and sighting
 * markers, SITE_BASED picks shared sites, and the other styles create or pick survey points that
 * can then be locked. A shared flag separates camera moves made by code from moves made by the
 * user, so only user moves mark the map as interacted with and stop automatic panning to the GPS
 * fix.
 */
package au.org.lorlalor.birdata.view.survey;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.WindowInsetsCompat;

import au.org.lorlalor.birdata.FeatureFlags;
import au.org.lorlalor.birdata.R;
import au.org.lorlalor.birdata.Settings;
import au.org.lorlalor.birdata.extensions.Program;
import au.org.lorlalor.birdata.model.Coord;
import au.org.lorlalor.birdata.model.SharedSite;
import au.org.lorlalor.birdata.model.SurveyPoint;
import au.org.lorlalor.birdata.spatial.OfflineMapTileProvider;
import au.org.lorlalor.birdata.spatial.SharedSiteDatabase;
import au.org.lorlalor.birdata.spatial.SharedSiteMarkerController;
import au.org.lorlalor.birdata.spatial.SharedSitesTileProvider;
import au.org.lorlalor.birdata.spatial.UTM;
import au.org.lorlalor.birdata.spatial.UTMGridTileProvider;
import au.org.lorlalor.birdata.util.L;
import au.org.lorlalor.birdata.util.MapStyles;
import au.org.lorlalor.birdata.util.ViewUtil;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.renlevan.bind.Subscriber;
import com.renlevan.promise.Promise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class RecordSurveyLocationView extends RelativeLayout implements RecordSurveyViewModel.View, SearchTransitionAnimator.SearchTransitionView {

    /**
     * Set once by bind. initMap and the map listeners dereference it, so they rely on bind having
     * been called by the time the map is ready.
     */
    RecordSurveyViewModel model;
    /**
     * Fulfilled with the map once MapView reports it ready; map-dependent steps either chain on it
     * or check isFulfilled first.
     */
    Promise<GoogleMap> mapPromise;
    /**
     * Cached copy of model.locationEntryStyle(), refreshed in
     * updateForProgramOrLocationEntryStyleChange. The lock button handler, updateLabels,
     * updateLockButton, updateTrackPolyline and refreshSightingMarkers read this field, while the
     * map listeners ask the model directly.
     */
    RecordSurveyViewModel.LocationEntryStyle locationEntryStyle;
    /**
     * Becomes true after the first pan to the GPS fix, which zooms to 18; later pans keep the
     * current zoom.
     */
    boolean hasAutoZoomedToLocation;
    Marker myLocationMarker;
    Circle myLocationCircle;
    Polyline trackPolyline;
    /**
     * Marker whose info window shows the current selection: either an existing survey point marker
     * or the temporary newSurveyPointMarker. It is cleared when surveyPointInfo becomes null.
     */
    Marker selectedMarker;
    TileOverlay gridOverlay;
    /**
     * Temporary marker for a location not yet saved as a survey point; it is removed on every
     * surveyPointInfo change.
     */
    Marker newSurveyPointMarker;
    TileOverlay offlineMapOverlay;
    /**
     * markerMap and inverseMarkerMap hold the same survey point markers in both directions, by
     * marker and by survey point id. Both are filled together in bindWithMap, one for marker taps
     * and the other for finding an existing point's marker.
     */
    Map<Marker,SurveyPoint> markerMap = new HashMap<>();
    Map<Long, Marker> inverseMarkerMap = new HashMap<>();
    /**
     * Single background thread that only schedules the route redraw; the drawing itself is posted
     * to the main thread.
     */
    ScheduledExecutorService trackUpdateExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Point count last drawn into trackPolyline, so a poll that returns no new points skips
     * setPoints.
     */
    int trackPolylineLength = 0;
    /**
     * Set when the lock button starts or resumes a tracked survey. The surveyActivityState
     * subscriber moves to the next tab and clears it when ACTIVE arrives; a pause or a failed
     * start or resume clears it without moving.
     */
    private transient boolean moveToNextSectionWhenActive;
    /**
     * Markers for sightings in TRACKED_ROUTE mode; refreshSightingMarkers replaces the whole list
     * after removing the old markers from the map.
     */
    List<Marker> sightingMarkers = Collections.emptyList();
    SharedSitesTileProvider sharedSitesTileProvider;
    TileOverlay sharedSitesOverlay;
    SharedSiteMarkerController ssmc;

    /**
     * Zoom that a long press must exceed to create a survey point; also the minimum zoom used when
     * centring on a selected point.
     */
    static final float ZOOM_THRESHOLD = 14.0f;

    /**
     * Number of messages whose 5 second timers are still running; the message view hides only when
     * this returns to 0.
     */
    int messageShowCount;
    /**
     * True means the next camera idle comes from the user. Code-driven moves set it to false
     * first, and onCameraChange sets it back to true after using up one idle event.
     */
    boolean nextCameraChangeIsManual;

    public RecordSurveyLocationView(Context context) {
        super(context);
        init();
    }

    public RecordSurveyLocationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Inflates the layout, wires the buttons and starts the asynchronous map load; everything that
     * needs the map is deferred through mapPromise.
     */
    void init() {
        inflate(getContext(), R.layout.record_survey_location, this);
        setId(R.id.record_survey_location_view);

        // The anonymous subclass's initializer block asks MapView for its map, so the promise
        // fulfills as soon as the map is ready.
        mapPromise = new Promise<GoogleMap>() {
            {
                mapView().getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        fulfill(googleMap);
                    }
                });
            }
        };

        MapsInitializer.initialize(getContext()); // enable rendering google maps objects like BitmapDescriptorFactory

        searchButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showLocationSearch();
            }
        });

        myLocationButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressMyLocationButton();
            }
        });

        mapSettingsButton().setOnClickListener(view -> {
            didPressMapSettingsButton();
        });

        // In TRACKED_ROUTE the button toggles the survey activity: it pauses an active survey, and
        // otherwise starts or resumes one and waits for the ACTIVE state before moving on. The
        // other styles lock the current point and go straight to the next tab.
        lockButton().setOnClickListener(view -> {
            switch (locationEntryStyle) {
                case TRACKED_ROUTE:
                    switch (model.surveyActivityState.get()) {
                        case ACTIVE:
                            model.pauseSurveyActivity();
                            return;
                        default:
                            model.startOrResumeSurveyActivity();
                            moveToNextSectionWhenActive = true;
                            return;
                    }
                default:
                    model.lockSurveyPoint();
                    model.goToNextTab();
            }
        });

        // After unlocking, updateLockButton brings back the search and location buttons and, when
        // the point is in view, the lock button.
        unlockButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                model.unlockSurveyPoint();
                updateLockButton();
            }
        });

        projectSelectionButton().setOnClickListener(view -> showProjectMenu());

        // initMap reads model, for example the program check for the shared site controller, so
        // this relies on bind having run before the map becomes ready.
        mapPromise.success(new Promise.Consumer<GoogleMap>() {
            @Override
            public void call(GoogleMap googleMap) throws Exception {
                initMap(googleMap);
            }
        });
    }

    /**
     * Installs the listeners that turn gestures into model changes and creates the shared site
     * marker controller. Each gesture listener first checks the entry style and then the locked
     * state, so a tracked route or a locked point ignores edits.
     */
    public void initMap(GoogleMap googleMap) {

        googleMap.setInfoWindowAdapter(new InfoWindowAdapter());
        googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {

                // Long press creates a point only in the remaining styles; tracked routes ignore
                // it, and site-based entry shows its help message instead.
                if (model.locationEntryStyle() == RecordSurveyViewModel.LocationEntryStyle.TRACKED_ROUTE) {
                    return;
                }

                if (model.locationEntryStyle() == RecordSurveyViewModel.LocationEntryStyle.SITE_BASED) {
                    showSiteBasedEntryHelpMessage();
                    return;
                }

                if (model.surveyPointLocked.get()) {
                    return;
                }

                model.hasInteractedWithMap.set(true);

                // Strictly above the threshold: at zoom 14.0 exactly the hint is shown, while at
                // 14.5 a new SurveyPointInfo is set, which the surveyPointInfo subscriber turns
                // into a temporary marker.
                if (googleMap.getCameraPosition().zoom > ZOOM_THRESHOLD) {
                    model.surveyPointInfo.set(new RecordSurveyViewModel.SurveyPointInfo(latLng));
                }
                else {
                    showMessage("Zoom in further to create a new survey point");
                }
            }
        });
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {

                if (model.locationEntryStyle() == RecordSurveyViewModel.LocationEntryStyle.TRACKED_ROUTE) {
                    return;
                }

                // While locked, a tap only re-shows the selected marker's info window, because a
                // map tap closes open info windows.
                if (model.surveyPointLocked.get()) {
                    if (selectedMarker != null) {
                        selectedMarker.showInfoWindow();
                    }
                    return;
                }

                model.hasInteractedWithMap.set(true);

                if (model.locationEntryStyle() == RecordSurveyViewModel.LocationEntryStyle.SITE_BASED) {
                    // attempt to select from nearby sites
                    List<SharedSite> sitesAtPoint = model.sitesAtPoint(latLng.latitude, latLng.longitude);
                    // With no site under the tap, selectedSite is set to null and the help is
                    // shown; when several sites match, the first one returned is taken.
                    if (sitesAtPoint.isEmpty()) {
                        showSiteBasedEntryHelpMessage();
                    }
                    model.selectedSite.set(sitesAtPoint.isEmpty() ? null : sitesAtPoint.get(0));

                    if (selectedMarker != null) {
                        selectedMarker.showInfoWindow();
                    }
                }

                else {

                    // A tap with no point selected only gives a hint matching the zoom; a tap with
                    // a point selected clears that selection.
                    if (model.surveyPointInfo.get() == null) {
                        if (googleMap.getCameraPosition().zoom > ZOOM_THRESHOLD) {
                            showMessage("Tap and hold on the map to create a new survey point");
                        }
                        else {
                            showMessage("Zoom in further to create a new survey point");
                        }
                    }
                    else {
                        model.clearSurveyPoint();
                    }
                }
            }
        });
        // Returning true consumes the tap, so the map neither centres on the marker nor opens its
        // default info window; returning false lets those defaults run.
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                if (model.locationEntryStyle() == RecordSurveyViewModel.LocationEntryStyle.TRACKED_ROUTE) {
                    // In tracked route mode only sighting markers keep the default tap behaviour,
                    // which opens their title.
                    return !isSightingMarker(marker);
                }

                if (model.surveyPointLocked.get()) {
                    if (selectedMarker != null) {
                        selectedMarker.showInfoWindow();
                    }
                    return true;
                }

                model.hasInteractedWithMap.set(true);

                if (marker.equals(myLocationMarker)) {
                    return model.tappedMyLocationMarker();
                }
                else if (marker.getTag() instanceof SharedSiteMarkerController.SharedSiteMarkerTag) {
                    // Below zoom 16 the tap zooms to 17 on the marker. At 16 or above, the sites
                    // listed in the marker's tag are looked up: several open a chooser, and one or
                    // none set selectedSite directly.
                    if (googleMap.getCameraPosition().zoom < 16.0f) {
                        // zoomed out too far to pick a site, so zoom in on the marker instead
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 17.0f));
                    } else {
                        SharedSiteMarkerController.SharedSiteMarkerTag tag = (SharedSiteMarkerController.SharedSiteMarkerTag) marker.getTag();
                        List<Integer> ids = tag.getIds();
                        List<SharedSite> sharedSites = model.siteDatabase().sharedSites(ids);
                        if (sharedSites.size() > 1) {
                            chooseFromSites(sharedSites);
                        } else {
                            model.selectedSite.set(sharedSites.isEmpty() ? null : sharedSites.get(0));
                            if (selectedMarker != null) {
                                selectedMarker.showInfoWindow();
                            }
                        }
                    }

                    return true;
                }
                else if (markerMap.containsKey(marker)) {
                    SurveyPoint point = markerMap.get(marker);
                    // A marker mapped to null returns false so the default marker behaviour runs.
                    if (point == null) return false;

                    model.surveyPointInfo.set(new RecordSurveyViewModel.SurveyPointInfo(point));
                    return true;
                }
                else {
                    return false;
                }
            }
        });

        // Created here because it needs the map; the sharedSitesLayer subscriber changes its layer
        // only once ssmc exists.
        ssmc = new SharedSiteMarkerController(getContext(), googleMap);
        // Only the egnb program gives the controller a layer at creation.
        if (model.program.is("egnb")) ssmc.setLayer(model.sharedSitesLayer.get());
        googleMap.setOnMapLoadedCallback(() -> ssmc.update());
        // On each camera idle outside tracked route mode: a locked point pulls the camera back
        // onto itself, then the lock button, the interaction flag and the shared site markers are
        // refreshed.
        googleMap.setOnCameraIdleListener(() -> {
            if (model.locationEntryStyle() == RecordSurveyViewModel.LocationEntryStyle.TRACKED_ROUTE) {
                return;
            }
            if (model.surveyPointLocked.get()) {
                RecordSurveyViewModel.SurveyPointInfo info = model.surveyPointInfo.get();
                if (info != null) {
                    CameraPosition cameraPosition = googleMap.getCameraPosition();
                    LatLng currentPosition = cameraPosition.target;
                    LatLng surveyPointPosition = new LatLng(info.lat, info.lon);
                    // Sum of the absolute latitude and longitude differences in degrees. Above
                    // 0.00001, about a metre of latitude, the camera animates back, which keeps a
                    // locked point centred after any camera move.
                    double distance = Math.abs(currentPosition.latitude-surveyPointPosition.latitude) + Math.abs(currentPosition.longitude-surveyPointPosition.longitude);
                    if (distance > 0.00001) {
                        googleMap.animateCamera(CameraUpdateFactory.newLatLng(surveyPointPosition), cameraCallback());
                    }
                }
            }
            updateLockButton();
            onCameraChange();
            ssmc.update();
        });
        // Top padding from the map_top_padding dimension moves the map's controls and its centre
        // down. setPadding sets all four sides, and onApplyWindowInsets also calls it with a top
        // of 0.
        googleMap.setPadding(0, (int) getResources().getDimension(R.dimen.map_top_padding), 0, 0);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
    }

    /**
     * Restores the last saved camera from preferences, falling back to the MapStyles defaults;
     * saveMapExtent writes the same three keys. Values are stored as floats, so coordinates keep
     * about seven significant digits.
     */
    public void create() {
        mapPromise.success(new Promise.Consumer<GoogleMap>() {
            @Override
            public void call(GoogleMap googleMap) throws Exception {
                SharedPreferences prefs = Settings.prefs(getContext());
                double lat = prefs.getFloat("map_lat", (float) MapStyles.INSTANCE.getDefaultCenter().latitude);
                double lon = prefs.getFloat("map_lon", (float) MapStyles.INSTANCE.getDefaultCenter().longitude);
                float zoom = prefs.getFloat("map_zoom", MapStyles.INSTANCE.getDefaultZoom());
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), zoom));
            }
        });
    }

    /**
     * Dialog items are site names in list order, so the clicked index picks the site at the same
     * position; Cancel leaves selectedSite unchanged.
     */
    private void chooseFromSites(List<SharedSite> sites) {
        List<String> options = new ArrayList<>();
        for (SharedSite site : sites) {
            options.add(site.getName());
        }
        new AlertDialog.Builder(getContext())
                .setTitle("Select site")
                .setItems(options.toArray(new String[0]), (dialog, which) -> {
                    model.selectedSite.set(sites.get(which));
                    if (selectedMarker != null) {
                        selectedMarker.showInfoWindow();
                    }
                })
                .setNegativeButton("Cancel", null)
                .setCancelable(true)
                .show();
    }

    @Override
    public void bind(RecordSurveyViewModel model) {
        // Binding happens only once; later calls are ignored whatever model they pass.
        if (this.model != null) return;

        this.model = model;
        // The binding waits for the map; a failed map promise is logged.
        mapPromise.success(googleMap -> bindWithMap(model, googleMap)).fail(L::error);
    }

    /**
     * Subscribes to every model value that affects the map, loads the saved survey points as
     * markers and starts the route polling. It runs once per view because bind accepts only one
     * model.
     */
    public void bindWithMap(RecordSurveyViewModel model, GoogleMap googleMap) {

        model.surveyPointInfo.subscribe(new Subscriber<RecordSurveyViewModel.SurveyPointInfo>() {
            @Override
            public void changed(RecordSurveyViewModel.SurveyPointInfo surveyPointInfo) {
                // The temporary marker is removed on every change, so at most one exists at a
                // time.
                clearNewSurveyPointMarker();
                if (surveyPointInfo == null) {
                    if (selectedMarker != null) {
                        selectedMarker.hideInfoWindow();
                        selectedMarker = null;
                    }
                }
                else {
                    LatLng center = new LatLng(surveyPointInfo.lat, surveyPointInfo.lon);
                    float zoom = googleMap.getCameraPosition().zoom;
                    // Keeps the zoom at 14 or closer: from zoom 10 the camera goes to 14, while
                    // from zoom 17 it stays at 17.
                    zoom = Math.max(zoom, ZOOM_THRESHOLD);
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(center, zoom), cameraCallback());
                    // An existing point reuses its marker from inverseMarkerMap; a new location
                    // gets a temporary marker that becomes selectedMarker.
                    if (surveyPointInfo.surveyPoint != null) {
                        showSurveyPointInfoWindow();
                    }
                    else {
                        Marker newMarker = googleMap.addMarker(MapStyles.INSTANCE.surveyPointMarker(center));
                        newMarker.showInfoWindow();
                        selectedMarker = newMarker;
                        newSurveyPointMarker = newMarker;
                    }
                }
                updateLockButton();
            }
        });

        // Both maps are emptied before reloading so that lookups never hit markers left from an
        // earlier load.
        markerMap.clear();
        inverseMarkerMap.clear();
        model.surveyPoints().success(list -> {
            for (SurveyPoint point : list) {
                LatLng position = new LatLng(point.lat, point.lon);
                Marker marker = googleMap.addMarker(MapStyles.INSTANCE.surveyPointMarker(position));

                markerMap.put(marker, point);
                inverseMarkerMap.put(point.id, marker);
            }

            updateMarkerVisibility();

            // surveyPointInfo may have been set before these markers existed, when
            // showSurveyPointInfoWindow found no marker, so it is called again now.
            RecordSurveyViewModel.SurveyPointInfo surveyPointInfo = model.surveyPointInfo.get();
            if (surveyPointInfo != null && surveyPointInfo.surveyPoint != null) {
                // show the info window for an already selected existing survey point
                showSurveyPointInfoWindow();
            }
        });

        // Each fix moves or creates the GPS marker and a circle whose radius is the fix's
        // horizontal accuracy, which CircleOptions reads as metres.
        model.myLocation.subscribe(coord -> {

            if (coord == null) {
                return;
            }

            LatLng position = coord.toLatLng();

            if (myLocationMarker == null) {
                myLocationMarker = googleMap.addMarker(
                        new MarkerOptions()
                                .position(position)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.gps_marker))
                                .anchor(0.5f, 0.5f)
                                .flat(true)
                                .alpha(0.7f)
                );
            }
            else {
                myLocationMarker.setPosition(position);
            }

            if (myLocationCircle == null) {
                // The AND with 0x44FFFFFF keeps the colour's RGB and limits its alpha to at most
                // 0x44, so an opaque colour becomes about 27% opaque.
                myLocationCircle = googleMap.addCircle(
                        new CircleOptions()
                                .center(position)
                                .radius(coord.getHorizontalAccuracy())
                                .fillColor(getResources().getColor(R.color.blue) & 0x44FFFFFF)
                                .strokeColor(Color.TRANSPARENT)
                                .strokeWidth(0.0f)
                );
            }
            else {
                myLocationCircle.setCenter(position);
                myLocationCircle.setRadius(coord.getHorizontalAccuracy());
            }

            // The map follows the GPS fix only until the user has moved or tapped the map.
            if (!model.hasInteractedWithMap.get()) {
                panToMyLocation();
            }

            // A fresh, accurate fix may become the survey point; see autoSelectLocation.
            autoSelectLocation();
        });

        model.surveyPointLocked.subscribe(new Subscriber<Boolean>() {
            @Override
            public void changed(Boolean locked) {
                if (model.locationEntryStyle() == RecordSurveyViewModel.LocationEntryStyle.TRACKED_ROUTE) {
                    L.warn("Unexpected: survey point was locked in tracked route mode");
                    return;
                }
                // Locking disables scrolling and zooms to 15 on the point; the camera idle
                // listener then keeps the camera on it.
                googleMap.getUiSettings().setScrollGesturesEnabled(!locked);
                if (locked) {
                    RecordSurveyViewModel.SurveyPointInfo point = model.surveyPointInfo.get();
                    if (point != null) {
                        LatLng center = new LatLng(point.lat, point.lon);
                        googleMap.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(center, 15.0f), cameraCallback()
                        );
                    }
                }
            }
        });

        model.mapBoundsEvent.subscribe(new Subscriber<LatLngBounds>() {
            @Override
            public void changed(LatLngBounds bounds) {
                int padding = (int) ViewUtil.dp(RecordSurveyLocationView.this, 10.0f);
                // The move below is made by code, so the idle that follows must not count as user
                // interaction.
                nextCameraChangeIsManual = false;
                googleMap.moveCamera(
                        CameraUpdateFactory.newLatLngBounds(bounds, padding)
                );
            }
        });

        model.mapType.subscribe(mapType -> {
            googleMap.setMapType(mapType.mapType);
            // The offline overlay is added once at zIndex -1, below overlays with a higher zIndex,
            // and is removed whenever another map type is chosen.
            if (mapType == RecordSurveyViewModel.MapType.OFFLINE) {
                if (offlineMapOverlay == null) {
                    offlineMapOverlay = googleMap.addTileOverlay(
                        new TileOverlayOptions()
                            .tileProvider(OfflineMapTileProvider.defaultInstance(getContext()))
                            .zIndex(-1.0f)
                            .visible(true)
                    );
                }
            }
            else {
                if (offlineMapOverlay != null) {
                    offlineMapOverlay.remove();
                    offlineMapOverlay = null;
                }
            }
        });

        model.sharedSitesLayer.subscribe(new Subscriber<String>() {
            @Override
            public void changed(String layer) {
                // A null layer leaves the current overlay and controller as they are.
                if (layer == null) return;

                if (sharedSitesTileProvider == null) {
                    sharedSitesTileProvider = new SharedSitesTileProvider(getContext());
                }
                sharedSitesTileProvider.setLayer(layer);
                // Site IDs are reset to null when the layer changes; the selectedProject
                // subscriber sets them again from the project.
                sharedSitesTileProvider.setSiteIDs(null);
                if (sharedSitesOverlay == null) {
                    sharedSitesOverlay = googleMap.addTileOverlay(
                        new TileOverlayOptions()
                            .tileProvider(sharedSitesTileProvider)
                            .fadeIn(false)
                            .visible(true)
                    );
                }
                else {
                    // An existing overlay keeps the same provider, so clearing its tile cache
                    // makes it fetch tiles again for the new layer.
                    sharedSitesOverlay.clearTileCache();
                }
                if (ssmc != null) {
                    if (model.program() != null && model.program.is("egnb")) {
                        ssmc.setLayer(layer);
                    }
                    else {
                        ssmc.setLayer(null);
                    }
                }
            }
        });

        // A program change and an entry style change both run the same refresh.
        model.program.value.subscribe((item) -> {
            updateForProgramOrLocationEntryStyleChange(googleMap);
        });
        model.locationEntryStyleChanged.subscribe((v) -> {
            updateForProgramOrLocationEntryStyleChange(googleMap);
        });

        model.showProjectMenu.subscribe((show) -> updateProjectButton());
        // Changing project points the shared site tiles at that project's site IDs and moves the
        // camera to the project's bounds when the database has them.
        model.selectedProject.subscribe((project) -> {
            updateProjectButton();

            // synchronise sharedSitesTileProvider and fetch the new project's bounds
            SharedSiteDatabase ssdb = model.siteDatabase();
            if (sharedSitesTileProvider != null && ssdb != null) {
                sharedSitesTileProvider.setSiteIDs(ssdb.siteIDsForProject(project));
            }
            if (sharedSitesOverlay != null) {
                sharedSitesOverlay.clearTileCache();
            }
            if (ssdb != null) {
                LatLngBounds bounds = ssdb.boundsForProject(project);
                if (bounds != null) {
                    mapPromise.getValue().animateCamera(
                        CameraUpdateFactory.newLatLngBounds(bounds, 0)
                    );
                }
            }
        });

        model.surveyActivityState.subscribe((state) -> {
            // Labels follow every state change before any pending tab move is handled.
            updateLabels();
            switch (state) {
                case ACTIVE:
                    if (moveToNextSectionWhenActive) {
                        moveToNextSectionWhenActive = false;
                        model.goToNextTab();
                    }
                    return;
                case PAUSED:
                case RESUME_FAILED:
                case START_FAILED:
                    moveToNextSectionWhenActive = false;
                    return;
                default:
                    return;
            }
        });

        updateTrackPolyline();
        // Polls every 2 seconds, starting at once, to redraw the tracked route. The scheduled task
        // only posts to the main thread, because map objects are touched there. The task shuts the
        // executor down once the model reports the survey finished, and so does closing the
        // screen. It redraws only while the selected tab is TAB_LOCATION. Exceptions are logged
        // inside the posted runnable so one failed redraw does not crash the main thread.
        trackUpdateExecutor.scheduleWithFixedDelay(() -> {
            // schedule a ui update on the main thread
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                try {
                    if (model.isFinished.get()) {
                        trackUpdateExecutor.shutdown();
                    } else {
                        if (model.selectedTabIndex.get() == RecordSurveyViewModel.TAB_LOCATION) {
                            updateTrackPolyline();
                        }
                    }
                }
                catch (Exception e) {
                    L.error(e);
                }
            });
        }, 0, 2, TimeUnit.SECONDS);
    }

    /**
     * Caches the entry style first, because updateLabels and updateLockButton read the field. It
     * then refreshes auto-selection, labels, buttons, marker visibility, the grid overlay and the
     * site help message.
     */
    void updateForProgramOrLocationEntryStyleChange(GoogleMap googleMap) {
        Program program = model.program();
        locationEntryStyle = model.locationEntryStyle();

        autoSelectLocation();

        updateLabels();
        updateLockButton();

        updateMarkerVisibility();

        // Only the segbc program shows the UTM grid overlay; it is created once and afterwards
        // only shown or hidden.
        if (program != null && program.getCode().equals("segbc")) {
            // show grid cell boundaries
            if (gridOverlay == null) {
                gridOverlay = googleMap.addTileOverlay(
                        new TileOverlayOptions()
                                .tileProvider(new UTMGridTileProvider(getContext()))
                                .fadeIn(false)
                                .visible(true)
                );
            } else {
                gridOverlay.setVisible(true);
            }
        }
        else {
            if (gridOverlay != null) {
                gridOverlay.setVisible(false);
            }
        }

        // Site-based entry with no site selected shows the help message right away.
        if (locationEntryStyle == RecordSurveyViewModel.LocationEntryStyle.SITE_BASED && model.selectedSite.is(null)) {
            showSiteBasedEntryHelpMessage();
        }
    }

    void showSiteBasedEntryHelpMessage() {
        Program program = model.program();
        // Does nothing when no program is set.
        if (program != null) {
            showMessage(program.siteBasedEntryHelpMessage());
        }
    }

    /**
     * Survey point markers show only in the DEFAULT style, and then only where the program allows
     * the point; with no program, every point that has a mapped marker is shown.
     */
    void updateMarkerVisibility() {
        if (model.locationEntryStyle() == RecordSurveyViewModel.LocationEntryStyle.DEFAULT) {
            Program program = model.program();
            for (Marker marker : markerMap.keySet()) {
                SurveyPoint surveyPoint = markerMap.get(marker);
                marker.setVisible(surveyPoint != null && (program == null || program.surveyPointVisible(surveyPoint)));
            }
        }
        else {
            for (Marker marker : markerMap.keySet()) {
                marker.setVisible(false);
            }
        }
    }

    void updateLabels() {
        // The switch has no default, so a state not listed keeps the previous text.
        if (locationEntryStyle == RecordSurveyViewModel.LocationEntryStyle.TRACKED_ROUTE) {
            switch (model.surveyActivityState.get()) {
                case ACTIVE:
                    lockButton().setText("Pause survey");
                    return;
                case PAUSED:
                case RESUME_FAILED:
                    lockButton().setText("Resume survey");
                    return;
                case START_FAILED:
                case UNSTARTED:
                    lockButton().setText("Start survey here");
                    return;
            }
        }
        else if (locationEntryStyle == RecordSurveyViewModel.LocationEntryStyle.ROUTE_BASED) {
            lockButton().setText("Start survey here");
            unlockButton().setText("Change start point");
        }
        else {
            lockButton().setText("Record survey here");
            unlockButton().setText("Change survey point");
        }
    }

    /**
     * Uses the GPS fix as the survey point only when all of these hold: the program asks for it,
     * the fix is under 30 seconds old and accurate to under 50 m, the user has not touched the
     * map, and no point is set. For example, a 10 second old fix with 20 m accuracy becomes the
     * point with accuracy 20, while a 40 second old fix is ignored.
     */
    void autoSelectLocation() {
        Program program = model.program();
        if (program != null && program.autoSelectGPSLocation()) {
            Coord coord = model.myLocation.get();
            if (
                coord != null &&
                System.currentTimeMillis()-coord.getTime() < 1000*30 && // last location less than 30 seconds ago
                coord.getHorizontalAccuracy() < 50 && // coord accurate to less than 50 meters
                !model.hasInteractedWithMap.get() &&
                model.surveyPointInfo.is(null)
            ) {
                model.surveyPointInfo.set(new RecordSurveyViewModel.SurveyPointInfo(coord.toLatLng()));
                // The cast truncates, so 12.9 m is stored as 12.
                model.surveyPointAccuracy.value.set((int) coord.getHorizontalAccuracy());
            }
        }
    }

    /**
     * Offline is offered only behind its feature flag; if the current type is not in the list,
     * indexOf gives -1 and no item is checked.
     */
    private void didPressMapSettingsButton() {
        List<RecordSurveyViewModel.MapType> mapTypes = new ArrayList<>();
        mapTypes.add(RecordSurveyViewModel.MapType.TERRAIN);
        mapTypes.add(RecordSurveyViewModel.MapType.SATELLITE);
        mapTypes.add(RecordSurveyViewModel.MapType.NORMAL);
        if (FeatureFlags.offlineMaps) mapTypes.add(RecordSurveyViewModel.MapType.OFFLINE);
        int selectedMapType = mapTypes.indexOf(model.mapType.get());
        String[] mapTypeTitles= new String[mapTypes.size()];
        int i = 0;
        for (RecordSurveyViewModel.MapType mapType : mapTypes) {
            mapTypeTitles[i] = mapType.title;
            i++;
        }

        new android.app.AlertDialog.Builder(getContext())
            .setTitle("Map Type")
            .setSingleChoiceItems(mapTypeTitles, selectedMapType, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Choosing an item applies it at once through the mapType subscriber; Done
                    // only closes the dialog.
                    model.mapType.set(mapTypes.get(which));
                }
            })
            .setNeutralButton("Done", null)
            .show();
    }

    /**
     * Resets interaction after panning so that later GPS fixes keep the map following the user.
     */
    private void didPressMyLocationButton() {
        panToMyLocation();
        model.hasInteractedWithMap.set(false);
    }

    /**
     * Skips when there is no fix, no map yet, or a locked point. The first pan zooms to 18 and
     * later pans keep the zoom.
     */
    private void panToMyLocation() {
        if (model.myLocation.get()==null) return;
        if (!mapPromise.isFulfilled()) return;
        if (model.surveyPointLocked.get()) return;

        nextCameraChangeIsManual = false;
        LatLng position = model.myLocation.get().toLatLng();

        if (hasAutoZoomedToLocation) {
            mapPromise.getValue().animateCamera(CameraUpdateFactory.newLatLng(position), cameraCallback());
        }
        else {
            hasAutoZoomedToLocation = true;
            mapPromise.getValue().animateCamera(CameraUpdateFactory.newLatLngZoom(position, 18.0f), cameraCallback());
        }
    }

    private void updateProjectButton() {
        Button button = projectSelectionButton();
        // INVISIBLE keeps the button's space in the layout, unlike GONE.
        Boolean show = model.showProjectMenu.get();
        if (show) {
            button.setVisibility(VISIBLE);
            String project = model.selectedProject.get();
            button.setText("Project: " + (project==null ? "All" : project));
        }
        else {
            button.setVisibility(INVISIBLE);
        }
    }

    /**
     * A null first entry stands for all projects, so a null selection matches index 0; its label
     * is then replaced by All.
     */
    private void showProjectMenu() {
        List<String> options = new ArrayList<>();
        options.add(null);
        options.addAll(model.projectOptions());
        int selected = options.indexOf(model.selectedProject.get());
        String[] optionLabels = options.toArray(new String[0]);
        optionLabels[0] = "All";
        new android.app.AlertDialog.Builder(getContext())
            .setTitle("Select Project")
            .setSingleChoiceItems(optionLabels, selected, (dialog, which) -> {
                model.selectedProject.set(options.get(which));
            })
            .setNeutralButton("Done", null)
            .show();
    }

    /**
     * TRACKED_ROUTE always shows the start or pause button, and a locked point shows only unlock.
     * Otherwise lock appears only while the selected marker lies inside the visible region, so a
     * point scrolled off screen cannot be locked.
     */
    private void updateLockButton() {

        if (locationEntryStyle == RecordSurveyViewModel.LocationEntryStyle.TRACKED_ROUTE) {
            lockButton().setVisibility(VISIBLE);
            unlockButton().setVisibility(GONE);
            myLocationButton().setVisibility(VISIBLE);
            searchButton().setVisibility(GONE);
            return;
        }

        if (model.surveyPointLocked.get()) {
            lockButton().setVisibility(GONE);
            unlockButton().setVisibility(VISIBLE);
            myLocationButton().setVisibility(GONE);
            searchButton().setVisibility(GONE);
            return;
        }

        lockButton().setVisibility(GONE);
        unlockButton().setVisibility(GONE);
        myLocationButton().setVisibility(VISIBLE);
        searchButton().setVisibility(VISIBLE);

        GoogleMap googleMap = mapPromise.isFulfilled() ? mapPromise.getValue() : null;
        if (selectedMarker != null && googleMap != null) {
            LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
            if (bounds.contains(selectedMarker.getPosition())) {
                lockButton().setVisibility(VISIBLE);
            }
        }
    }

    /**
     * A finished animation leaves the flag false so its idle is not counted. A cancelled animation
     * sets it to true so the idle from the interrupting move counts as manual.
     */
    private GoogleMap.CancelableCallback cameraCallback() {
        return new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                nextCameraChangeIsManual = false;
            }

            @Override
            public void onCancel() {
                nextCameraChangeIsManual = true;
            }
        };
    }

    /**
     * Called on each camera idle. For example, panToMyLocation sets the flag to false, the
     * animation's idle sets it back to true without marking interaction, and the idle after a
     * later drag then sets hasInteractedWithMap.
     */
    private void onCameraChange() {
        if (nextCameraChangeIsManual) {
            model.hasInteractedWithMap.set(true);
        }
        else {
            nextCameraChangeIsManual = true;
        }
    }

    /**
     * Expects surveyPointInfo to hold a surveyPoint; if that point has no marker yet, nothing is
     * selected.
     */
    private void showSurveyPointInfoWindow() {
        RecordSurveyViewModel.SurveyPointInfo surveyPointInfo = model.surveyPointInfo.get();
        Marker marker = inverseMarkerMap.get(surveyPointInfo.surveyPoint.id);
        if (marker != null) {
            marker.showInfoWindow();
            selectedMarker = marker;
            updateLockButton();
        }
    }

    private void clearNewSurveyPointMarker() {
        if (newSurveyPointMarker!=null) {
            newSurveyPointMarker.remove();
            newSurveyPointMarker = null;
        }
    }

    /**
     * Each call replaces the text and adds a 5 second timer. The view animates in only from a
     * count of 0 and out only when the last timer ends. For example, calls at 0 s and 3 s show the
     * view at 0 s, leave the count at 1 at 5 s, and hide it at 8 s.
     */
    public void showMessage(String message) {
        final TextView view = messageView();
        view.setText(message);
        if (messageShowCount == 0) {
            animateMessage(true);
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                messageShowCount--;
                if (messageShowCount == 0) {
                    animateMessage(false);
                }
            }
        }, 5000);
        messageShowCount++;
    }

    /**
     * Showing fades in and slides up from 80 dp below. Hiding reverses this and sets GONE only
     * once the animation ends, so the fade stays visible.
     */
    public void animateMessage(boolean show) {
        final TextView view = messageView();

        AnimatorSet animatorSet = new AnimatorSet();
        if (show) {
            view.setVisibility(VISIBLE);
            animatorSet
                    .play(ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1.0f))
                    .with(ObjectAnimator.ofFloat(view, "translationY", ViewUtil.dp(this, 80), 0));
        }
        else {
            animatorSet
                    .play(ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.0f))
                    .with(ObjectAnimator.ofFloat(view, "translationY", 0, ViewUtil.dp(this, 80)));
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(GONE);
                }
            });
        }
        animatorSet.start();
    }

    /**
     * Opening search counts as interaction, so GPS panning stops. The search view gets the visible
     * bounds, or null before the map is ready.
     */
    public void showLocationSearch() {
        model.hasInteractedWithMap.set(true);

        LocationSearchView locationSearchView = new LocationSearchView(getContext());

        GoogleMap googleMap = mapPromise.optValue(null);
        LatLngBounds bounds = (googleMap != null) ? googleMap.getProjection().getVisibleRegion().latLngBounds : null;

        locationSearchView.create(model, bounds);
        ViewUtil.root(this).push(locationSearchView, true);
    }

    /**
     * Chains on the map promise, so a snapshot asked for before the map is ready waits for it.
     */
    Promise<Bitmap> snapshot() {
        return mapPromise.then(new Promise.Function<GoogleMap, Bitmap>() {
            @Override
            public Promise<Bitmap> call(GoogleMap googleMap) throws Exception {
                return snapshot(googleMap);
            }
        });
    }

    /**
     * Wraps the callback-based map snapshot in a promise that is fulfilled with the bitmap.
     */
    Promise<Bitmap> snapshot(GoogleMap googleMap) {
        return new Promise<Bitmap>() {
            {
                googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                    @Override
                    public void onSnapshotReady(Bitmap snapshot) {
                        fulfill(snapshot);
                    }
                });
            }
        };
    }

    @Override
    public View searchBarElement() {
        return searchButton();
    }

    /**
     * The view accessors call findViewById on each call and do not cache the result.
     */
    MapView mapView() {
        return (MapView) findViewById(R.id.map);
    }

    Button searchButton() {
        return (Button) findViewById(R.id.search_button);
    }

    TextView messageView() {
        return (TextView) findViewById(R.id.message);
    }

    ImageButton myLocationButton() {
        return (ImageButton) findViewById(R.id.my_location_button);
    }

    ImageButton mapSettingsButton() {
        return (ImageButton) findViewById(R.id.map_settings_button);
    }

    Button lockButton() {
        return (Button) findViewById(R.id.lock_button);
    }

    Button unlockButton() {
        return (Button) findViewById(R.id.unlock_button);
    }

    Button projectSelectionButton() {
        return (Button) findViewById(R.id.project_button);
    }

    /**
     * Route-based entry titles the start point; segbc titles it with the grid cell ID that UTM
     * gridCellID returns for 1000.0; other programs use a generic title.
     */
    String newSurveyPointMarkerTitle(RecordSurveyViewModel.SurveyPointInfo info) {
        if (model.locationEntryStyle() == RecordSurveyViewModel.LocationEntryStyle.ROUTE_BASED) {
            return "Survey start point";
        }
        if (model.program.is("segbc")) {
            return UTM.Companion.getINSTANCE().gridCellID(info.lat, info.lon, 1000.0);
        }
        return "New survey point";
    }

    /**
     * Writes the camera centre and zoom under the keys create reads; does nothing before the map
     * is ready. apply writes the preferences in the background.
     */
    public void saveMapExtent() {
        if (mapPromise.isFulfilled()) {
            CameraPosition cameraPosition = mapPromise.getValue().getCameraPosition();
            SharedPreferences prefs = Settings.prefs(getContext());
            prefs.edit()
                .putFloat("map_lat", (float) cameraPosition.target.latitude)
                .putFloat("map_lon", (float) cameraPosition.target.longitude)
                .putFloat("map_zoom", cameraPosition.zoom)
                .apply();
        }
    }

    /**
     * Runs on the main thread, from bindWithMap and from the poll. Outside TRACKED_ROUTE it
     * removes any route line. Otherwise it draws the track once, then replaces its points only
     * when the track grew: 5 points followed by 8 calls setPoints, and 8 again does nothing.
     */
    public void updateTrackPolyline() {
        GoogleMap googleMap = mapPromise.getValue();
        if (googleMap == null) return;

        if (locationEntryStyle != RecordSurveyViewModel.LocationEntryStyle.TRACKED_ROUTE) {
            if (trackPolyline != null) {
                trackPolyline.remove();
                trackPolyline = null;
                trackPolylineLength = 0;
            }
            return;
        }

        model.useRouteTrack((track) -> {
            // An empty track leaves the line and the stored length as they are.
            if (track.isEmpty()) return;

            List<LatLng> points = track.stream().map(Coord::toLatLng).collect(Collectors.toList());
            if (trackPolyline == null) {
                trackPolyline = googleMap.addPolyline(
                    new PolylineOptions()
                        .addAll(points)
                        .color(Color.RED)
                        .width(8.0f)
                        .clickable(false)
                );
            }
            else if (points.size() > trackPolylineLength) {
                trackPolyline.setPoints(points);
            }
            trackPolylineLength = points.size();
        });
    }

    @Override
    public void willShow() {
        // Rebuilds the sighting markers each time the view is shown, once the map exists.
        mapPromise.success(this::refreshSightingMarkers).fail(L::error);
    }

    /**
     * Sighting markers carry their SightingModel as the tag, and that is how the click handler and
     * the info window adapter tell them apart.
     */
    boolean isSightingMarker(Marker marker) {
        return marker.getTag() instanceof SightingModel;
    }

    /**
     * Old markers are always removed. New ones are added only in TRACKED_ROUTE and only for
     * sightings that have a location, using the default marker at hue 210.
     */
    void refreshSightingMarkers(GoogleMap googleMap) {
        for (Marker marker : sightingMarkers) {
            marker.remove();
        }
        List<SightingModel> sightingModels = model.sightings.get();
        sightingMarkers = new ArrayList<>(sightingModels.size());
        if (locationEntryStyle == RecordSurveyViewModel.LocationEntryStyle.TRACKED_ROUTE) {
            for (SightingModel sightingModel : sightingModels) {
                Coord loc = sightingModel.getLocation().get();
                if (loc != null) {
                    Marker marker = googleMap.addMarker(
                        new MarkerOptions()
                            .position(loc.toLatLng())
                            .icon(BitmapDescriptorFactory.defaultMarker(210.0f))
                            .title(sightingModel.title())
                    );
                    marker.setTag(sightingModel);
                    sightingMarkers.add(marker);
                }
            }
        }
    }

    /**
     * Applies the bottom inset of the system bars and display cutout as the map's bottom padding;
     * because setPadding sets all four sides, this call also sets the top padding to 0.
     */
    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // there must be some better way to do this?
        Insets windowInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        mapPromise.success(googleMap -> googleMap.setPadding(0, 0, 0, windowInsets.bottom)).fail(L::error);
        return super.onApplyWindowInsets(insets);
    }

    /**
     * Supplies the contents inside the default info window frame. When getInfoContents returns
     * null, the map shows its default contents built from the marker's title and snippet.
     */
    class InfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        @Override
        public View getInfoContents(Marker marker) {

            if (isSightingMarker(marker)) return null;

            LocationInfoWindow infoWindow = new LocationInfoWindow(getContext());

            RecordSurveyViewModel.SurveyPointInfo info = model.surveyPointInfo.get();

            // site name to display
            if (model.locationEntryStyle() == RecordSurveyViewModel.LocationEntryStyle.SITE_BASED) {
                // Site-based entry titles the window with the selected site, not with the marker
                // that was tapped.
                SharedSite site = model.selectedSite.get();
                if (site == null) {
                    L.warn("Unexpected: site is null while showing survey point marker for site based entry");
                    infoWindow.titleView().setVisibility(GONE);
                }
                else {
                    infoWindow.titleView().setText(site.getName());
                }
                infoWindow.subtitleView().setText("Shared site");
            }
            else {
                if (info == null) {
                    // marker.showInfoWindow was called, but SurveyPointInfo is not set and we cannot display
                    return null;
                }

                // A point not yet saved shows its title and its coordinates to 6 decimals, about
                // 0.1 m of latitude; an existing point shows its name, or no title when the name
                // is empty.
                if (info.surveyPoint == null) {
                    infoWindow.titleView().setText(newSurveyPointMarkerTitle(info));
                    infoWindow.subtitleView().setText(String.format("%.6f, %.6f", info.lat, info.lon));
                }
                else {
                    if (StringUtils.isEmpty(info.surveyPoint.name)) {
                        infoWindow.titleView().setVisibility(GONE);
                    }
                    else {
                        infoWindow.titleView().setText(info.surveyPoint.name);
                    }
                    infoWindow.subtitleView().setText("Existing survey point");
                }
            }

            // shared site names to display
            if (model.locationEntryStyle() != RecordSurveyViewModel.LocationEntryStyle.SITE_BASED) {
                // info is non-null here, because the non-site-based branch above returns when it
                // is null.
                String sharedSitesDesc = info.sharedSitesDescription(model.sharedSitesLayer.get());
                if (sharedSitesDesc != null) {
                    TextView sharedSitesView = infoWindow.sharedSitesView();
                    sharedSitesView.setVisibility(VISIBLE);
                    sharedSitesView.setText(sharedSitesDesc);
                }
            }

            // maybe add indicator that a nearby site is affected by a recent fire
            boolean fireAffected = (info != null && info.sharedSitesFireAffected(model.sharedSitesLayer.get()));
            infoWindow.sharedSiteFireAffectedView().setVisibility(fireAffected ? VISIBLE : GONE);

            // this is a hack to get the text not to wrap in an ugly way, and should probably be improved
            for (TextView view : Arrays.asList(infoWindow.titleView(), infoWindow.subtitleView(), infoWindow.sharedSitesView())) {
                // Caps each text view at the map view's width minus eight times the
                // info_window_padding dimension.
                int maxWidth = (int) (getWidth() - getResources().getDimension(R.dimen.info_window_padding)*8);
                view.setMaxWidth(maxWidth);
            }

            return infoWindow;
        }

        /**
         * Null keeps the default frame and lets getInfoContents fill it.
         */
        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
    }
}
