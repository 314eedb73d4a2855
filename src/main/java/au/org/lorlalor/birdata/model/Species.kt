/*
 * Species catalogue loaded from the bundled data/species.json asset, with lookups by ID and by
 * supertaxon, image URLs and a derived banding code. The list and the ID map are built lazily on
 * first use. The ID map also holds the mortality extension's unidentifiable dead bird species,
 * which is absent from all and avian. Supertaxon queries are cached per key.
 */
package au.org.lorlalor.birdata.model

import au.org.lorlalor.birdata.BirdataAPI
import au.org.lorlalor.birdata.BirdataApplication
import au.org.lorlalor.birdata.extensions.mortality.MortalityExtension
import au.org.lorlalor.birdata.util.Util
import au.org.lorlalor.birdata.util.getListOfStrings
import au.org.lorlalor.birdata.util.toList

import java.io.Serializable
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.regex.Pattern

import kotlin.jvm.JvmStatic

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Species(
        @JvmField val id: Int,
        @JvmField val commonName: String,
        @JvmField val scientificName: String,
        val supertaxa: List<String>
): Serializable {
    companion object {
        const val CURRENT_TAXONOMY_ID = 1
        const val UNKNOWN_SPP = 100000000
        const val POWERFUL_OWL = 248

        /**
         * associateBy keeps the last entry for a repeated id, so the extra mortality species wins
         * over any catalogue entry sharing its id.
         */
        private val speciesByID by lazy {
            (all + listOf(MortalityExtension.unidentifiableDeadBirdSpecies)).associateBy { it.id }
        }

        private val speciesWithSupertaxon: HashMap<String, List<Species>> = hashMapOf()

        val all by lazy {
            val j = JSONArray(Util.loadAsset(BirdataApplication.instance, "data/species.json"))
            j.toList().map { Species.from(it as JSONObject) }
        }

        @JvmStatic
        fun all(): List<Species> {
            return all
        }

        val avian: List<Species> by lazy {
            all.filter { it.isAvian() }
        }

        @JvmStatic
        fun avian(): List<Species> {
            return avian
        }

        val separatorPattern = Pattern.compile("[- &]+")

        @Throws(JSONException::class)
        fun from(j: JSONObject): Species {
            // A JSON null scientific name becomes an empty string; a missing id or common_name
            // makes this throw JSONException.
            return Species(
                    j.getInt("id"),
                    j.getString("common_name"),
                    if (j.isNull("scientific_name")) "" else j.getString("scientific_name"),
                    j.getListOfStrings("supertaxa")
            )
        }

        @JvmStatic
        fun withID(id: Int): Species? {
            return speciesByID[id]
        }

        fun withSupertaxon(supertaxon: String): List<Species> {
            // Each supertaxon is filtered from all once, and the list, even an empty one, is
            // reused on later calls.
            return speciesWithSupertaxon.getOrPut(supertaxon, {
                all.filter { it.supertaxa.contains(supertaxon) }
            })
        }
    }

    fun smallImageURL(): String {
        return BirdataAPI.INSTANCE.speciesImageURL(id, "small")
    }

    fun largeImageURL(): String {
        return BirdataAPI.INSTANCE.speciesImageURL(id, "large")
    }

    /**
     * Cache for bandingCode(). Because it is transient it is not serialized, so it is regenerated
     * on the first call after deserialization.
     */
    @Transient
    private var bandingCode: String? = null

    fun bandingCode(): String {
        if (bandingCode == null) {
            bandingCode = generateBandingCode()
        }
        return bandingCode!!
    }

    private fun sub(s: String, end: Int): String {
        return s.substring(0, Math.min(end, s.length))
    }

    // Builds a four-letter code from the words of the common name
    private fun generateBandingCode(): String {
        val parts = separatorPattern.split(commonName.uppercase(Locale.getDefault()))
        val separators = ArrayList<String>(4)
        // The matcher runs on the original name to collect the separator text between words, so
        // separators[1] is the text between the second and third words; a run such as " & " counts
        // as one separator.
        val matcher = separatorPattern.matcher(commonName)
        while (matcher.find()) {
            separators.add(matcher.group())
        }

        // Worked cases: "Regent Honeyeater" gives RE+HO = REHO. "Grey Shrike-thrush" has a hyphen
        // as its second separator, giving GR+S+T = GRST. "Yellow-tailed Black-Cockatoo" has four
        // parts, giving YTBC. sub truncates, so a short word contributes fewer letters.
        return when {
            parts.size == 1 -> sub(parts[0], 4)
            parts.size == 2 -> sub(parts[0], 2) + sub(parts[1], 2)
            parts.size == 3 -> when {
                separators[1] == "-" -> sub(parts[0], 2) + sub(parts[1], 1) + sub(parts[2], 1)
                else -> sub(parts[0], 1) + sub(parts[1], 1) + sub(parts[2], 2)
            }
            parts.size >= 4 -> sub(parts[0], 1) + sub(parts[1], 1) + sub(parts[2], 1) + sub(parts[3], 1)
            else -> ""
        }
    }

    fun isAvian(): Boolean {
        return this.supertaxa.contains("class:Aves")
    }
}
