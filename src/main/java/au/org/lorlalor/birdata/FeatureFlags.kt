/*
 * Holds app feature switches parsed from a space-separated string; offlineMaps is true only when
 * the token offline_maps appears in it.
 */
package au.org.lorlalor.birdata

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

internal object FeatureFlags {
    @JvmField
    var offlineMaps = false

    @JvmStatic
    fun update(featureString: String) {
        val features = featureString.split(" ")
        offlineMaps = features.contains("offline_maps")
    }
}
