/*
 * Defines a yes/no field that can be shown as a switch or as buttons, and reads its style, option
 * labels and default value from JSON. A switch starts at false, while a field with buttons can
 * hold null until a value is chosen.
 */
package au.org.lorlalor.birdata.model.field

import au.org.lorlalor.birdata.util.JSONUtil
import org.json.JSONException
import org.json.JSONObject

class BooleanField : Field<Boolean?> {
    enum class InputStyle { SWITCH, BUTTONS }
    var inputStyle = InputStyle.SWITCH
    var labels = listOf("Yes", "No")

    /**
     * At this point inputStyle still has its declared default, so a field built this way always
     * starts at false.
     */
    constructor(name: String, sortIndex: Int?): super(name=name, sortIndex=sortIndex) {
        if (inputStyle == InputStyle.SWITCH) this.value.set(false)
    }

    constructor(json: JSONObject): super(json=json) {
        this.inputStyle = try {
            // A missing key gives an empty string, which valueOf rejects, so the field falls back
            // to SWITCH.
            InputStyle.valueOf(json.optString("inputStyle").uppercase())
        } catch (ex: IllegalArgumentException) { InputStyle.SWITCH }

        if (inputStyle == InputStyle.SWITCH) value.set(false)

        if (json.has("optionLabels")) {
            try {
                val labels = JSONUtil.listOfStrings(json.getJSONArray("optionLabels"))
                // Any other count is ignored and the Yes/No labels stay.
                if (labels.count() == 2 || labels.count() == 3) {
                    this.labels = labels
                }
            }
            catch (ex: JSONException) {}
        }

        // Replaces the false set above with the configured default; anything that is not a Boolean
        // becomes null.
        jsonValue(defaultJSONValue)
    }

    override public fun jsonValue(value: Any?) {
        this.value.set(value as? Boolean)
    }

    /**
     * The text comes from fixed strings and does not use labels.
     */
    override public fun formattedValue() = when (value.get()) {
        true -> "Yes"
        false -> "No"
        else -> ""
    }
}
