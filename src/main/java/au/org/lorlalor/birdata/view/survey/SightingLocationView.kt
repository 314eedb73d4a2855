/*
 * Shows a map where a tap or long press sets a coordinate held in an Obs, and a marker follows
 * that Obs. bind with a SightingModel edits the sighting's own location Obs. bind with a
 * RecordSurveyViewModel copies the finish point into a new Obs and writes each change back. Each
 * bind waits on mapPromise and then runs initMap, whose subscriptions didPop disposes. Map view
 * lifecycle calls come both from the navigation stack and from the activity.
 */
package au.org.lorlalor.birdata.view.survey

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.widget.FrameLayout

import au.org.lorlalor.birdata.FeatureFlags
import au.org.lorlalor.birdata.R
import au.org.lorlalor.birdata.databinding.RecordSurveySightingLocationBinding
import au.org.lorlalor.birdata.model.Coord
import au.org.lorlalor.birdata.spatial.OfflineMapTileProvider
import au.org.lorlalor.birdata.util.MapStyles
import au.org.lorlalor.birdata.util.ViewUtil

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions
import com.renlevan.android.ActivityLifecycleHandler
import com.renlevan.android.NavigationView
import com.renlevan.android.TitleBar
import com.renlevan.bind.Disposable
import com.renlevan.bind.Obs
import com.renlevan.promise.Promise

/**
 * Lets the user set the location of one sighting by tapping the map. The location is written to
 * the sighting model straight away; SightingDetailsView saves or discards the model as a whole.
 * Bound to a RecordSurveyViewModel instead, it sets the survey's finish point.
 */
class SightingLocationView(ctx: Context) : FrameLayout(ctx),
        NavigationView.HasTitleBar,
        NavigationView.NavigationStackHandler,
        NavigationView.NavigationChildView,
        ActivityLifecycleHandler {

    private val titleBar = TitleBar(context)
    private var navigationView: NavigationView? = null
    private val binding = RecordSurveySightingLocationBinding.inflate(LayoutInflater.from(context), this, true)
    /**
     * Subscriptions made by bind and initMap, all disposed when the view is popped.
     */
    private val disposables = mutableListOf<Disposable>()
    /**
     * Fulfilled by the getMapAsync callback in init; each bind waits on it before running initMap.
     */
    private val mapPromise = Promise<GoogleMap>()
    /**
     * The single marker for the current coordinate, null while there is none.
     */
    private var marker: Marker? = null
    /**
     * Tile overlay of offline map tiles, present only while the OFFLINE map type is chosen.
     */
    private var offlineMapOverlay: TileOverlay? = null

    lateinit var model: SightingModel

    /**
     * The survey whose finish point is edited, when bound with bind(RecordSurveyViewModel).
     */
    private var surveyModel: RecordSurveyViewModel? = null

    /**
     * Called when this view is popped.
     */
    var onFinish: (() -> Unit)? = null

    /**
     * The location being edited: the sighting's location, or the survey's finish point.
     */
    private lateinit var location: Obs<Coord?>

    init {
        id = R.id.record_survey_sightings_location_view

        titleBar.setTitle("Sighting Location")
        titleBar.icon().setOnClickListener { ViewUtil.root(it)!!.back(true) }

        MapsInitializer.initialize(context)
        binding.map.getMapAsync { googleMap -> mapPromise.fulfill(googleMap) }

        binding.message.text = "Tap the map to set the sighting location"

        binding.mapSettingsButton.setOnClickListener { showMapTypeDialog() }
    }

    fun bind(model: SightingModel) {
        this.model = model
        // Sharing the sighting's own Obs means taps change the sighting model directly.
        location = model.location
        mapPromise.success { googleMap -> initMap(googleMap) }
    }

    fun bind(model: RecordSurveyViewModel) {
        surveyModel = model
        // finishLocation is read once into a new Obs, and the subscription below writes every
        // later change back to the survey model.
        location = Obs(model.finishLocation)
        disposables.add(location.subscribe { coord -> model.finishLocation = coord })
        titleBar.setTitle("Finish Point")
        binding.message.text = "Tap the map to set where you finished your survey"
        mapPromise.success { googleMap -> initMap(googleMap) }
    }

    private fun surveyViewModel() = surveyModel ?: model.surveyViewModel

    private fun initMap(googleMap: GoogleMap) {
        // surveyViewModel must be set before bind is called, otherwise this throws.
        val vm = surveyViewModel()!!

        // The camera starts on the sighting, else the survey point, else the device position.
        val location = this.location.get()
        val surveyPoint = vm.surveyPointInfo.get()
        val myLocation = vm.myLocation.get()
        val start = when {
            location != null -> location.toLatLng()
            surveyPoint != null -> LatLng(surveyPoint.lat, surveyPoint.lon)
            myLocation != null -> myLocation.toLatLng()
            else -> null
        }
        // With a known point the camera zooms to level 17 around it; otherwise it shows the
        // continent-wide default.
        if (start != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(start, 17.0f))
        } else {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(MapStyles.defaultCenter, MapStyles.defaultZoom))
        }

        // Tap and long press both only set the coordinate; the marker changes only through the
        // subscription below.
        googleMap.setOnMapClickListener { latLng -> this.location.set(Coord(latLng)) }
        googleMap.setOnMapLongClickListener { latLng -> this.location.set(Coord(latLng)) }

        // Creating the marker lazily keeps at most one marker on the map, however often the
        // coordinate is set.
        disposables.add(this.location.subscribe { coord ->
            if (coord == null) {
                marker?.remove()
                marker = null
            } else if (marker == null) {
                marker = googleMap.addMarker(MarkerOptions().position(coord.toLatLng()))
            } else {
                marker?.setPosition(coord.toLatLng())
            }
        })

        // The map type is shared with the survey's location map.
        disposables.add(vm.mapType.subscribe { mapType ->
            googleMap.setMapType(mapType.mapType)
            // The overlay is added once and kept while OFFLINE stays selected, so repeated OFFLINE
            // values don't stack overlays; zIndex -1 places it below tile overlays at the default
            // zIndex.
            if (mapType == RecordSurveyViewModel.MapType.OFFLINE) {
                if (offlineMapOverlay == null) {
                    offlineMapOverlay = googleMap.addTileOverlay(
                        TileOverlayOptions()
                            .tileProvider(OfflineMapTileProvider.defaultInstance(context))
                            .zIndex(-1.0f)
                            .visible(true)
                    )
                }
            } else {
                offlineMapOverlay?.remove()
                offlineMapOverlay = null
            }
        })
    }

    private fun showMapTypeDialog() {
        // Without a survey model there is no shared map type to change, so no dialog opens.
        val vm = surveyViewModel() ?: return
        val mapTypes = mutableListOf(
            RecordSurveyViewModel.MapType.TERRAIN,
            RecordSurveyViewModel.MapType.SATELLITE,
            RecordSurveyViewModel.MapType.NORMAL
        )
        // OFFLINE is offered only when the flag is on; if the current type is not in the list,
        // indexOf gives -1 and no item is checked.
        if (FeatureFlags.offlineMaps) mapTypes.add(RecordSurveyViewModel.MapType.OFFLINE)

        AlertDialog.Builder(context)
            .setTitle("Map Type")
            .setSingleChoiceItems(mapTypes.map { it.title }.toTypedArray(), mapTypes.indexOf(vm.mapType.get())) { _, which ->
                vm.mapType.set(mapTypes[which])
            }
            .setNeutralButton("Done", null)
            .show()
    }

    private fun disposeSubscriptions() {
        // Clearing after disposing stops a later call from disposing the same subscriptions twice.
        disposables.forEach { it.dispose() }
        disposables.clear()
    }

    override fun getTitleBar() = titleBar

    override fun setNavigationView(navigationView: NavigationView) {
        this.navigationView = navigationView
    }

    /**
     * Only the superclass state is saved; the coordinate lives in the model and is found again on
     * restore.
     */
    override fun onSaveInstanceState(): Parcelable {
        val bundle = Bundle()
        bundle.putParcelable("super", super.onSaveInstanceState())
        return bundle
    }

    /**
     * The sighting being edited belongs to the SightingDetailsView below this one, which has been
     * restored first, so this view binds to its model.
     */
    override fun onRestoreInstanceState(state: Parcelable) {
        val bundle = state as Bundle
        super.onRestoreInstanceState(bundle.getParcelable("super"))
        // The fallback to RecordSurveyView applies only when no SightingDetailsView is on the
        // stack, and then this view edits the finish point.
        navigationView?.findView(SightingDetailsView::class.java)?.let { bind(it.model) }
            ?: navigationView?.findView(RecordSurveyView::class.java)?.let { bind(it.model) }
    }

    /// Map view lifecycle: push and pop, and the activity's while this view is on the stack.

    override fun didPush() {
        // The map view is created with no saved state on each push and resumed at once.
        binding.map.onCreate(null)
        binding.map.onResume()
    }

    override fun willPop() {
        binding.map.onPause()
        // onFinish runs as the view starts to leave, before didPop disposes the subscriptions.
        onFinish?.invoke()
    }

    override fun didPop() {
        binding.map.onDestroy()
        // Disposing here stops the location and map type subscriptions from reaching the destroyed
        // map.
        disposeSubscriptions()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        binding.map.onCreate(savedInstanceState)
    }

    override fun onLowMemory() {
        binding.map.onLowMemory()
    }

    override fun onDestroy() {
        binding.map.onDestroy()
    }

    override fun onPause() {
        binding.map.onPause()
    }

    override fun onResume() {
        binding.map.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        binding.map.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The map takes no activity results.
    }
}
