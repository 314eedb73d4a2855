/*
 * Holds a single item chosen from a fixed list of options and stores it in JSON as the item's
 * code. The JSON constructor loads the options and then applies the default value; that order
 * matters because codes can only resolve once the options are loaded.
 */
package au.org.lorlalor.birdata.model.field

import au.org.lorlalor.birdata.model.Lookup
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

open class OptionField : Field<Lookup.Item> {
    enum class InputStyle {
        COMPACT,
        STACKED
    }

    var options: List<Lookup.Item>
    var inputStyle = InputStyle.COMPACT

    constructor(name: String, options: List<Lookup.Item>, sortIndex: Int) : super(name, sortIndex) {
        this.options = options
    }

    constructor(json: JSONObject) : super(json) {
        try {
            val itemsRaw = json.opt("options")
            options = Lookup.loadItems(itemsRaw)

            try {
                inputStyle = InputStyle.valueOf(json.optString("inputStyle").uppercase(Locale.getDefault()))
            } catch (_: IllegalArgumentException) {
            }

            jsonValue(defaultJSONValue)
        } catch (ex: JSONException) {
            throw RuntimeException(ex)
        }
    }

    override fun jsonValue(value: Any?) {
        if (value == null) {
            this.value.set(null)
        } else if (value is String) {
            // A code that matches no option leaves the current value unchanged instead of clearing
            // it.
            options.firstOrNull { it.code == value }?.let { this.value.set(it) }
        }
    }

    override fun formattedValue(): String {
        return this.value.get()?.name ?: ""
    }

    override fun jsonValue(): Any? {
        return this.value.get()?.code
    }

    fun code() = this.value.get()?.code
    fun name() = this.value.get()?.name

    /**
     * Passing null returns true when no item is selected.
     */
    fun `is`(code: String?): Boolean {
        return this.value.get()?.code == code
    }

    fun isOneOf(vararg codes: String): Boolean {
        // Called with no codes, this returns false.
        return codes.any { item -> this.value.get()?.code == item }
    }
}
