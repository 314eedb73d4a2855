package au.org.lorlalor.birdata.extensions.swp

import androidx.appcompat.app.AlertDialog
import au.org.lorlalor.birdata.BirdataApplication
import au.org.lorlalor.birdata.extensions.Program
import au.org.lorlalor.birdata.model.Lookup
import au.org.lorlalor.birdata.model.Survey
import au.org.lorlalor.birdata.model.field.BooleanField
import au.org.lorlalor.birdata.model.field.CompoundField
import au.org.lorlalor.birdata.model.field.Field
import au.org.lorlalor.birdata.model.field.OptionField
import au.org.lorlalor.birdata.model.field.TextField
import au.org.lorlalor.birdata.spatial.SharedSiteDatabase
import au.org.lorlalor.birdata.util.ValidationMessage
import au.org.lorlalor.birdata.view.survey.RecordSurveyViewModel
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SwiftParrotSearchProgram : Program("swp") {

    /**
     * Maps a site id to "bruny_island" or "mainland", filled lazily by subprogram() and cleared on
     * every site change so each new site's metadata is read again.
     */
    val subprogramCache = mutableMapOf<Int, String>()
    /**
     * Union of flowering species across every shared site, built on first use by plantNames() and
     * kept for the life of this program object.
     */
    private var cachedPlantNames: List<String>? = null

    /**
     * Compound list of plant rows; the site-change handler places the selected site's preloaded
     * plants first, followed by any extra plants the user entered.
     */
    class PlantsField(json: JSONObject) : CompoundField(json) {
        /**
         * Names preloaded from the selected site, set by handleEditingEvent; canRemoveItem uses it
         * to keep those rows in the list.
         */
        var uneditablePlantNames = setOf<String>()

        /**
         * Each new row gets the plant names from all sites as the options of its plantName field;
         * if the program cannot be found, the options are set to null.
         */
        override fun createValue(): List<Field<*>> {
            val createdValue = super.createValue()
            val plantNameField = createdValue.find { field -> field.name == "plantName" } as? TextField
            if (plantNameField != null) {
                val program = Program.get("swp") as? SwiftParrotSearchProgram
                plantNameField.options = program?.plantNames()
            }
            return createdValue
        }

        /**
         * A row can be removed when it has no name, its name is not preloaded, or its index is
         * past the preloaded count. Preloaded rows come first, so with preloaded {A, B}, a user
         * row at index 2 also named A is still removable.
         */
        override fun canRemoveItem(index: Int): Boolean {
            val plantNameField = field("plantName", index = index) as? TextField
            val plantNameValue = plantNameField?.value?.get()
            // Prevent users from removing plants preloaded into the survey
            return plantNameValue == null || !uneditablePlantNames.contains(plantNameValue) || index >= uneditablePlantNames.size
        }
    }

    class PlantsParentField(json: JSONObject) : CompoundField(json) {
        /**
         * Nested fields go through the program's surveyField, so a child named "plants" becomes a
         * PlantsField rather than a plain field.
         */
        override fun createField(json: JSONObject): Field<*>? {
            return (Program.get("swp") as? SwiftParrotSearchProgram)?.surveyField(json)
        }

        override fun hintForItem(index: Int): String {
            return "Optional"
        }
    }

    override fun sharedSiteLayer(model: RecordSurveyViewModel): String {
        return "swp"
    }

    override fun handleEditingEvent(event: RecordSurveyViewModel.EditingEvent) {
        when (event) {
            is RecordSurveyViewModel.SharedSiteChangedEvent -> {

                // A missing site, or one with no metadata row, gives an empty expected list, so
                // all remaining rows become user extras.
                val siteId = event.editingContext.selectedSite.get()?.id
                val expectedPlants = siteId?.let { plantNames(it) } ?: listOf()

                val plantsParentField = event.editingContext.field("plantsParent") as? CompoundField
                // If the plants structure is missing, the handler returns here, and the subprogram
                // rules below are skipped as well.
                val plantsField = plantsParentField?.field("plants", 0) as? PlantsField ?: return
                plantsField.uneditablePlantNames = expectedPlants.toSet()

                val currentValueItems = plantsField.value.get() ?: listOf()

                // Filter out anything without a flowering intensity
                val userSetValues = currentValueItems.filter {
                    it.find { field -> field.name == "floweringIntensity" }?.value?.get() != null
                }

                val userSetValuesByName = mutableMapOf<String, List<Field<*>>>()
                // Rows are keyed by plant name, and a row with no name is keyed under "". When two
                // rows share a name, the later one replaces the earlier in the map.
                userSetValues.forEach { value ->
                    val plantName = value.find {
                        it.name == "plantName"
                    }?.value?.get() as? String ?: ""
                    userSetValuesByName[plantName] = value
                }

                val newPlantsFieldValueItems = mutableListOf<List<Field<*>>>()

                // Add back any user edits for these
                for (plantName in expectedPlants) {
                    // A row the user already filled for this plant is reused so its entries
                    // survive the change; otherwise a fresh row is created with the plant-name
                    // options attached.
                    val plantInfo = userSetValuesByName[plantName] ?: plantsField.createValue()
                    val plantNameField = plantInfo.find { it.name == "plantName" }
                    plantNameField?.jsonValue(plantName)

                    // A preloaded name is locked, and its intensity is optional because the user
                    // may leave that plant unrecorded.
                    plantNameField?.editable = false
                    val floweringIntensityField = plantInfo.find {
                        it.name == "floweringIntensity"
                    }
                    floweringIntensityField?.required = false
                    floweringIntensityField?.placeholder = "Select…"
                    newPlantsFieldValueItems.add(plantInfo)
                }

                // Keep any extra plants entered by the user, editable and with a required flowering intensity
                for (item in userSetValues) {
                    val plantName = (item.find {
                        it.name == "plantName"
                    } as? TextField)?.value?.get()
                    if (!expectedPlants.contains(plantName)) {
                        newPlantsFieldValueItems.add(item)
                        (item.find {
                            it.name == "plantName"
                        } as? TextField)?.editable = true

                        val field = item.find { it.name == "floweringIntensity" }
                        field?.required = true
                        field?.placeholder = "(Required)"
                    }
                }

                // The rebuilt list replaces the field value in one step, e.g. site plants [A, B]
                // plus a user row C with an intensity gives [A, B, C].
                plantsField.value.set(newPlantsFieldValueItems)

                // The cache is cleared before the lookup so this site's region is read fresh from
                // the database.
                this.subprogramCache.clear()
                if (siteId != null) {
                    val subprogram = subprogram(siteId)
                    // Only Bruny Island sites make these two fields required; any other site makes
                    // them optional again.
                    val isRequired = subprogram == "bruny_island"

                    listOf("lerpStatus", "freshwaterPresent").forEach { name ->
                        // apply localised requirements
                        val field = event.editingContext.field(name)
                        field?.required = isRequired
                        field?.placeholder = if (isRequired) "(Required)" else "Optional"
                    }

                    // apply localised defaults
                    if (isRequired) {
                        // Bruny Island sites default isPrivate to true, and isVisible hides that
                        // field for them.
                        val field = event.editingContext.field("isPrivate") as? BooleanField
                        field?.value?.set(true)
                    }
                }
            }
            is RecordSurveyViewModel.FieldChangedEvent -> {

                val field = event.field
                // Without an Android context no dialog can be shown, so the event is ignored.
                val context = event.editingContext.ctx ?: return
                if (field is OptionField) {
                    if (field.name == "breedingObservationType") {
                        if (field.code() == "observed_within_search_area") {
                            // Each breeding choice shows its own notice; any other code shows
                            // nothing.
                            AlertDialog.Builder(context)
                                .setTitle("Breeding observations")
                                .setMessage("Please record these observations (observed behaviours, specific location etc.) in your Swift Parrot sighting notes for this survey.")
                                .setNeutralButton("OK", null)
                                .show()
                        } else if (field.code() == "observed_beyond_search_area") {
                            AlertDialog.Builder(context)
                                .setTitle("Breeding observations")
                                .setMessage("Following your survey, please record these observations (observed behaviours, specific location etc.) and submit separately via ‘General Birdata Survey’.")
                                .setNeutralButton("OK", null)
                                .show()
                        }
                    }
                }

            }
        }
    }

    override fun locationEntryStyle(surveyViewModel: RecordSurveyViewModel) = RecordSurveyViewModel.LocationEntryStyle.SITE_BASED

    override fun surveyField(json: JSONObject): Field<*>? {
        // Only the two plant containers get custom classes. Every field created here, including
        // those from the superclass, is given this program as its owner.
        val field = when (json.optString("name")) {
            "plantsParent" -> PlantsParentField(json)
            "plants" -> PlantsField(json)
            else -> super.surveyField(json)
        }
        field?.owner = this
        return field
    }

    override fun prepareJSONForSubmit(json: JSONObject, survey: Survey): JSONObject {
        // The payload is copied by serialising and parsing it again, so removing and adding keys
        // here leaves the caller's object unchanged. getJSONObject and getJSONArray throw
        // JSONException if "swp", "plants_parent" or "plants" is absent.
        val modifiedJson = JSONObject(json.toString())

        // Remove extra flowering data that wasn't populated by the user
        val swp = modifiedJson.getJSONObject("swp")
        val plantsParent = swp.getJSONObject("plants_parent")
        val plants = plantsParent.getJSONArray("plants")
        val newPlants = JSONArray()
        // A plant is kept only when both its name and its flowering intensity are non-empty. For
        // example {plant_name: "A", flowering_intensity: ""} is dropped.
        for (i in 0 until plants.length()) {
            val plantJSON = plants.getJSONObject(i)

            val plantName = plantJSON.optString("plant_name")
            if (plantName.length > 0) {
                val floweringIntensity = plantJSON.optString("flowering_intensity")
                if (floweringIntensity.length > 0) {
                    newPlants.put(plantJSON)
                }
            }
        }
        // The nested plants_parent wrapper is replaced by a flat "plants" array directly under
        // "swp".
        swp.remove("plants_parent")
        swp.put("plants", newPlants)

        return modifiedJson
    }

    private fun plantNames(): List<String> {
        // The cache is filled only when the database opens; if it returns null, nothing is cached
        // and the next call tries again.
        if (cachedPlantNames == null) {
            val db = SharedSiteDatabase(BirdataApplication.instance, "swp").openDatabase()
            // A set removes names shared by several sites while keeping first-seen order.
            val uniquePlants = mutableSetOf<String>()
            db?.use {
                db.rawQuery("SELECT metadata_json FROM shared_site", arrayOf()).use { cursor ->
                    while (cursor.moveToNext()) {
                        uniquePlants.addAll(plantNames(cursor.getString(0)))
                    }
                }
                cachedPlantNames = uniquePlants.toList()
            }
        }
        return cachedPlantNames ?: listOf()
    }

    private fun plantNames(metadataJSON: String): List<String> {
        return try {
            // A missing key gives "", which splits to [""] and is filtered out. A value like "A,
            // ,B" yields [A, B], and metadata that is not valid JSON yields an empty list.
            JSONObject(metadataJSON).optString("flowering_species").split(",")
                .map { it.trim() }
                .filter { it.isNotBlank() }
        } catch (e: JSONException) {
            listOf()
        }
    }

    private fun plantNames(siteId: Int): List<String> {
        val metadataJSON = siteMetadataJSON(siteId)
        if (metadataJSON != null) {
            return plantNames(metadataJSON)
        }
        return listOf()
    }

    private fun siteMetadataJSON(siteId: Int): String? {
        // The return inside the inline use blocks exits the method after both the cursor and the
        // database are closed. The result is null when no row matches or the database cannot be
        // opened.
        return SharedSiteDatabase(BirdataApplication.instance, "swp").openDatabase()?.use { db ->
            db.rawQuery("SELECT metadata_json FROM shared_site WHERE id = ?", arrayOf(siteId.toString())).use { cursor ->
                if (cursor.moveToNext()) {
                    return cursor.getString(0)
                }
            }
            null
        }
    }
    /**
     * With no view model or no selected site, the site counts as not Bruny Island.
     */
    private fun isBrunyIslandSite(rsvm: RecordSurveyViewModel?): Boolean {
        val siteId = rsvm?.selectedSite?.get()?.id
        return if (siteId != null) {
            subprogram(siteId) == "bruny_island"
        } else false
    }

    /**
     * The isPrivate and goldenWattleStatus fields show only on non-Bruny sites, while
     * breedingObservationType and nativeCherryStatus show only on Bruny sites. The surveyType,
     * siteName and waterLevel fields are always hidden.
     */
    override fun isVisible(field: Field<*>): Boolean {
        return when (field.name) {
            "isPrivate" -> !isBrunyIslandSite(field.editingContext)
            "breedingObservationType" -> isBrunyIslandSite(field.editingContext)
            "surveyType" -> false   // Single survey type
            "siteName" -> false
            "goldenWattleStatus" -> !isBrunyIslandSite(field.editingContext)
            "nativeCherryStatus" -> isBrunyIslandSite(field.editingContext)
            "waterLevel" -> false
            else -> true
        }
    }

    private fun subprogram(siteId: Int): String {
        val cached = subprogramCache[siteId]
        if (cached == null) {
            val metadataJSON = siteMetadataJSON(siteId)
            // Missing or invalid metadata becomes an empty object, so that site is classed as
            // mainland.
            val json = try {
                JSONObject(metadataJSON ?: "{}")
            } catch (e: JSONException) {
                JSONObject()
            }
            subprogramCache[siteId] = if (json.optString("region") == "Tasmania - South") "bruny_island" else "mainland"
        }
        // The non-null assertion holds because the branch above always stores a value for this
        // siteId.
        return subprogramCache[siteId]!!
    }

    override fun surveyTypeOptions(): List<Lookup.Item> {
        // Only one survey type is offered, matching surveyType being hidden in isVisible.
        return listOf(Lookup.SURVEY_TYPE.itemByCode("5_min_point_search"))
    }

    override fun siteBasedEntryHelpMessage(): String {
        return "${name} surveys must be undertaken at designated locations (circular 50 m radius areas). Use the search bar to look up a site code (e.g. ABC.002)"
    }

    override fun showSiteProjectSelector(): Boolean {
        return true
    }

    override fun validate(field: Field<*>): MutableList<ValidationMessage> {
        val validationMessages = super.validate(field).toMutableList()

        // A plantName is compared only with the rows before it, so the first occurrence stays
        // valid and later ones are flagged. For A, B, A, only the third row gets "A must only
        // appear once", and it gets one message per earlier match.
        if (field.name == "plantName") {
            val fieldValue = field.value.get() as? String
            val parentField = field.parentField as? CompoundField
            if (parentField != null && fieldValue != null) {
                val itemCount = parentField.itemCount()
                for (i in 0 until itemCount) {
                    val plantNameField = parentField.field("plantName", i) as? TextField
                    // Rows are matched by field identity, and the scan stops at the field being
                    // validated.
                    if (plantNameField == field) {
                        break
                    } else if (plantNameField?.value?.get() == fieldValue) {
                        validationMessages.add(ValidationMessage(message = "${fieldValue} must only appear once"))
                    }
                }
            }
        }

        return validationMessages
    }

}
