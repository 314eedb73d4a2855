/*
 * Holds the editable state of one species sighting in a survey: fixed core fields, extra fields
 * chosen by the current program code, and fields that every Extension adds. The first constructor
 * starts a new sighting from a species ID, the second rebuilds one from a stored Sighting, and the
 * third copies another model. Live field values are stored as JSON strings: extra fields in
 * extraFieldJSON, keyed by program code, and extension fields in extensionFieldsJSON, keyed by
 * extension code. Because of this, switching programs keeps each program's entries. Each
 * constructor ends by taking a snapshot with currentState so that changed() can compare against
 * it, and toSighting turns the model back into a storable Sighting.
 */
package au.org.lorlalor.birdata.view.survey

import au.org.lorlalor.birdata.BirdataApplication
import au.org.lorlalor.birdata.extensions.Extension
import au.org.lorlalor.birdata.extensions.Program
import au.org.lorlalor.birdata.extensions.mortality.MortalityExtension
import au.org.lorlalor.birdata.model.Coord
import au.org.lorlalor.birdata.model.Lookup
import au.org.lorlalor.birdata.model.SharedSite
import au.org.lorlalor.birdata.model.Sighting
import au.org.lorlalor.birdata.model.Species
import au.org.lorlalor.birdata.model.field.Field
import au.org.lorlalor.birdata.model.field.MediaField
import au.org.lorlalor.birdata.model.field.MultiOptionField
import au.org.lorlalor.birdata.model.field.OptionField
import au.org.lorlalor.birdata.model.field.TextField
import au.org.lorlalor.birdata.model.field.custom.CountField
import au.org.lorlalor.birdata.spatial.SharedSiteDatabase
import au.org.lorlalor.birdata.util.StyledTextBuilder
import au.org.lorlalor.birdata.util.Util
import au.org.lorlalor.birdata.util.ValidationMessage

import com.renlevan.bind.Computed
import com.renlevan.bind.Obs
import com.renlevan.bind.Observable

import io.sentry.Breadcrumb
import io.sentry.Sentry

import java.io.IOException
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.Date
import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

/**
 * Custom serialization goes through writeObject, which copies the live field values into the JSON
 * maps before the default write.
 */
class SightingModel : Serializable {
    companion object {
        const val MAX_COUNT = 99999
        /**
         * isLocationUsable accepts a fix only if its accuracy is at most this many metres and it
         * is younger than MAX_LOCATION_AGE_MS.
         */
        const val MAX_LOCATION_HORIZONTAL_ACCURACY_M = 20
        const val MAX_LOCATION_AGE_MS = 10000
    }

    // Numbers repeated sightings of a species in their titles
    var speciesSequenceNumber = 0

    /**
     * The copy constructor reuses the source's uuid, so a copy stands for the same sighting; the
     * other two constructors draw a fresh random one.
     */
    val uuid: UUID
    val speciesID: Int

    /**
     * Not serialized, so it is null after deserialization; isInRange then returns null and title
     * drops the sequence number.
     */
    @Transient
    var surveyViewModel: RecordSurveyViewModel?

    val isWAPestSpecies: Obs<Boolean> = Obs(false)
    /**
     * True only for a model built by the species-ID constructor.
     */
    val isNew: Boolean

    val programCode: Obs<String?> = Obs(null)
    val location: Obs<Coord?> = Obs(null)

    /**
     * Both times come from a single Date in the new-sighting constructor; the other constructors
     * carry them over unchanged.
     */
    val entryTimeUTC: String
    val entryTimeLocal: String

    /**
     * Assigned by setupExtraFields, which every constructor calls, and must be assigned before
     * anything reads it.
     */
    lateinit var extraFields: Observable<List<Field<*>>>

    /**
     * Starts at 0; errors() reports a missing count when the program is "sop" and the count is
     * still 0.
     */
    val count: CountField = CountField("count", sortIndex = 100).also {
        it.value.set(0)
    }

    val breedingActivity =
        OptionField("breedingActivity", sortIndex = 200, options = Lookup.BREEDING_ACTIVITY.items()).also {
            // "none" is the default option
            it.jsonValue("none")
            // Hidden for non-avian species and for powerful owls under "powl" (see
            // showBreedingActivity); summary leaves it out when it is "none".
            it.required = true
        }

    val notes: TextField = TextField("notes", 500).also {
        it.style = TextField.Style.LONG
    }

    // WA Pest

    val waPestActivity =
        MultiOptionField("waPestActivity", sortIndex = 300, options = Lookup.WA_PEST_ACTIVITY.items()).apply {
            label = "Activity"
            placeholder = "(Required)"
            required = true
            value.set(emptySet())
        }

    val waPestTreeSpecies = TextField("waPestTreeSpecies", sortIndex = 400).apply {
        label = "Tree species"
        placeholder = "e.g. Eucalypt, pine"
    }

    val media: MediaField =
        MediaField("media", sortIndex = 600).also {
            it.label = "Photos"
        }

    /**
     * Every constructor passes these to configure, and their values form the first part of the
     * change snapshot.
     */
    val coreFields: List<Field<*>> = listOf(count, breedingActivity, notes, media, waPestActivity, waPestTreeSpecies)
    /**
     * Core fields first, then whatever extra fields the current program supplies.
     */
    val fields: Computed<List<Field<*>>> = Computed.of { coreFields + extraFields.get() }
    /**
     * Re-evaluated from programCode; when it yields null, isVisible shows fields by default and
     * errors() skips program validation.
     */
    val program: Computed<Program?> = Computed.of { Program[programCode.get()] }

    /**
     * Maps a program code to the saved JSON of that program's extra-field values. Entries for
     * programs that are no longer selected are kept, so their values return when the program is
     * selected again.
     */
    private var extraFieldJSON: HashMap<String, String> = HashMap()
    @Transient
    var currentExtraFields: List<Field<*>> = emptyList()
    @Transient
    var currentExtraFieldsProgramCode: String? = null

    @Transient
    val sharedSiteDatabase: SharedSiteDatabase =
        SharedSiteDatabase(BirdataApplication.instance, "bnb")

    /**
     * Maps an extension code to the saved JSON of that extension's field values.
     */
    var extensionFieldsJSON: MutableMap<String, String> = mutableMapOf()
    /**
     * Built on first access by asking each Extension for its fields for this model; the same field
     * objects are then kept for the model's life.
     */
    val extensionFields: Map<String, List<Field<*>>> by lazy {
        Extension.all.associate {
            it.code to it.sightingFields(this)
        }
    }

    /**
     * Snapshot from currentState, taken at the end of each constructor, that changed() compares
     * against.
     */
    private val initialState: Any

    constructor(speciesID: Int, surveyViewModel: RecordSurveyViewModel) {
        this.uuid = UUID.randomUUID()
        this.speciesID = speciesID
        this.surveyViewModel = surveyViewModel
        this.extraFieldJSON = HashMap()
        // extraFieldJSON is empty at this point, so the new extra fields keep their defaults.
        setupExtraFields()
        this.extensionFieldsJSON = HashMap()
        loadExtensionFields()

        isNew = true

        coreFields.forEach(this@SightingModel::configure)

        // Taken after configuration, so an untouched new sighting reports no change.
        initialState = currentState()

        val date = Date()
        entryTimeUTC = Util.formatISODateTimeUTC(date)
        entryTimeLocal = Util.formatISOLocalDateTime(date)
    }

    constructor(sighting: Sighting, surveyViewModel: RecordSurveyViewModel) {
        uuid = UUID.randomUUID()
        speciesID = sighting.speciesID
        this.surveyViewModel = surveyViewModel
        extraFieldJSON = HashMap()

        this.entryTimeLocal = sighting.entryTimeLocal
        this.entryTimeUTC = sighting.entryTimeUTC

        try {
            // Each top-level key is a program code whose value is an object; it is stored back as
            // a string. For example, {"sop":{"x":1}} gives extraFieldJSON["sop"] = {"x":1}.
            // Malformed JSON aborts construction with a RuntimeException.
            if (sighting.programFieldsJSON != null) {
                val jsonObject = JSONObject(sighting.programFieldsJSON)
                for (k in jsonObject.keys()) {
                    extraFieldJSON[k] = jsonObject.getJSONObject(k).toString()
                }
            }
        } catch (e: JSONException) {
            throw RuntimeException(e)
        }
        if (sighting.programFieldsJSON != null) {
            val crumb = Breadcrumb("Initial load program-specific fields")
            crumb.setData("sighting.programFieldsJSON", sighting.programFieldsJSON)
            Sentry.addBreadcrumb(crumb)
        }
        // Runs after extraFieldJSON is filled, so the fields of the loaded program receive their
        // stored values.
        setupExtraFields()

        // LOAD EXTENSION FIELDS
        val extensionJsonObject = JSONObject(sighting.extensionFieldsJSON)
        extensionFieldsJSON = HashMap()
        for (k in extensionJsonObject.keys()) {
            extensionFieldsJSON[k] = extensionJsonObject.getJSONObject(k).toString()
        }
        loadExtensionFields()

        isNew = false

        // Core values are set after the JSON-backed fields have been built.
        count.value.set(sighting.count)
        breedingActivity.jsonValue(sighting.breedingActivityCode)
        notes.value.set(sighting.notes)
        location.set(if (sighting.location != null) Coord(sighting.location) else null)

        // Stored media references may carry a "local:" prefix
        media.value.set(sighting.mediaUUIDs.mapNotNull { UUID.fromString(it.removePrefix("local:")) })

        isWAPestSpecies.set(sighting.isWAPestSpecies)
        waPestActivity.jsonValue(sighting.waPestActivityCodes)
        waPestTreeSpecies.jsonValue(sighting.waPestTreeSpecies)

        this.programCode.set(programCode.get())

        coreFields.forEach(this@SightingModel::configure)

        // Taken after all stored values are loaded, so a sighting that was only reopened counts as
        // unchanged.
        initialState = currentState()
    }

    constructor(model: SightingModel) {
        this.uuid = model.uuid
        speciesID = model.speciesID
        // Flushes the source's live field values into its JSON maps first; otherwise recent edits
        // would be missing from the copied maps.
        model.updateExtraFieldJSON()
        // The copies are new HashMaps, so later edits to this model's maps do not reach the
        // source.
        this.extraFieldJSON = HashMap(model.extraFieldJSON)
        model.saveExtensionFields()
        this.extensionFieldsJSON = HashMap(model.extensionFieldsJSON)
        setupExtraFields()
        loadExtensionFields()

        isNew = false

        surveyViewModel = model.surveyViewModel
        // Core values are copied field by field because this model has its own field objects.
        copyValue(count, model.count)
        copyValue(notes, model.notes)
        copyValue(breedingActivity, model.breedingActivity)
        copyValue(waPestActivity, model.waPestActivity)
        copyValue(waPestTreeSpecies, model.waPestTreeSpecies)
        copyValue(media, model.media)

        isWAPestSpecies.set(model.isWAPestSpecies.get())
        // extraFields reads programCode, so the copied code decides which saved extraFieldJSON
        // entry feeds the extra fields.
        programCode.set(model.programCode.get())
        location.set(model.location.get())

        this.entryTimeLocal = model.entryTimeLocal
        this.entryTimeUTC = model.entryTimeUTC

        coreFields.forEach(this@SightingModel::configure)

        initialState = currentState()
    }

    /**
     * Links a field back to this sighting and to the survey view model, then lets every extension
     * adjust it. It is applied to core fields in the constructors and to extra fields each time
     * they are rebuilt.
     */
    private fun configure(field: Field<*>) {
        field.sightingEditingContext = this
        field.editingContext = surveyViewModel
        Extension.all.forEach { e -> e.configure(field) }
    }

    /**
     * The order of checks matters. An unidentifiable dead bird shows only "mortalityDetails",
     * which hides even the WA pest and core fields; then the WA pest flag, then the breeding rule,
     * and finally the program decides, showing the field by default.
     */
    fun isVisible(field: Field<*>): Boolean {
        if (speciesID == MortalityExtension.unidentifiableDeadBirdSpecies.id) {
            return field.name == "mortalityDetails"
        }

        // WA pest fields
        if (field == waPestActivity || field == waPestTreeSpecies) {
            return isWAPestSpecies.get()!!
        }

        if (field == breedingActivity && !showBreedingActivity()) {
            return false
        }

        return program.get()?.isVisible(field) ?: true
    }

    /**
     * False for a powerful owl under "powl"; otherwise true only for avian species, so an unknown
     * species ID also gives false.
     */
    internal fun showBreedingActivity(): Boolean {
        if (programCode.`is`("powl") && speciesID == Species.POWERFUL_OWL) {
            return false
        }
        val species = Species.withID(speciesID)
        return species?.isAvian() == true
    }


    /**
     * Saves the current extra-field values under the current program code; nothing is saved while
     * the code is null. It is called before snapshots, copies and serialization.
     */
    internal fun updateExtraFieldJSON() {
        val code = programCode.get()
        if (code != null) {
            extraFieldJSON[code] = Field.saveFieldValues(extraFields.get()).toString()
            val crumb = Breadcrumb("Save program-specific fields")
            crumb.setData("extraFieldJSON", extraFieldJSON[code] ?: "")
            Sentry.addBreadcrumb(crumb)
        }
    }

    internal fun setupExtraFields() {
        // Each evaluation builds a new field list for the current program and species. For
        // example, switching from "sop" to another program first saves the sop values under "sop",
        // and switching back reloads them from that entry.
        extraFields = Computed.of {
            val programCode = programCode.get()
            val program = Program[programCode]
            // With no program, or a program that returns nothing, the list is empty.
            val extraFields: List<Field<*>> = program?.sightingFields(Species.withID(speciesID)) ?: emptyList()

            if (currentExtraFieldsProgramCode != null) {
                extraFieldJSON[currentExtraFieldsProgramCode!!] = Field.saveFieldValues(currentExtraFields).toString()
                val crumb = Breadcrumb("Save program-specific fields")
                crumb.setData("extraFieldJSON", extraFieldJSON[currentExtraFieldsProgramCode!!] ?: "")
                Sentry.addBreadcrumb(crumb)
            }
            currentExtraFields = extraFields
            currentExtraFieldsProgramCode = programCode
            // New fields are configured before loading so that extensions have adjusted them
            // before their values are set.
            extraFields.forEach { configure(it) }

            // Loads only if this program's values were saved before; otherwise the fields keep
            // their defaults. Malformed JSON is rethrown as a RuntimeException.
            if (extraFieldJSON.containsKey(programCode)) {
                try {
                    Field.loadFieldValues(extraFields, JSONObject(extraFieldJSON[programCode]))
                    val crumb = Breadcrumb("Load program-specific fields")
                    crumb.setData("extraFieldJSON", extraFieldJSON[programCode] ?: "")
                    Sentry.addBreadcrumb(crumb)
                } catch (e: JSONException) {
                    throw RuntimeException(e)
                }
            }

            extraFields
        }
    }

    /**
     * Gives false unless a location is known and the survey route has exactly one non-null site.
     * It gives true when none of the shared sites that contain the coordinate has that site's id.
     */
    fun isOutsideSelectedRoute(): Boolean {
        val coord = location.get()
        val sites: List<SharedSite>? = surveyViewModel?.routeSites()?.filterNotNull()
        if (coord == null || sites == null || sites.size != 1) return false
        val site = sites.first()
        return !(sharedSiteDatabase.sharedSites(coord.toCoordinate()).any { x -> x.id == site.id })
    }

    /**
     * True if the survey lists the species as in range. Otherwise it is true for non-avian or
     * unknown species and false for avian ones. It is null when there is no survey view model.
     */
    val isInRange: Boolean?
        get() {
            if (surveyViewModel != null) {
                val inRangeSpeciesIDs = surveyViewModel!!.inRangeSpeciesIDs()
                if (inRangeSpeciesIDs.contains(speciesID)) {
                    return true
                }

                val species: Species? = Species.withID(speciesID)
                return species?.isAvian() != true
            } else {
                return null
            }
        }

    /**
     * Searches only the program's extra fields, not the core or extension fields.
     */
    fun field(name: String): Field<*>? {
        return extraFields.get().firstOrNull { f -> f.name == name }
    }

    private fun <T> copyValue(dest: Field<T>, source: Field<T>) {
        dest.value.set(source.value.get())
    }

    /**
     * currentState also flushes both JSON maps, so calling this has the side effect of saving
     * field values.
     */
    fun changed(): Boolean {
        return initialState != currentState()
    }

    /**
     * A list that is compared element by element. Because the extra-field JSON includes entries
     * for programs that are no longer selected, edits made under any program count as changes.
     */
    private fun currentState(): Any {
        updateExtraFieldJSON()
        saveExtensionFields()
        return listOf(
            coreFields.map { it.value.get() },
            extraFieldJSON.toString(),
            extensionFieldsJSON
                .map { entry -> "${entry.key}: ${entry.value}" }
                .joinToString("\n"),
            location.get(),
        )
    }

    /**
     * The sequence number is zero-based and shown plus one; for example, speciesSequenceNumber 2
     * gives "#3".
     */
    fun title(): String {
        if (programCode.get() == "rgh" && speciesID == -1) {
            return "Raptor Nest #${speciesSequenceNumber + 1}"
        }
        val species = Species.withID(speciesID)
        return when {
            species == null -> "(Unknown species)"
            surveyViewModel?.isMultipleSightingsPerSpeciesEnabled() == true -> "${species.commonName} #${speciesSequenceNumber + 1}"
            else -> species.commonName
        }
    }

    fun toSighting(): Sighting = Sighting(speciesID).also { sighting ->
        sighting.breedingActivityCode = breedingActivity.value.get()?.code
        // The count and the WA pest flag are read with !!.
        sighting.count = count.value.get()!!.toInt()
        sighting.notes = notes.value.get()
        sighting.location = location.get()?.toCoordinate()
        sighting.entryTimeLocal = entryTimeLocal
        sighting.entryTimeUTC = entryTimeUTC
        sighting.isWAPestSpecies = isWAPestSpecies.get()!!
        sighting.waPestActivityCodes = waPestActivity.value.get()?.map { it.code } ?: emptyList()
        sighting.waPestTreeSpecies = waPestTreeSpecies.value.get()
        sighting.mediaUUIDs = media.value.get()?.map { it.toString() } ?: emptyList()
        // Writes only the current program's entry, in the {code: {...}} shape that the Sighting
        // constructor reads back; values saved for other programs are not included. With no extra
        // fields, programFieldsJSON keeps the Sighting default.
        if (!extraFields.get().isNullOrEmpty()) {
            try {
                sighting.programFieldsJSON = JSONObject().put(programCode.get(), Field.saveFieldValues(extraFields.get())).toString()
                val crumb = Breadcrumb("Save program-specific fields")
                crumb.setData("extraFieldJSON", sighting.programFieldsJSON)
                Sentry.addBreadcrumb(crumb)
            } catch (e: JSONException) {
                throw RuntimeException(e)
            }
        }
        saveExtensionFields()
        // Each saved string is parsed again so the result nests objects, for example
        // {"mortality":{...}}, instead of quoted strings.
        sighting.extensionFieldsJSON = JSONObject(extensionFieldsJSON.mapValues { JSONObject(it.value) }).toString()
    }

    /**
     * Writes "Name (count)", or "Name (count, activity)" when breeding activity is not "none",
     * adds " – notes" if notes are not blank, then prints extra fields and, once mortality details
     * are entered, mortality fields as indented lines.
     */
    fun summary(sb: StyledTextBuilder) {
        if (breedingActivity.code() == "none") {
            sb.append(String.format("%s (%s)", title(), count.formattedValue()))
        } else {
            sb.append(String.format("%s (%s, %s)", title(), count.formattedValue(), breedingActivity.name()))
        }
        if (!notes.value.get().isNullOrBlank()) {
            sb.append(" – ${notes.value.get()}")
        }
        sb.append("\n")

        if (extraFields.get().count() > 0) {
            sb.indent()
            surveyViewModel?.outputFieldSummary(sb, extraFields.get())
            sb.unindent()
        }

        if (MortalityExtension.mortalityDetailsEntered(this)) {
            extensionFields["mortality"]?.let {
                sb.indent()
                surveyViewModel?.outputFieldSummary(sb, it)
                sb.unindent()
            }
        }
    }

    /**
     * Collects the missing-count rule for "sop", the survey's location requirement, and the
     * program's checks on each extra field; core fields are not checked against their required
     * flag here.
     */
    fun errors(): List<ValidationMessage> {
        val errors = ArrayList<ValidationMessage>()

        if (programCode.`is`("sop") && count.value.`is`(0)) {
            errors.add(ValidationMessage("A count is required"))
        }

        if (this.surveyViewModel!!.isSightingLocationRequired(this) && location.`is`(null)) {
            errors.add(ValidationMessage("Location is required"))
        }

        val program: Program? = Program[programCode.get()]
        if (program != null) {
            extraFields.get().forEach { field ->
                errors.addAll(program.validate(field))
            }
        }

        return errors
    }

    /**
     * For example, a fix with 15 m accuracy that is 4000 ms old is usable, but one with 25 m
     * accuracy is not. A fix whose age is unknown is treated as Long.MAX_VALUE old and is
     * rejected.
     */
    fun isLocationUsable(location: Coord?): Boolean {
        location ?: return false
        return location.horizontalAccuracy <= SightingModel.MAX_LOCATION_HORIZONTAL_ACCURACY_M && (location.ageInMilliseconds()
            ?: Long.MAX_VALUE) < SightingModel.MAX_LOCATION_AGE_MS
    }

    @Throws(IOException::class)
    private fun writeObject(out: ObjectOutputStream) {
        // Flushing first makes the serialized maps hold the current field values.
        updateExtraFieldJSON()
        saveExtensionFields()
        out.defaultWriteObject()
    }

    /**
     * Returns null when no extension has the given code.
     */
    fun extensionField(code: String, name: String): Field<*>? {
        return extensionFields[code]?.first { field -> field.name == name }
    }

    /**
     * Accessing extensionFields here builds the fields lazily. Extensions with no saved entry keep
     * their default values.
     */
    fun loadExtensionFields() {
        for ((extensionKey, fields) in extensionFields) {
            val json = extensionFieldsJSON[extensionKey] ?: continue
            Field.loadFieldValues(fields, JSONObject(json))
        }
    }

    /**
     * Extensions with no fields are skipped, so any earlier entry for them in extensionFieldsJSON
     * stays as it was.
     */
    fun saveExtensionFields() {
        for ((extensionKey, fields) in extensionFields) {
            if (fields.isNotEmpty()) {
                extensionFieldsJSON[extensionKey] = Field.saveFieldValues(fields).toString()
            }
        }
    }
}
