/*
 * Holds an ordered list of strings, stored in JSON as an array. The index edits build a new list
 * and set it; a null list stays null, and an index outside the list changes nothing.
 */
package au.org.lorlalor.birdata.model.field

import au.org.lorlalor.birdata.util.safeToListOfStrings
import org.json.JSONArray
import org.json.JSONObject

class MultiTextField : Field<List<String>> {
    constructor(json: JSONObject) : super(json)

    constructor(name: String, sortIndex: Int?): super(name, sortIndex)

    override fun jsonValue(value: Any?) {
        this.value.set((value as? JSONArray)?.safeToListOfStrings())
    }

    override fun jsonValue(): Any? {
        return JSONArray(this.value.get())
    }

    override fun formattedValue(): String {
        return this.value.get()?.joinToString("\n") ?: ""
    }

    fun removeAtIndex(index: Int) {
        value.set(value.get()?.filterIndexed { idx: Int, value: String -> idx != index })
    }

    fun setAtIndex(index: Int, text: String) {
        value.set(value.get()?.mapIndexed { idx, value -> if (idx == index) text else value })
    }

}
