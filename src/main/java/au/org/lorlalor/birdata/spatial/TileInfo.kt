/*
 * Converts between latitude/longitude and xyz tile indices in Web Mercator, where y counts
 * downward from the north edge. Each TileInfo computes its edge coordinates at construction using
 * the companion's latitude() and longitude(). tiles() goes the other way: it uses x() and y() to
 * find the index ranges covering a LatLngBounds at one zoom, then lists every tile in those
 * ranges.
 */
package au.org.lorlalor.birdata.spatial

import com.google.android.gms.maps.model.LatLngBounds
import kotlin.math.asinh
import kotlin.math.atan
import kotlin.math.pow
import kotlin.math.tan

/**
 * Util class for working with xyz spatial tiles
 */
data class TileInfo(
    val x: Int,
    val y: Int,
    val z: Int
) {
    override fun toString(): String {
        return "Tile[$x,$y,$z]"
    }

    /**
     * The south edge uses y + 1 because y grows southward; at z=1 and y=0, nLat is about 85.05 and
     * sLat is 0.
     */
    val sLat = latitude(y + 1, z)
    val wLon = longitude(x, z)
    val nLat = latitude(y, z)
    val eLon = longitude(x + 1, z)

    /**
     * At z=2 this gives 360 / 4 = 90 degrees per tile.
     */
    fun longitudeSpan() : Double = 360 / 2.0.pow(z)

    fun midLat() : Double {
        return (this.sLat + this.nLat) / 2.0
    }

    fun midLon() : Double {
        return (this.wLon + this.eLon) / 2.0
    }

    /**
     * The comparisons are strict, so a point lying exactly on a tile edge is contained by no tile.
     */
    fun contains(lat: Double, lon: Double) : Boolean {
        return (lat > sLat && lat < nLat && lon > wLon && lon < eLon)
    }

    companion object {
        fun longitude(x: Int, z: Int): Double {
            val n = 2.0.pow(z)
            // For example, x=1 at z=1 gives 1 / 2 * 360 - 180 = 0, the prime meridian.
            return x / n * 360 - 180
        }

        fun latitude(y: Int, z: Int): Double {
            val n = 2.0.pow(z)
            return Math.toDegrees(
                atan(
                    Math.sinh(
                        Math.PI - (2.0 * Math.PI * y) / n
                    )
                )
            )
        }

        fun x(longitude: Double, z: Int): Int {
            // toInt truncates toward zero, and longitude 180 gives 2^z, which is one past the last
            // index.
            return ((longitude + 180.0) * 2.0.pow(z) / 360.0).toInt()
        }

        fun y(latitude: Double, z: Int): Int {
            return ((Math.PI - asinh(tan(Math.toRadians(latitude)))) * 2.0.pow(z) / (2.0 * Math.PI)).toInt()
        }

        fun tiles(bounds: LatLngBounds, zoom: Int) : List<TileInfo> {
            val swLon = bounds.southwest.longitude
            val neLon = bounds.northeast.longitude
            val minx = x(swLon, zoom)
            var maxx = x(neLon, zoom)

            val swLat = bounds.southwest.latitude
            val neLat = bounds.northeast.latitude
            // The northeast latitude gives the smaller y because y increases southward.
            val miny = y(neLat, zoom)
            var maxy = y(swLat, zoom)
            val maxT = 1 shl zoom

            // Bounds crossing the antimeridian wrap around
            if (minx > maxx) maxx += maxT
            if (miny > maxy) maxy += maxT

            // rem folds the wrapped indices back into range; at zoom 2 with minx=3 and maxx=0,
            // maxx becomes 4, which yields columns 3 and 0.
            return (minx..maxx).flatMap { xt ->
                (miny..maxy).map { yt ->
                    TileInfo(xt.rem(maxT), yt.rem(maxT), zoom)
                }
            }
        }
    }
}
