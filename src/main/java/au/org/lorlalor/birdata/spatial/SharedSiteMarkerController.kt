/*
 * Keeps map markers for shared sites in step with the visible map area, at most one refresh per
 * second. A call to update either runs a refresh or schedules one delayed retry. The refresh takes
 * the camera bounds and zoom on the calling thread, works out tile changes on a single background
 * thread, and reads point geometries from the layer's tile database. Marker creation and removal
 * are posted back to the main looper, which is the only place the markers map is changed.
 */
package au.org.lorlalor.birdata.spatial

import android.content.Context
import android.os.Handler
import au.org.lorlalor.birdata.util.L
import au.org.lorlalor.birdata.util.ViewUtil
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.vividsolutions.jts.geom.Point
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

class SharedSiteMarkerController(
        val context: Context,
        val map: GoogleMap
) {

    /**
     * True while a delayed update is queued, so repeated calls inside the throttle window queue
     * only one retry.
     */
    private var pending = false

    // Minimum time in nanoseconds between updates
    private val minUpdatePeriod = TimeUnit.SECONDS.toNanos(1)

    private var lastUpdate : Long = 0

    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Tiles covered by the last completed pass; read and replaced only inside executor tasks,
     * which run one at a time.
     */
    private var visibleTiles: Set<TileInfo> = setOf()

    private val markers: MutableMap<TileInfo, List<Marker>> = mutableMapOf()
    private val polys: MutableMap<TileInfo, Polygon> = mutableMapOf()

    /**
     * Each assignment triggers update, so a new layer replaces markers for every tile that
     * changes; null clears all tiles.
     */
    var layer : String? = null
        set(layer) {
            field = layer
            update()
        }

    val iconSize = ViewUtil.dp(context, 16f).roundToInt()

    val icon = MarkerIcons.sharedSiteIcon(iconSize)

    val markerOptions : MarkerOptions = MarkerOptions()
        .icon(BitmapDescriptorFactory.fromBitmap(icon))
        .anchor(0.5f, 0.5f)

    fun update() {
        val now = System.nanoTime()
        val elapsed = now - lastUpdate

        // Example: 300 ms after the last refresh, a retry is posted for 700 ms later and the call
        // returns; later calls in that window do nothing.
        if (elapsed < minUpdatePeriod) {
            if (!pending) {
                Handler(context.mainLooper).postDelayed(this::update,
                        TimeUnit.NANOSECONDS.toMillis(minUpdatePeriod - elapsed))
                pending = true
            }
            return
        }

        lastUpdate = now
        pending = false

        updateInternal()

    }

    class SharedSiteMarkerTag(
            val ids: List<Int>,
    )

    private fun updateInternal() {
        val bounds = map.projection.visibleRegion.latLngBounds
        /**
         * Bounds and zoom are read here, before the hand-off, so the background task never touches
         * the map.
         */
        val zoom = map.cameraPosition.zoom.toInt()

        executor.execute {
            // Copied once so the whole pass uses one layer value even if the property changes
            // meanwhile.
            val layer = layer

            val newVisibleTiles = if (layer == null) setOf() else TileInfo.tiles(bounds, zoom).toSet()
            // Set differences mean tiles still on screen keep their markers untouched; only
            // entering and leaving tiles cost work.
            val tilesToRemove = visibleTiles - newVisibleTiles
            val tilesToAdd = newVisibleTiles - visibleTiles

            // A pass that would add more than 100 tiles is aborted by an exception, before the
            // tile set changes.
            if (tilesToAdd.size > 100) {
                throw RuntimeException("Way too many tiles! ($tilesToAdd)")
            }

            visibleTiles = newVisibleTiles

            L.debug("tilesToAdd: $tilesToAdd")

            if (layer != null) {
                val database = TileDatabase(context, layer)

                for (tile in tilesToAdd) {
                    // Points are snapped to a grid 25 cells across the tile's width. With a span
                    // of 0.5 degrees, precision is 0.02, so x values 145.011 and 145.019 both give
                    // 7250 and share one marker.
                    val precision = tile.longitudeSpan() / 25

                    val tileMarkers =
                            database.geometries(tile.x, tile.y, tile.z)
                                    .mapNotNull {
                                        val g = it.geometry
                                        // Only points inside this tile are kept; the check takes
                                        // latitude (y) before longitude (x).
                                        if (g is Point && tile.contains(g.y, g.x)) {
                                            g to it.id
                                        } else {
                                            null
                                        }
                                    }
                                    .groupBy { (point, _) ->
                                        listOf((point.x / precision).toInt(), (point.y / precision).toInt())
                                    }
                                    .values
                                    .map {
                                        // Each cell becomes one marker at its first point's
                                        // position, carrying the ids of every point in that cell.
                                        it[0].first to it.map { it.second }
                                    }


                    if (tileMarkers.isNotEmpty()) {
                        Handler(context.mainLooper).post {
                            markers[tile] = tileMarkers.mapNotNull {
                                val pt = it.first
                                val ids = it.second
                                map.addMarker(markerOptions
                                        .position(LatLng(
                                                pt.y, pt.x
                                        ))
                                )?.apply {
                                    tag = SharedSiteMarkerTag(ids)
                                }
                            }

                        }
                    }
                }

            }

            for (tile in tilesToRemove) {
                Handler(context.mainLooper).post {
                    markers.remove(tile)?.let {
                        for (m in it) {
                            m.remove()
                        }
                    }

                    polys.remove(tile)?.remove()
                }
            }

        }
    }
}
