package au.org.lorlalor.birdata.util

import au.org.lorlalor.birdata.R
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

/**
 * Shared look of the survey map: where the camera starts and how survey points are drawn.
 */
object MapStyles {
    /**
     * The middle of Australia, used before any camera position has been saved.
     */
    val defaultCenter = LatLng(-27.0, 134.0)

    /**
     * Shows the whole continent.
     */
    val defaultZoom = 3.5f

    /**
     * The survey marker image is a round dot, so it is centred on the point.
     */
    fun surveyPointMarker(position: LatLng): MarkerOptions {
        return MarkerOptions()
            .position(position)
            .icon(BitmapDescriptorFactory.fromResource(R.drawable.survey_marker))
            .anchor(0.5f, 0.5f)
    }
}
