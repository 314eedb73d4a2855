/*
 * Date field stored as a string in JSON: LocalDate.parse on load, toString on save, and
 * formatted() for display.
 */
package au.org.lorlalor.birdata.model.field

import au.org.lorlalor.birdata.util.LocalDate
import java.text.ParseException
import org.json.JSONException
import org.json.JSONObject

class LocalDateField : Field<LocalDate> {
    constructor(name: String, sortIndex: Int?) : super(name, sortIndex)
    @Throws(JSONException::class)
    constructor(json: JSONObject) : super(json)

    /**
     * An unparseable string clears the value. A non-String value, such as a number, is ignored and
     * the current value stays.
     */
    override fun jsonValue(value: Any?) {
        if (value == null) {
            this.value.set(null)
        } else if (value is String) {
            try {
                this.value.set(LocalDate.parse(value))
            } catch (e: ParseException) {
                this.value.set(null)
            }
        }
    }

    override fun formattedValue(): String {
        return value.get()?.formatted() ?: ""
    }

    override fun jsonValue(): String? {
        return value.let { v -> v.get()?.toString() }
    }
}
