package au.org.lorlalor.birdata.spatial

import au.org.lorlalor.birdata.model.Coord
import com.vividsolutions.jts.geom.Envelope
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Utility functions for converting coordinates between Universal Transverse Mercator projection and Latitude/Longitude.
 */
class UTM {

    val K0 = 0.9996       // UTM scale on the central meridian
    val E = 0.00669438    // eccentricity squared
    val R = 6378137.0     // Radius of the Earth
    val E2 = E.pow(2.0)
    val E3 = E.pow(3.0)
    val E_P2 = E / (1 - E)
    val SQRT_E = sqrt(1 - E)
    val _E = (1 - SQRT_E) / (1 + SQRT_E)
    val _E2 = _E.pow(2.0)
    val _E3 = _E.pow(3.0)
    val _E4 = _E.pow(4.0)
    val _E5 = _E.pow(5.0)
    val M1 = 1 - E/4 - 3*E2/64 - 5*E3/256
    val M2 = 3*E/8 + 3*E2/32 + 45*E3/1024
    val M3 = 15*E2/256 + 45*E3/1024
    val M4 = 35*E3/3072
    val P2 = 3*_E/2 - 27*_E3/32 + 269*_E5/512
    val P3 = 21*_E2/16 - 55*_E4/32
    val P4 = 151.0/96*_E3 - 417*_E5/128
    val P5 = 1097*_E4/512

    /** Defines an immutable coordinate in the UTM projection. */
    data class Coordinate(val easting: Double, val northing: Double, val hemisphere: Hemisphere, val zoneNumber: Int, val zoneLetter: Char? = null) {
        companion object {
            fun from(easting: Double, northing: Double, zoneNumber: Int, zoneLetter: Char): Coordinate? {
                // Letters outside ZONE_LETTERS produce null rather than a Coordinate.
                val hemisphere = hemisphere(zoneLetter) ?: return null
                return Coordinate(easting, northing, hemisphere, zoneNumber, zoneLetter)
            }
        }
    }

    /** Defines a position relative to the UTM grid of a coordinate system. */
    enum class Hemisphere{
        /** The northern hemisphere. */
        NORTH,
        /** The southern hemisphere. */
        SOUTH
    }


    /**
     * Converts a Latitude/Longitude pair to a UTM coordinate.
     *
     * @param forceZoneNum The UTM zone number to forcefully use. If `null` is given instead, it will be calculated automatically based on the given latitude and longitude.
     * @return If both latitude and longitude are valid WGS84 coordinates, returns a `Coordinate`
     * with the UTM coordinate values. Otherwise returns `null`
     */
    fun utmCoordinate(latitude: Double, longitude: Double, forceZoneNum : Int? = null): Coordinate? {
        if (latitude > 84 || latitude < -80 || longitude > 180 || longitude < -180) {
            return null
        }

        val latRad = Math.toRadians(latitude)
        val latSin = sin(latRad)
        val latCos = cos(latRad)
        val latTan = tan(latRad)
        val latTan2 = tan(latRad).pow(2.0)
        val latTan4 = tan(latRad).pow(4.0)

        // A forced zone changes the central meridian and therefore the easting.
        val zoneNumber = forceZoneNum ?: zoneNumber(latitude, longitude)
        // Cannot be null here: the range check above matches the range accepted by zoneLetter.
        val zoneLetter = zoneLetter(latitude)!!

        val lonRad = Math.toRadians(longitude)
        val centralLonRad = Math.toRadians(centralLongitude(zoneNumber))

        // Radius of curvature in the prime vertical at this latitude.
        val n = R / sqrt(1 - E * latSin*latSin)
        val c = E_P2 * latCos*latCos

        val a = latCos * (lonRad - centralLonRad)
        val a2 = a.pow(2.0)
        val a3 = a.pow(3.0)
        val a4 = a.pow(4.0)
        val a5 = a.pow(5.0)
        val a6 = a.pow(6.0)

        // Meridian arc length from the equator to the latitude, using the M1..M4 series.
        val m = R*(M1*latRad
                -M2*sin(2*latRad)
                +M3*sin(4*latRad)
                -M4*sin(6*latRad))

        // 500000 m is the false easting, keeping eastings positive west of the central meridian.
        val easting = K0*n*(a
                +a3/6 * (1- latTan2 +c)
                +a5/120 * (5- 18*latTan2 + latTan4 + 72*c - 58*E_P2))+ 500000

        var northing = K0*(m+ n* latTan*(a2/2 +a4/24*(5- latTan2 +9*c+4*c*c)+a6/720*(61-58* latTan2 + latTan4 +600*c-330*E_P2)))

        // Adjust for the southern hemisphere
        if (latitude < 0) {
            // The 10,000,000 m false northing keeps southern northings positive; toLatLon
            // subtracts it again for SOUTH.
            northing += 10000000
        }

        return Coordinate.from(easting, northing, zoneNumber, zoneLetter)
    }

    /**
     * Converts a UTM coordinate to a Latitude/Longitude pair.
     */
    fun toLatLon(utmCoordinate: Coordinate) = toLatLon(utmCoordinate.easting, utmCoordinate.northing, utmCoordinate.zoneNumber, utmCoordinate.hemisphere)

    fun toLatLon(easting: Double, northing: Double, zoneNum: Int, hemisphere: Hemisphere): Coord? {
        // Check the input coordinates
        if (zoneNum !in 1..60) return null

        // Removes the false easting that utmCoordinate added.
        val xUTM = easting - 500000
        val yUTM = if (hemisphere === Hemisphere.SOUTH) northing - 10000000 else northing

        val M = yUTM/K0
        // mu is the rectifying latitude of the footpoint, the input to the P2..P5 series.
        val mu = M/ (R*M1)

        val latRad =
                mu + P2*sin(2.0*mu) + P3*sin(4.0*mu) + P4*sin(6.0*mu) + P5*sin(8.0*mu)

        val latSinSquared = sin(latRad).pow(2.0);
        val latCos = cos(latRad);
        val latTan = tan(latRad);
        val latTan2 = tan(latRad).pow(2.0);
        val latTan4 = tan(latRad).pow(4.0);

        val N = R/ sqrt(1 - E * latSinSquared);
        val T = latTan2;
        val C = _E * latCos*latCos;
        val C2 = C * C

        val r = (1 - E)/(1 - E * latSinSquared);
        val D = xUTM/(N*K0);
        val D2 = D.pow(2.0);
        val D3 = D.pow(3.0);
        val D4 = D.pow(4.0);
        val D5 = D.pow(5.0);
        val D6 = D.pow(6.0);

        val lat =
                latRad - latTan/r * (D2/2 -D4/24* (5 +3*T +10*C -4*C2 -9*E_P2)) +
                D6/720 * (61 +90*T +298*C +45*latTan4 -252*E_P2 -3*C2);

        val lonRad = (D-D3/6*(1+2*T +C)+D5/120* (5 -2*C +28*T -3*C2 +8*E_P2 +24*latTan4)) /latCos;
        // e.g. zone 56 has central longitude 55*6 - 180 + 3 = 153.
        val lon = Math.toDegrees(lonRad) + centralLongitude(zoneNum);
        return Coord(Math.toDegrees(lat), lon);
    }

    /**
     * Returns the UTM zone letter that corresponds to the given latitude.
     *
     * Returns `null` if the latitude is outside the UTM limits of 84N to 80S (inclusive).
     */
    fun zoneLetter(latitude: Double): Char? {
        if (latitude !in -80.0..84.0) {
            return null
        }
        // Each letter covers 8 degrees from -80; e.g. -33.9 gives (46.1/8).toInt() = 5, which is
        // 'H'.
        return ZONE_LETTERS[((latitude + 80)/8).toInt()]
    }

    /**
     * Returns the grid cell ID which contains the input coordinate.
     * The grid cell size can be adjusted using the `gridSize` input. Typical grid size values can be 5000 to represent 5-km-grid cells, 10000 to represent 10-km-grid cells, and so on.
     * The format of the grid cell ID is as follows: `$zoneNum$zoneLetter-$xvalue-$yvalue`, where `x` and `y` represent the integer values of the UTM coordinates.
     *
     * Example return value: `31U-0604-6490`
     */
    fun gridCellID(latitude: Double, longitude: Double, gridSize: Double): String? {
        val utmCoords = utmCoordinate(latitude, longitude) ?: return null
        // Each UTM value is divided by gridSize and truncated, then zero-padded; e.g. easting
        // 334000 with gridSize 10000 gives "0033". Only quotients of up to four digits match
        // gridCellPattern.
        return "%02d%c-%04d-%04d".format(utmCoords.zoneNumber, utmCoords.zoneLetter!!, (utmCoords.easting / gridSize).toInt(), (utmCoords.northing / gridSize).toInt())
    }

    /**
     * The regex is compiled once per instance, on first use.
     */
    val gridCellPattern = lazy { "^([0-9]{2})([A-Z])-([0-9]{4})-([0-9]{4})\$".toRegex() }

    /**
     * Returns whether the given ID matches the format of grid cell IDs.
     */
    fun isGridCellID(id: String) = gridCellPattern.value.matches(id)

    /**
     * The reverse of `gridCellID()`.
     * Returns the corner coordinate of the grid cell that the ID encodes.
     * The `gridSize` input should be the same that was used to generate the `id`.
     */
    fun gridCellSWCorner(id: String, gridSize: Double): Coordinate? {
        val result = gridCellPattern.value.find(id) ?: return null

        val zoneNumber = result.groupValues[1].toInt()
        val zoneLetterChars = result.groupValues[2].toCharArray()
        // Because gridCellID truncates, this product is the cell's smallest easting, and likewise
        // the next line gives its smallest northing.
        val easting = result.groupValues[3].toInt() * gridSize
        val northing = result.groupValues[4].toInt() * gridSize

        return Coordinate.from(easting, northing, zoneNumber, zoneLetterChars[0])
    }

    /**
     * Returns the bounding box of a grid cell.
     * The `gridSize` input should be the same that was used to generate the `id`.
     */
    fun gridCellBounds(id: String, gridSize: Double): Envelope? {
        val swCorner = gridCellSWCorner(id, gridSize) ?: return null
        val env = Envelope()
        // i = 0..3 offsets by (0,0), (1,0), (0,1), (1,1) cells, visiting all four corners; the
        // envelope is built from their lat/lon images, since a grid square is not aligned with
        // lat/lon.
        for (i in 0..3) {
            val east = swCorner.easting + (i % 2) * gridSize
            val north = swCorner.northing + (i / 2) * gridSize
            // A corner whose conversion returns null is left out, so the envelope can stay empty.
            toLatLon(east, north, swCorner.zoneNumber, swCorner.hemisphere)?.let { corner ->
                env.expandToInclude(corner.toCoordinate())
            }
        }
        return env
    }

    /**
     * Calculates the central longitude for the supplied UTM zone number.
     * @param zoneNumber The number which defines the desired UTM zone. Must be in the range `1..60`.
     * @return The central longitude of the given UTM zone in degrees.
     */
    fun centralLongitude(zoneNumber: Int) = (zoneNumber - 1.0) * 6 - 180 + 3

    /**
     * Calculates the UTM zone number to use for a given Latitude/Longitude pair.
     *
     * Always in the range `1..60`
     */
    fun zoneNumber(latitude: Double, longitude: Double): Int {
        // Latitudes 56 to 64 with longitudes 3 to 12 take zone 32, overriding the regular 6-degree
        // formula.
        if (latitude >= 56.0 && latitude < 64.0) {
            if (longitude >= 3.0 && longitude < 12.0) {
                return 32
            }
        }
        // From 72 to 84 north, zones 32, 34 and 36 are not used; points go to the wider zones 31,
        // 33, 35 and 37.
        if (latitude in 72.0..84.0 && longitude >= 0) {
            if (longitude < 9) return 31
            else if (longitude < 21) return 33
            else if (longitude < 33) return 35
            else if (longitude < 42) return 37
        }

        // Regular zones are 6 degrees wide starting at -180; e.g. longitude 151.2 gives
        // (331.2/6).toInt() + 1 = 56.
        return ((longitude + 180)/6).toInt() + 1
    }

    companion object {
        /**
         * X appears twice so that index 20, reached only for latitudes 80 to 84, maps to X like
         * index 19; band X spans 72 to 84.
         */
        const val ZONE_LETTERS = "CDEFGHJKLMNPQRSTUVWXX"

        /**
         * Lookup function to obtain the latitudinal [Hemisphere] of the given UTM zone letter.
         *
         * @param zoneLetter The letter of the UTM zone of which to obtain the latitudinal hemisphere
         * @return `North` or `South` if `zoneLetter` is a valid UTM zone letter, null otherwise
         */
        fun hemisphere(zoneLetter: Char): Hemisphere? {
            if (ZONE_LETTERS.contains(zoneLetter)) {
                // Code 78 is 'N'; letters N through X are north of the equator and C through M
                // south.
                return if (zoneLetter.code >= 78) Hemisphere.NORTH else Hemisphere.SOUTH
            }
            return null
        }

        val INSTANCE = UTM()
    }
}
