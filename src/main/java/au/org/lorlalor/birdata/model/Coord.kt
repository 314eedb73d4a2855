/*
 * Immutable, serializable latitude/longitude point with optional accuracy and timestamp,
 * converting to and from Android Location, Google Maps LatLng and JTS geometry types. Constructors
 * without accuracy or time set accuracy to 0.0 and time to null.
 */
package au.org.lorlalor.birdata.model

import android.location.Location

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.vividsolutions.jts.geom.Coordinate
import com.vividsolutions.jts.geom.Point

import java.io.Serializable

data class Coord(
        val lat: Double,
        val lon: Double,
        val horizontalAccuracy: Double,
        val time: Long?
): Serializable {
    constructor(lat: Double, lon: Double): this(lat, lon, 0.0, null)

    constructor(latLng: LatLng): this(latLng.latitude, latLng.longitude)

    constructor(loc: Location): this(loc.latitude, loc.longitude, loc.accuracy.toDouble(), loc.time)

    /**
     * JTS keeps x as longitude and y as latitude, so the two are swapped into lat, lon order;
     * toCoordinate swaps them back.
     */
    constructor(coord: Coordinate): this(coord.y, coord.x)

    constructor(point: Point): this(point.y, point.x)

    companion object {
        // Returns null for an empty list, because LatLngBounds.Builder cannot build bounds with no
        // points.
        fun latLngBounds(coords: List<Coord>): LatLngBounds? {
            if (coords.isEmpty()) {
                return null
            }

            val builder = LatLngBounds.Builder()
            coords.forEach {
                builder.include(it.toLatLng())
            }
            return builder.build()
        }
    }

    fun toLatLng(): LatLng {
        return LatLng(lat, lon)
    }

    fun toLocation(): Location {
        val location = Location("RawCoordinate")
        location.latitude = lat
        location.longitude = lon
        location.accuracy = horizontalAccuracy.toFloat()
        location.time = time ?: 0
        return location
    }

    fun toCoordinate(): Coordinate {
        return Coordinate(lon, lat)
    }

    fun toFormattedString(): String {
        return String.format("%.6f, %.6f", lat, lon)
    }

    /**
     * Null when no time was recorded; negative if the recorded time is later than the current
     * clock.
     */
    fun ageInMilliseconds(): Long? {
        return time?.let {
            System.currentTimeMillis() - it
        }
    }
}
