/*
 * Holds a chosen species, stored in JSON as its numeric ID, with the default applied at
 * construction.
 */
package au.org.lorlalor.birdata.model.field

import au.org.lorlalor.birdata.model.Species
import org.json.JSONObject

class SpeciesField : Field<Species> {
    constructor(json: JSONObject) : super(json) {
        jsonValue(defaultJSONValue)
    }

    override fun jsonValue(value: Any?) {
        if (value == null) {
            this.value.set(null)
        } else if (value is Number) {
            // Numbers are truncated by toInt, and values of any other type are ignored.
            this.value.set(Species.withID(value.toInt()))
        }
    }

    override fun formattedValue(): String {
        return value.get()?.commonName ?: ""
    }

    override fun jsonValue(): Int? {
        return value.get()?.id
    }

    fun availableSpecies(): List<Species> {
        // Falls back to Species.avian when there is no editing context or program, or when the
        // program returns null.
        return editingContext?.program()?.availableSpeciesForField(this) ?: Species.avian
    }
}
