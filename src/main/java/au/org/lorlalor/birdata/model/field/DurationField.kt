/*
 * Holds an integer duration, showing it through Util.formatDurationInMinutes and as an empty
 * string when unset.
 */
package au.org.lorlalor.birdata.model.field

import au.org.lorlalor.birdata.util.Util
import org.json.JSONException
import org.json.JSONObject

class DurationField : Field<Int> {
    constructor(name: String, sortIndex: Int?) : super(name, sortIndex)
    @Throws(JSONException::class)
    constructor(json: JSONObject) : super(json)

    /**
     * Only null or an Int changes the value; any other type, such as a Double or a String, is
     * ignored and the previous value stays.
     */
    public override fun jsonValue(value: Any?) {
        if (value == null) {
            this.value.set(null)
        } else if (value is Int) {
            this.value.set(value)
        }
    }

    override fun formattedValue(): String {
        return value.get()?.let { Util.formatDurationInMinutes(it) } ?: ""
    }
}
