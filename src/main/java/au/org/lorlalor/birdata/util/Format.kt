package au.org.lorlalor.birdata.util

import java.util.Locale

/**
 * Metres below 1000 are shown whole, e.g. "12 m"; longer distances in kilometres with one
 * decimal, e.g. "1.5 km".
 */
fun formatDistance(metres: Double): String {
    return if (metres < 1000) {
        String.format(Locale.getDefault(), "%d m", Math.round(metres))
    } else {
        String.format(Locale.getDefault(), "%.1f km", metres / 1000)
    }
}
