/*
 * Integer field with optional units, an upper bound and an input style. The JSON constructor sets
 * the initial value by passing the definition's default through jsonValue.
 */
package au.org.lorlalor.birdata.model.field

import au.org.lorlalor.birdata.util.Util
import org.json.JSONException
import org.json.JSONObject

open class IntegerField : Field<Int> {
    var inputStyle = InputStyle.KEYPAD

    var units: String? = null
    var maxValue: Int? = null

    constructor(name: String, sortIndex: Int?) : super(name, sortIndex)

    @Throws(JSONException::class)
    constructor(json: JSONObject) : super(json) {
        this.units = json.optString("units", null)
        // Reads "maxValue", falling back to "max", and then to 0. Only a positive result is kept,
        // so 0 or a negative number means no bound.
        val max = json.optInt("maxValue", json.optInt("max"))
        if (max > 0) {
            this.maxValue = max
        }
        jsonValue(defaultJSONValue)
    }

    override public fun jsonValue(value: Any?) {
        if (value == null) {
            this.value.set(null)
        } else if (value is Int) {
            this.value.set(value)
        }
    }

    /**
     * Formats with Util.INTEGER_NUMBER_FORMAT and appends a space and the units when units are
     * set. An unset value gives "".
     */
    override fun formattedValue() : String {
        return value.let { v -> v.get()?.let { Util.INTEGER_NUMBER_FORMAT.format(it) + (units?.let { u -> " $u" } ?: "") } } ?: ""
    }

    enum class InputStyle {
        KEYPAD, PICKER
    }
}
