/*
 * Renders shared-site outlines as map tile images for the layer in the layer property, optionally
 * limited to the ids in siteIDs. getTile draws from a local tile database when its file exists.
 * Otherwise it blocks on an API request and parses the returned JSON features, which hold encoded
 * polygon paths. Both routes convert shapes to JTS geometries, project each ring linearly into
 * tile pixels and draw them with fill and stroke paints. Features whose metadata marks them as
 * burnt get red paints instead of purple.
 */
package au.org.lorlalor.birdata.spatial

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import au.org.lorlalor.birdata.BirdataAPI
import au.org.lorlalor.birdata.util.L
import au.org.lorlalor.birdata.util.ViewUtil
import au.org.lorlalor.birdata.util.getListOfStrings
import au.org.lorlalor.birdata.util.toList
import au.org.lorlalor.birdata.util.toListOfStrings
import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileProvider
import com.vividsolutions.jts.geom.Coordinate
import com.vividsolutions.jts.geom.CoordinateSequence
import com.vividsolutions.jts.geom.Geometry
import com.vividsolutions.jts.geom.GeometryCollection
import com.vividsolutions.jts.geom.GeometryFactory
import com.vividsolutions.jts.geom.LinearRing
import com.vividsolutions.jts.geom.MultiPolygon
import com.vividsolutions.jts.geom.Polygon
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence
import java.io.ByteArrayOutputStream
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

class SharedSitesTileProvider(
        private val ctx: Context
) : TileProvider {
    private val api = BirdataAPI.INSTANCE

    /**
     * Tile edge in pixels: 256 dp capped at 512. At density 3, 768 is capped to 512; at density 1
     * it is 256.
     */
    private val size = min(ViewUtil.dp(ctx, 256f), 512f).toInt()

    private val normalFill = Paint().apply {
        color = Color.parseColor("#22800080")
        style = Paint.Style.FILL
    }

    private val normalStroke = Paint().apply {
        color = Color.parseColor("#800080")
        style = Paint.Style.STROKE
        strokeWidth = min(ViewUtil.dp(ctx, 1f), 2f)
        isAntiAlias = true
    }

    private val fireAffectedFill = Paint().apply {
        color = Color.parseColor("#22ff0000")
        style = Paint.Style.FILL
    }

    private val fireAffectedStroke = Paint().apply {
        color = Color.parseColor("#ff0000")
        style = Paint.Style.STROKE
        strokeWidth = min(ViewUtil.dp(ctx, 1f), 2f)
        isAntiAlias = true
    }

    /**
     * A 1×1 transparent PNG is returned for API tiles with no matching features, so no full-size
     * bitmap is encoded for them.
     */
    private val emptyTile = generateEmptyTile()

    companion object {
        private fun generateEmptyTile() : Tile {
            val bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

            val stream = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.PNG, 100, stream)

            return Tile(1, 1, stream.toByteArray())
        }
    }

    var layer : String = ""

    var siteIDs : Set<Int>? = null

    /**
     * Database tiles are drawn even when nothing matches, giving a full-size transparent image,
     * while API failures of any kind are logged and reported as NO_TILE.
     */
    override fun getTile(x: Int, y: Int, z: Int): Tile {
        val database : TileDatabase = TileDatabase(ctx, layer)

        if (database.dbFile.exists()) {
            val geometries = database.geometries(x, y, z)
                    .filter {
                        if (siteIDs == null) {
                            true
                        } else {
                            siteIDs!!.contains(it.id)
                        }
                    }
                    .map { it.geometry }

            return tileWithGeometries(geometries, TileInfo(x, y, z))
        } else {
            return try {
                val resp = api.sharedSitesTile(y, x, z).blocking

                tileWithFeatures(resp, TileInfo(x, y, z))

            } catch(e: Exception) {
                L.error(e)

                TileProvider.NO_TILE
            }
        }
    }

    private fun filterFeatures(features: JSONArray) : List<JSONObject> {
        return buildList(features.length()) {
            for (i in 0 until features.length()) {
                val feature = features.getJSONObject(i)

                // Features whose layer differs from the current one are skipped before the id
                // check.
                if (feature.optString("layer", "") != layer) {
                    continue
                }

                // A null siteIDs keeps every feature; a missing id reads as 0 through optInt.
                if (siteIDs == null || siteIDs!!.contains(feature.optInt("id"))) {
                    add(feature)
                }
            }
        }
    }

    private fun tileWithGeometries(geometries: List<Geometry>, tile: TileInfo) : Tile {
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bmp)

        for (g in geometries) {
            drawGeometry(g, canvas, tile, null)
        }

        val stream = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream)
        return Tile(size, size, stream.toByteArray())
    }

    private fun tileWithFeatures(featuresResp: JSONArray, tile: TileInfo) : Tile {
        val features = filterFeatures(featuresResp)

        if (features.size == 0) {
            return emptyTile
        }

        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bmp)

        for (f in features) {
            drawFeature(f, canvas, tile)
        }

        val stream = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream)
        return Tile(size, size, stream.toByteArray())
    }

    /**
     * POLYGON data is a list of encoded paths; MULTIPOLYGON data is an array of such lists. Any
     * other type is logged and yields null, so drawFeature skips it.
     */
    private fun geometry(json: JSONObject, gf: GeometryFactory = GeometryFactory()) : Geometry? {
        val type = json.getString("type")

        if (type == "POLYGON") {
            return polygon(json.getListOfStrings("data"), gf)
        } else if (type == "MULTIPOLYGON") {
            val polys = json.getJSONArray("data")
                .toList()
                .map {
                    polygon((it as JSONArray).toListOfStrings(), gf)
                }

            return MultiPolygon(polys.toTypedArray(), gf)
        } else {
            L.warn("Ignoring unknown feature type: $type")
        }

        return null
    }

    private fun polygon(paths: List<String>, gf: GeometryFactory) : Polygon {
        val decodedPaths = paths.map {
            LinearRing(decodePoly(it), gf)
        }

        // The first path is the outer shell and any further paths are holes; an empty path list
        // makes first() throw.
        return gf.createPolygon(decodedPaths.first(), decodedPaths.drop(1).toTypedArray())
    }

    private fun drawFeature(feature: JSONObject, canvas: Canvas, tile: TileInfo) {
        val g = geometry(feature)
        if (g != null) {
            drawGeometry(g, canvas, tile, feature)
        }
    }

    private fun isFireAffected(feature: JSONObject?) : Boolean {
        // Database geometries pass a null feature, so they always use the normal paints.
        val status = feature?.optJSONObject("metadata")?.optString("fire_status")
        return status == "Burnt"
    }

    private fun fill(feature: JSONObject?) : Paint {
        return if (isFireAffected(feature)) fireAffectedFill else normalFill
    }

    private fun stroke(feature: JSONObject?) : Paint {
        return if (isFireAffected(feature)) fireAffectedStroke else normalStroke
    }

    private fun drawGeometry(geometry: Geometry, canvas: Canvas, tile: TileInfo, feature: JSONObject?) {
        if (geometry is Polygon) {
            drawPolygon(geometry, canvas, tile, feature)
        } else if (geometry is GeometryCollection) {
            for (i in 0 until geometry.numGeometries) {
                drawGeometry(geometry.getGeometryN(i), canvas, tile, feature)
            }
        }
    }

    private fun drawPolygon(polygon: Polygon, canvas: Canvas, tile: TileInfo, feature: JSONObject?) {
        val path = Path()

        val rings = listOf(polygon.exteriorRing) + (0 until polygon.numInteriorRing).map {
            polygon.getInteriorRingN(it)
        }

        for (ring in rings) {
            val seq = ring.coordinateSequence.toCoordinateArray()

            var first = true

            for (pt in seq) {
                // Longitude maps linearly onto 0..size from west to east, so a point halfway
                // across a 256-pixel tile lands at x 128. Latitude is measured from the north
                // edge, so y grows downward as on the canvas.
                val ox = size * (pt.x - tile.wLon) / (tile.eLon - tile.wLon)
                val oy = size * (pt.y - tile.nLat) / (tile.sLat - tile.nLat)

                if (first) {
                    path.moveTo(ox.toFloat(), oy.toFloat())
                    first = false
                } else {
                    path.lineTo(ox.toFloat(), oy.toFloat())
                }
            }

            path.close()
        }

        // Even-odd filling leaves the hole rings unfilled; the stroke is drawn after the fill so
        // outlines stay on top.
        path.fillType = Path.FillType.EVEN_ODD

        canvas.drawPath(path, fill(feature))
        canvas.drawPath(path, stroke(feature))
    }

    /**
     * Decodes the encoded-polyline format into coordinates with longitude as x and latitude as y.
     */
    private fun decodePoly(encoded: String) : CoordinateSequence {
        val points = mutableListOf<Coordinate>()

        var index = 0
        val len = encoded.length
        var lat = 0
        var lng = 0
        while (index < len) {
            var b: Int
            var shift = 0
            var result = 0
            do {
                // Each character gives a 5-bit chunk, least significant first. Character codes 63
                // to 94 give b below 32 and end the value; higher codes set bit 0x20 and continue
                // it.
                b = encoded[index++].code - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            // The low bit holds the sign: result 4 gives +2, result 3 gives (1).inv(), which is
            // -2.
            val dlat = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            // Values are deltas from the previous point, so the running totals give absolute
            // positions.
            lat += dlat
            shift = 0
            result = 0
            do {
                b = encoded[index++].code - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            val dlng = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lng += dlng
            // Totals are in units of 1e-5 degrees, so 12345 becomes 0.12345.
            val pt = Coordinate(lng.toDouble() / 1E5, lat.toDouble() / 1E5)
            points.add(pt)
        }
        return CoordinateArraySequence(points.toTypedArray())
    }
}
