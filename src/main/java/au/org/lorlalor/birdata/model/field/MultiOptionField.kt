/*
 * Holds a set of items chosen from a fixed list of options and stores them in JSON as an array of
 * item codes. Codes are turned back into items by matching them against options, so codes that are
 * not in the list are dropped.
 */
package au.org.lorlalor.birdata.model.field

import au.org.lorlalor.birdata.model.Lookup
import au.org.lorlalor.birdata.util.safeToListOfStrings
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MultiOptionField : Field<Set<Lookup.Item>> {
    enum class InputStyle {
        COMPACT,
        STACKED
    }

    var options: List<Lookup.Item>
    var inputStyle = InputStyle.COMPACT

    constructor(name: String, options: List<Lookup.Item>, sortIndex: Int): super(name, sortIndex) {
        this.options = options
    }

    constructor(json: JSONObject) : super(json) {
        try {
            val itemsRaw = json.opt("options")
            options = Lookup.loadItems(itemsRaw)

            // A missing or unknown style leaves COMPACT in place.
            try { inputStyle = InputStyle.valueOf(json.optString("inputStyle").uppercase()) } catch (_: IllegalArgumentException) { }
        } catch (ex: JSONException) {
            throw RuntimeException(ex)
        }
    }

    override fun isSpecified(): Boolean {
        // Both a null value and an empty set count as unspecified.
        return value.get()?.isEmpty() == false
    }

    override fun jsonValue(value: Any?) {
        if (value == null) {
            this.value.set(null)
        } else if (value is JSONArray) {
            // Duplicate codes collapse into one item in the set. Input that is neither null nor a
            // JSONArray leaves the value unchanged.
            this.value.set(value.safeToListOfStrings().mapNotNull { code -> options.firstOrNull { it.code == code } }.toSet())
        }
    }

    override fun jsonValue(): Any {
        return JSONArray(value.get()?.map { item -> item.code })
    }

    override fun formattedValue(): String {
        return value.get()?.joinToString(", ") { item ->
            item.name
        } ?: ""
    }
}
