/*
 * Holds a named route start point and converts it to and from a JSONObject with the keys name,
 * startLat and startLon.
 */
package au.org.lorlalor.birdata.model

import org.json.JSONObject
import java.io.Serializable

data class TrackedRoute(val name: String, val startLat: Double, val startLon: Double) : Serializable  {
    companion object {
        fun fromJSON(json: JSONObject): TrackedRoute? {
            try {
                val name = json.getString("name")
                // getDouble also accepts a string that parses as a number; any missing or
                // unconvertible key makes fromJSON return null instead of throwing.
                val startLat = json.getDouble("startLat")
                val startLon = json.getDouble("startLon")

                return TrackedRoute(name, startLat, startLon)
            } catch (ex: Exception) {
                return null
            }
        }
    }

    fun toJSON(): JSONObject {
        return JSONObject()
                .put("name", name)
                .put("startLat", startLat)
                .put("startLon", startLon)
    }
}
