/*
 * Models a repeating group of sub-fields, where each item is its own list of Field instances built
 * from the JSON template stored in fieldsJSON. The item count starts at minCount and is bounded by
 * maxCount when that is set. Owner, editing contexts and parent are pushed down to children both
 * when items are created and whenever these properties change. A value subscription renumbers the
 * children after each change. The JSON form is a single object when maxCount is 1 and an array of
 * objects otherwise.
 */
package au.org.lorlalor.birdata.model.field

import au.org.lorlalor.birdata.model.FieldOwner
import au.org.lorlalor.birdata.util.JSONUtil
import au.org.lorlalor.birdata.util.Util
import au.org.lorlalor.birdata.util.toList
import au.org.lorlalor.birdata.view.survey.RecordSurveyViewModel
import au.org.lorlalor.birdata.view.survey.SightingModel
import com.renlevan.bind.Evt
import org.json.JSONArray
import org.json.JSONObject
import java.io.Serializable

open class CompoundField : Field<List<List<Field<*>>>> {
    /**
     * Lists sub-field names to group together, with a title and optional subtitle and footer, read
     * from the sections array.
     */
    data class Section(val title: String, val subtitle: String?, val footer: String?, val fieldNames: List<String>) : Serializable

    val minCount: Int
    val maxCount: Int?
    val itemName: String?
    val style: String
    val fieldsJSON: String
    var sections: List<Section>

    val itemUpdateEvent = Evt<Int>()

    /**
     * With maxCount 1 this is false; with no limit or a limit of 2 or more it is true.
     */
    val isMulti: Boolean get() = maxCount == null || (maxCount > 1)

    constructor(json: JSONObject): super(json) {
        minCount = json.optInt("minCount", 0)
        // An explicit -1 in the JSON is also treated as no limit.
        maxCount = json.optInt("maxCount", -1).let { if (it == -1) null else it } // If maxCount is unspecified it will be null
        itemName = json.optString("itemName", null)
        style = json.optString("style", "default")
        // Kept as a string so that each createValue call parses it again and every item gets its
        // own Field objects.
        fieldsJSON = (json.optJSONArray("fields") ?: JSONArray()).toString()
        sections = sections(json.optJSONArray("sections"))

        val initial = mutableListOf<List<Field<*>>>().apply {
            // The range is empty when minCount is 0, so the field starts with no items.
            for (i in 1..minCount) add(createValue())
        }

        value.set(initial)

        // Sets indexInParent to each field's item position, so the indexes stay correct after
        // items are added or removed.
        value.subscribe { items ->
            items?.forEachIndexed { index, fields ->
                fields.forEach { field -> field.indexInParent = index }
            }
        }
    }

    private fun sections(json: JSONArray?): List<Section> {
        val json = json ?: return listOf()
        return (0 until json.length()).map { i ->
            with(json.optJSONObject(i)) {
                val title = optString("title", null)
                val subtitle = optString("subtitle", null)
                val footer = optString("footer", null)
                val fieldNames = JSONUtil.listOfStrings(optJSONArray("fields") ?: JSONArray())
                Section(title, subtitle, footer, fieldNames)
            }
        }
    }

    override fun jsonValue(value: Any?) {
        val values = when {
            // A value of the wrong type or null gives an empty list; entries that are not objects
            // are dropped below.
            maxCount == 1 -> listOf(value)
            else -> (value as? JSONArray)?.toList() // Will be null here if value is the wrong JSON type
        } ?: listOf()

        val items = values.mapNotNull { json ->
            (json as? JSONObject)?.let { json ->
                createValue().also { fields ->
                    fields.forEach { f ->
                        f.jsonValue(json.opt(f.jsonKey))
                    }
                }
            }
        }.toMutableList()

        // Pads up to minCount, e.g. minCount 2 with one stored object gives one filled item and
        // one fresh item.
        while (items.count() < minCount) items += createValue()

        this.value.set(items)
    }

    /**
     * Template entries that createField cannot build are skipped, so an item may have fewer fields
     * than the template.
     */
    open fun createValue(): List<Field<*>> {

        return JSONArray(fieldsJSON).toList().mapNotNull { json ->
            (json as? JSONObject)?.let {
                createField(it)?.apply {
                    parentField = this@CompoundField
                    owner = this@CompoundField.owner
                    editingContext = this@CompoundField.editingContext
                    sightingEditingContext = this@CompoundField.sightingEditingContext
                }
            }
        }
    }

    open fun createField(json: JSONObject): Field<*>? {
        return fromJSON(json)
    }

    override var editingContext: RecordSurveyViewModel?
        get() = super.editingContext
        set(newValue) {
            super.editingContext = newValue

            // Only existing children are updated here; items created later get the new value in
            // createValue.
            value.get()?.flatten()?.forEach { field ->
                field.editingContext = newValue
            }
        }

    override var sightingEditingContext: SightingModel?
        get() = super.sightingEditingContext
        set(newValue) {
            super.sightingEditingContext = newValue

            value.get()?.flatten()?.forEach { field ->
                field.sightingEditingContext = newValue
            }
        }

    override var owner: FieldOwner?
        get() = super.owner
        set(newValue) {
            super.owner = newValue

            value.get()?.flatten()?.forEach { field ->
                field.owner = newValue
            }
        }

    override fun jsonValue() = value.get().orEmpty().map { fields ->
        JSONObject().apply {
            fields.forEach { field ->
                put(field.jsonKey, field.jsonValue())
            }
        }
    }.let { jsonObjects ->
        when {
            // Mirrors jsonValue(value): with maxCount 1 this is the first item's object, or null
            // when there are no items.
            maxCount != 1 -> JSONArray(jsonObjects)
            else -> jsonObjects.firstOrNull()
        }
    }

    fun itemJsonValue(index: Int): JSONObject? {
        val values = (value.get() ?: return null).getOrNull(index) ?: return null
        return JSONObject().apply {
            values.forEach { field ->
                put(field.jsonKey, field.jsonValue())
            }
        }
    }

    fun setItemJsonValue(index: Int, jsonValue: JSONObject) {
        // A missing value or an out-of-range index returns without sending itemUpdateEvent.
        val values = (value.get() ?: return).getOrNull(index) ?: return

        values.forEach { field ->
            field.jsonValue(jsonValue.opt(field.jsonKey))
        }

        itemUpdateEvent.send(index)
    }

    fun field(name: String, index: Int): Field<*>? {
        // The index must be within range; name matches against each child's name.
        return (value.get() ?: return null)[index]?.firstOrNull { it.name == name }
    }

    fun itemCount() = value.get()?.count() ?: 0

    /**
     * For example, maxCount 3 with 3 items returns false.
     */
    fun canAddItem() = maxCount == null || itemCount() < maxCount
    open fun canRemoveItem(index: Int) = itemCount() > minCount

    fun addItem() {
        val items = value.get() ?: listOf()
        // Sets a new list instead of changing the old one, so subscribers are notified and indexes
        // are renumbered.
        value.set(items + listOf(createValue()))
    }

    fun labelForItem(index: Int) = when {
        // Positions are shown from 1, so index 0 becomes "#1" after the capitalised item name.
        isMulti -> "" + Util.capitalise(itemName ?: "") + " #" + (index + 1)
        else -> itemName ?: label
    }

    fun removeItem(index: Int) {
        value.get()?.let { items ->
            val filtered = items.toMutableList().apply { removeAt(index) }
            value.set(filtered)
        }
    }

    open fun formattedValueForItem(index: Int): String? {
        return ""
    }

    // May be overridden to provide a hint for a particular item.
    open fun hintForItem(index: Int): String? {
        return ""
    }

    /**
     * The field as a whole has no summary text; subclasses give text for each item through
     * formattedValueForItem.
     */
    override fun formattedValue(): Nothing? = null
}
