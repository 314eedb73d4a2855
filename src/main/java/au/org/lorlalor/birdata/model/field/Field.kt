/*
 * Base type for a survey form field. It holds a definition read from JSON (name, labels, key,
 * required flag, help, colour) and an observable value. Each change to the value is forwarded to
 * editingContext as a FieldChangedEvent. Subclasses convert the value to and from JSON through the
 * two jsonValue methods. The companion picks a subclass from the definition's "type", copies
 * values between field lists and a JSONObject keyed by jsonKey, and finds a field again from a
 * dotted path of the kind path() builds.
 */
package au.org.lorlalor.birdata.model.field

import android.graphics.Color
import au.org.lorlalor.birdata.extensions.powl.PowlProgram
import au.org.lorlalor.birdata.model.FieldOwner
import au.org.lorlalor.birdata.util.L
import au.org.lorlalor.birdata.util.Util
import au.org.lorlalor.birdata.util.ValidationMessage
import au.org.lorlalor.birdata.view.survey.RecordSurveyViewModel
import au.org.lorlalor.birdata.view.survey.SightingModel
import com.renlevan.bind.Obs
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import org.apache.commons.lang3.ClassUtils
import org.json.JSONException
import org.json.JSONObject

abstract class Field<T>: Serializable {
    @JvmField
    var name: String
    @JvmField
    var label: String
    @JvmField
    var shortLabel: String
    var sortIndex: Int
    var jsonKey: String? = null
    @JvmField
    var required: Boolean = false
    @JvmField
    var placeholder: String? = null
    var defaultJSONValue: Any? = null
    var helpFile: String? = null
    var helpText: String? = null
    var helpURL: URL? = null
    var helpLabel: String? = null
    var colour: FieldColour = FieldColour.DEFAULT_BLUE

    /**
     * Taken from the shared counter on first read, not at construction, so ids follow the order in
     * which fields are first asked for one.
     */
    val transientId: Int by lazy { nextId.incrementAndGet() }

    fun hasHelp() : Boolean {
        return helpFile != null || helpText != null || helpURL != null
    }

    /**
     * Keeps a default only if it is a primitive wrapper or a String, so 3 or "abc" is kept, while
     * a nested JSONObject, JSONArray or JSONObject.NULL becomes null.
     */
    private fun primitiveOrStringOnly(o: Any?): Any? {
        return if (o == null || !ClassUtils.isPrimitiveOrWrapper(o.javaClass) && o !is String) null else o
    }

    @Transient
    open var owner: FieldOwner? = null

    open var sightingEditingContext: SightingModel? = null

    open var editingContext: RecordSurveyViewModel? = null
    var editable = true

    // The compound field containing this field; null for top-level fields
    var parentField: Field<*>? = null

    // If parentField is a CompoundField, this will be the index of this field within that compound field
    var indexInParent: Int = 0

    @JvmField
    val value: Obs<T?> = Obs.of(null)

    open fun formattedValue(): String? {
        return value.get()?.toString() ?: ""
    }

    open fun jsonValue(): Any? {
        return value.get()
    }

    /**
     * A field counts as specified whenever its value is non-null; subclasses may redefine this,
     * and validate relies on it.
     */
    open fun isSpecified(): Boolean {
        return !value.let { it.`is`(null) }
    }

    /**
     * Returns at most one message, and only for a required field that isSpecified reports as
     * empty.
     */
    open fun validate(): List<ValidationMessage> {
        if (required && !isSpecified()) {
            return listOf(ValidationMessage("$label has not been specified.", null))
        }
        return emptyList()
    }

    /**
     * This must come after the value declaration, because initializers run in order and value
     * would still be null here otherwise. editingContext is read when each change happens, so
     * values set during construction, before a context is assigned, raise no event.
     */
    init {
        value.subscribe { editingContext?.handleEditingEvent(RecordSurveyViewModel.FieldChangedEvent(this)) }
    }

    /**
     * A null sortIndex becomes 5000. The label comes from the name, e.g. "startTime" through
     * Util.camelToSpaced.
     */
    constructor(name: String, sortIndex: Int?) {
        this.name = name
        this.label = Util.camelToSpaced(name)
        this.shortLabel = this.label
        this.sortIndex = sortIndex ?: 5000
    }

    /**
     * "name" is mandatory, and getString throws if it is missing; every other key is optional.
     */
    @Throws(JSONException::class)
    constructor(json: JSONObject) : this(
        json.getString("name"),
        json.optInt("sortIndex", 5000)
    ) {
        this.label = json.optString("label", null) ?: Util.camelToSpaced(name)
        this.shortLabel = json.optString("shortLabel", label)
        // Without "key", the JSON key is the name converted by Util.camelToSnake.
        this.jsonKey = json.optString("key", Util.camelToSnake(name))
        this.required = json.optBoolean("required")
        // This depends on required being set on the line above: a required field with no
        // "placeholder" gets "(Required)".
        this.placeholder = json.optString("placeholder", if (required) "(Required)" else null)
        this.defaultJSONValue = primitiveOrStringOnly(json.opt("defaultValue"))
        // optString gives "" when "help" is absent, which matches no prefix, so the field has no
        // help. At most one of helpFile, helpText and helpURL is set, chosen by the prefix.
        val help = json.optString("help")
        if (help.startsWith("file:")) {
            this.helpFile = help.removePrefix("file:")
        } else if (help.startsWith("text:")) {
            this.helpText = help.removePrefix("text:")
        } else if (help.startsWith("url:")) {
            try {
                this.helpURL = URL(help.removePrefix("url:"))
            } catch (ex: MalformedURLException) {
                L.error(ex)
            }
        }
        this.helpLabel = if (json.has("helpLabel")) json.optString("helpLabel") else null
        // The name is upper-cased with Locale.ROOT, so "purple" selects PURPLE. An unknown name
        // logs a warning and keeps DEFAULT_BLUE.
        if (json.has("colour")) {
            try {
                val colourName = json.optString("colour").uppercase(Locale.ROOT)
                this.colour = FieldColour.valueOf(colourName)
            } catch (ex: IllegalArgumentException) {
                L.warn("Invalid field colour: ${json.optString("colour")}")
            }
        }
    }

    /**
     * Sets the value from a raw JSON value, which may be null when the key is absent.
     */
    abstract fun jsonValue(value: Any?)

    /**
     * Looks up a field with this name in the same entry of the parent compound. Returns null for
     * top-level fields or when the parent is not a CompoundField.
     */
    fun sibling(name: String): Field<*>? {
        return (parentField as? CompoundField)?.field(name, indexInParent)
    }

    /**
     * Top-level fields give "survey.weather", or "sighting.weather" when a sighting context is
     * set. A child at entry 2 of compound "counts" gives "survey.counts.2.adults".
     */
    fun path() : String {
        return parentField?.let{it.path() + "." + indexInParent + "." + name} ?: (sightingEditingContext?.let { "sighting." + name } ?: "survey." + name)
    }

    @Throws(IOException::class)
    private fun writeObject(oos: ObjectOutputStream) {
        oos.defaultWriteObject()

        // Serialize owner as a string
        oos.writeObject(owner?.serialize())
    }

    @Throws(IOException::class, ClassNotFoundException::class)
    private fun readObject(ois: ObjectInputStream) {
        // A null or non-String entry leaves owner null; otherwise FieldOwner.unserialize rebuilds
        // it.
        ois.defaultReadObject()

        // Unserialize owner
        owner = (ois.readObject() as? String)?.let { FieldOwner.unserialize(it) }
    }

    companion object {
        /**
         * One counter shared by every Field in the process; it supplies transientId.
         */
        val nextId = AtomicInteger()

        @JvmStatic
        @Throws(JSONException::class)
        fun loadFieldValues(fields: List<Field<*>>, json: JSONObject) {
            for (f in fields) {
                f.jsonValue(json.opt(f.jsonKey))
            }
        }

        @JvmStatic
        fun saveFieldValues(fields: List<Field<*>>): JSONObject {
            val result = JSONObject()
            for (f in fields) {
                try {
                    // org.json drops a key whose value is null, so unset fields are left out of
                    // the result. JSONException is rethrown unchecked.
                    result.put(f.jsonKey, f.jsonValue())
                } catch (e: JSONException) {
                    throw RuntimeException(e)
                }
            }
            return result
        }

        @JvmStatic
        fun lookupPath(fields: List<Field<*>>, path: String): Field<*>? {
            val compoundRegex = "^[0-9]+$".toRegex()
            var parent: Field<*>? = null
            var children: List<Field<*>> = fields
            for (p in path.split('.')) {
                if (compoundRegex.matches(p)) {
                    val compoundField = parent as? CompoundField
                    val value = compoundField?.value?.get()?.get(p.toInt())
                    if (value != null) {
                        children = value
                    } else {
                        return null
                    }
                } else {
                    parent = children.firstOrNull { it.name == p }
                    if (parent == null) {
                        return null
                    }
                }
            }
            return parent
        }

        @Throws(JSONException::class)
        fun fromJSON(json: JSONObject): Field<*>? {
            // A field named "territory" becomes a TerritoryField whatever its type. Otherwise a
            // missing "type" throws, and the error is rethrown unchecked.
            if (json.optString("name") == "territory") {
                return PowlProgram.TerritoryField(json)
            } else {
                try {
                    val type: String? = json.getString("type")
                    when (type) {
                        "boolean" -> return BooleanField(json)
                        "compound" -> return CompoundField(json)
                        "duration" -> return DurationField(json)
                        "local_date" -> return LocalDateField(json)
                        "local_time" -> return LocalTimeField(json)
                        "multi_text" -> return MultiTextField(json)
                        "number" -> {
                            // A number becomes a DecimalField only when "decimalPlaces" is
                            // present, even if it is 0.
                            return if (json.has("decimalPlaces")) {
                                DecimalField(json)
                            } else {
                                IntegerField(json)
                            }
                        }
                        "options" -> {
                            if (json.optBoolean("multiselect")) {
                                return MultiOptionField(json)
                            }
                            return OptionField(json)
                        }
                        "photo" -> return MediaField(json)
                        "species" -> return SpeciesField(json)
                        "text" -> return TextField(json)
                        else -> {
                            // Unknown types are logged and return null, so callers must handle a
                            // null field.
                            L.warn("Unrecognized field type: $type")
                            return null
                        }
                    }
                } catch (e: JSONException) {
                    throw RuntimeException(e)
                }
            }
        }
    }

    enum class FieldColour(val rgb: Int) {
        DEFAULT_BLUE(Color.parseColor("#005EB8")),
        PURPLE(Color.parseColor("#833177"));
    }
}
