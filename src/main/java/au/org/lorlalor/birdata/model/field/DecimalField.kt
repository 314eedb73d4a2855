/*
 * Holds a BigDecimal value read from a JSON number or numeric string. It formats the value with
 * the default locale's number format, a set number of decimal places and optional units, and adds
 * range checks to the base validation.
 */
package au.org.lorlalor.birdata.model.field

import au.org.lorlalor.birdata.util.JSONUtil
import au.org.lorlalor.birdata.util.ValidationMessage
import org.json.JSONObject
import java.math.BigDecimal
import java.text.NumberFormat

class DecimalField : Field<BigDecimal> {
    var units: String?
    var decimalPlaces: Int
    var maxValue: Double?
    var minValue: Double?

    constructor(json: JSONObject) : super(json) {
        units = json.optString("units", null)
        decimalPlaces = json.optInt("decimalPlaces", 0)
        // Falls back to the shorter "max" key when "maxValue" is absent; minValue does the same
        // with "min".
        maxValue = JSONUtil.optDouble(json, "maxValue").let { if (it != null) it else JSONUtil.optDouble(json, "max") }
        minValue = JSONUtil.optDouble(json, "minValue").let { if (it != null) it else JSONUtil.optDouble(json, "min") }

        jsonValue(defaultJSONValue)
    }

    override fun formattedValue(): String {
        val value = value.get() ?: return ""

        val formatter = NumberFormat.getNumberInstance().apply {
            // Extra digits are rounded, e.g. decimalPlaces 1 shows 2.46 as "2.5", and with units
            // "kg" as "2.5 kg".
            maximumFractionDigits = decimalPlaces
        }

        var result = formatter.format(value)
        if (units != null) result += " $units"
        return result
    }

    override fun jsonValue(value: Any?) {
        when {
            value == null -> this.value.set(null)
            // Going through the string form keeps a Double such as 0.1 as exactly 0.1; values of
            // other types are ignored and the old value stays.
            value is Number || value is String -> this.value.set(BigDecimal("$value"))
        }
    }

    override fun validate(): List<ValidationMessage> {
        val messages = super.validate().toMutableList()

        val value = value.get()
        val minValue = minValue
        val maxValue = maxValue

        if (value != null) {
            // Compares as doubles, so both bounds are inclusive and a value equal to a bound
            // passes.
            if (minValue != null && value.toDouble() < minValue) {
                messages.add(ValidationMessage("$label must not be less than $minValue"))
            }

            if (maxValue != null && value.toDouble() > maxValue) {
                messages.add(ValidationMessage("$label must not be greater than $maxValue"))
            }
        }

        return messages
    }
}
