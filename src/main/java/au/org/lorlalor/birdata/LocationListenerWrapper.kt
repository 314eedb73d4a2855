/*
 * Forwards location updates to a held listener until destroy drops the reference, after which
 * callbacks are ignored and the wrapper no longer keeps that listener reachable.
 */
package au.org.lorlalor.birdata

import android.location.Location
import android.location.LocationListener

internal class LocationListenerWrapper(wrappedListener: LocationListener) : LocationListener {
    private var wrappedListener: LocationListener? = wrappedListener

    override fun onLocationChanged(location: Location) {
        wrappedListener?.onLocationChanged(location)
    }

    override fun onLocationChanged(locations: List<Location>) {
        wrappedListener?.onLocationChanged(locations)
    }

    fun destroy() {
        wrappedListener = null
    }
}
