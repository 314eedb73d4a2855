/*
 * Text field built by name or from a JSON definition; the JSON sets long or short style from
 * "multiline", an optional fixed options list, and the starting value through jsonValue.
 */
package au.org.lorlalor.birdata.model.field

import org.json.JSONObject

/**
 * Text (String) field.
 */
class TextField: Field<String> {

    enum class Style {
        LONG, SHORT
    }

    @JvmField
    var style: Style = Style.SHORT
    var options: List<String>? = null
    var autoCompleteOptions: List<String>? = null

    constructor(name: String, sortIndex: Int?) : super(name, sortIndex)

    constructor(json: JSONObject) : super(json) {
        this.style = if (json.optBoolean("multiline")) Style.LONG else Style.SHORT
        json.optJSONArray("options")?.let { array ->
            this.options = (0 until array.length()).map { i -> array.getString(i) }
        }
        this.jsonValue(defaultJSONValue)
    }

    /**
     * Non-null values that are not a String are ignored, leaving the current value unchanged.
     */
    override fun jsonValue(value: Any?) {
        if (value == null) {
            this.value.set(null)
        } else if (value is String) {
            this.value.set(value)
        }
    }

    /**
     * Null, empty or whitespace-only text counts as unspecified.
     */
    override fun isSpecified(): Boolean = this.value.get()?.isNotBlank() == true
}
