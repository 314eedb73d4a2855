/*
 * Configures a raptor recording program. It decides which survey and sighting fields are shown,
 * limits species choices to raptors, and reshapes the survey JSON before upload. Field visibility
 * depends mainly on the sighting's type ("nest" or "general") and on its species-known option, and
 * editing events refresh visibility or the location style. willSubmit saves some text field values
 * to the "misc" file store, and configure reads them back on the next survey, so the keys
 * previousFieldValues and latestFieldValues link those two paths.
 */
package au.org.lorlalor.birdata.extensions.rgh

import au.org.lorlalor.birdata.BirdataApplication
import au.org.lorlalor.birdata.extensions.ConfirmationDialog
import au.org.lorlalor.birdata.extensions.Program
import au.org.lorlalor.birdata.model.Lookup
import au.org.lorlalor.birdata.model.Species
import au.org.lorlalor.birdata.model.Survey
import au.org.lorlalor.birdata.model.field.BooleanField
import au.org.lorlalor.birdata.model.field.Field
import au.org.lorlalor.birdata.model.field.MultiOptionField
import au.org.lorlalor.birdata.model.field.OptionField
import au.org.lorlalor.birdata.model.field.SpeciesField
import au.org.lorlalor.birdata.model.field.TextField
import au.org.lorlalor.birdata.util.FileStore
import au.org.lorlalor.birdata.util.safeToListOfStrings
import au.org.lorlalor.birdata.view.survey.RecordSurveyViewModel
import au.org.lorlalor.birdata.view.survey.SightingModel

import org.json.JSONArray
import org.json.JSONObject

class RGHProgram : Program("rgh") {

    companion object {
        const val PSEUDO_NEST_SPECIES_ID = -1
    }

    /**
     * Submitted values of these fields build up into a de-duplicated history per field, which is
     * offered back as autocomplete suggestions.
     */
    private val autocompleteFields = listOf("siteName", "observerNames", "groupName")
    /**
     * These fields are prefilled from the most recent submission, and only the last value is kept.
     */
    private val prepopulatedFields = listOf("groupName")

    /**
     * Adds stored suggestions and prefilled values first, then calls super so the base
     * configuration still applies to every field.
     */
    override fun configure(field: Field<*>) {
        if (field is TextField) {
            if (field.name in autocompleteFields) {
                field.autoCompleteOptions = loadAutocompleteOptions(field.name)
            }
        }

        if (field is TextField) {
            if (field.name in prepopulatedFields) {
                // optString gives "" for a missing key, so the field is set to an empty string
                // even when nothing has been stored yet.
                field.value.set(loadLatestSubmittedValue(field.name))
            }
        }

        super.configure(field)
    }

    private fun sightingType(sighting: SightingModel?) : String? {
        // Null when there is no sighting context or the field is not a TextField, and null never
        // equals "nest" or "general".
        return (sighting?.field("sightingType") as? TextField)?.value?.get()
    }

    private fun speciesKnown(sighting: SightingModel?) : String? {
        return (sighting?.field("speciesKnown") as? OptionField)?.value?.get()?.code
    }

    /**
     * Nest fields cascade. A nest shows speciesKnown, and "yes" then reveals breedingStatus,
     * nestActivity and ageSex. If ageSex holds "juveniles_nestlings", both juvenileCount and
     * nestlingAge appear. Any other juveniles_ code reveals only juvenileCount.
     */
    override fun isVisible(field: Field<*>): Boolean {
        val sighting = field.sightingEditingContext
        // Entries that return false keep fields off screen, and names not listed here fall through
        // to the base program.
        return when (field.name) {
            "speciesKnown" -> sightingType(sighting) == "nest"
            "nestSpecies" -> sightingType(sighting) == "nest" && speciesKnown(sighting) in listOf("yes", "maybe")
            "breedingStatus" -> sightingType(sighting) == "nest" && speciesKnown(sighting) == "yes"
            "nestName" -> sightingType(sighting) == "nest"
            "treeSpecies" -> sightingType(sighting) == "nest"
            "identificationReasoning" -> sightingType(sighting) == "nest" && speciesKnown(sighting) == "maybe"
            "nestType" -> sightingType(sighting) == "nest"
            "siteBurntInLastYear" -> sightingType(sighting) == "nest"
            "preyRemainsPresent" -> sightingType(sighting) == "nest"
            "preyRemains" -> sightingType(sighting) == "nest" && ((sighting?.field("preyRemainsPresent") as? BooleanField)?.value?.get() ?: false)
            "nestActivity" -> sightingType(sighting) == "nest" && speciesKnown(sighting) == "yes"
            "ageSex" -> sightingType(sighting) == "nest" && speciesKnown(sighting) == "yes"
            "juvenileCount" -> sightingType(sighting) == "nest" && speciesKnown(sighting) == "yes" && ((sighting?.field("ageSex") as? MultiOptionField)?.value?.get()?.any { it.code.startsWith("juveniles_") } ?: false)
            "nestlingAge" -> sightingType(sighting) == "nest" && speciesKnown(sighting) == "yes" && ((sighting?.field("ageSex") as? MultiOptionField)?.value?.get()?.any { it.code == "juveniles_nestlings" } ?: false)
            "breedingActivity" -> false
            "nestFailureComments" -> sightingType(sighting) == "nest" && speciesKnown(sighting) == "yes" && ((sighting?.field("breedingStatus") as? OptionField)?.value?.get()?.code == "nest_failure")
            "waterLevel" -> false
            "program" -> false
            "surveyType" -> false
            "sightingType" -> false
            "age" -> sightingType(sighting) == "general"
            "sex" -> sightingType(sighting) == "general"
            "activity" -> sightingType(sighting) == "general"
            "otherActivity" -> sightingType(sighting) == "general" && sighting?.field("activity")?.jsonValue() == "other"
            "height" -> sightingType(sighting) == "general"
            "count" -> sightingType(sighting) == "general"
            "allSpeciesRecorded" -> false
            "durationInMinutes" -> false
            "rghSurveyType" -> false
            "isPrivate" -> false
            else -> super.isVisible(field)
        }
    }


    //region Species Config

    private val raptorSpecies by lazy {
        // Built once, on first use, from avian species whose supertaxa include the raptor guild
        // tag. The three species methods below return this same list.
        Species.avian().filter { "guild:Raptor" in it.supertaxa }
    }

    /**
     * Pickers, field choices and blank searches all share the cached raptor list, so they offer
     * the same species.
     */
    override fun availableSpecies(surveyViewModel: RecordSurveyViewModel): List<Species> {
        return raptorSpecies
    }

    override fun availableSpeciesForField(field: SpeciesField): List<Species> {
        return raptorSpecies
    }

    override fun speciesForBlankSearch(surveyViewModel: RecordSurveyViewModel): List<Species> {
        return raptorSpecies
    }

    override fun speciesResultsTitleForBlankSearch(surveyViewModel: RecordSurveyViewModel): String {
        return "Raptor Species"
    }

    override fun surveyTypeOptions(): List<Lookup.Item> {
        // Only one survey type is offered.
        return listOf(
            Lookup.SURVEY_TYPE.itemByCode("incidental_search")
        )
    }

    //endregion

    //region Submitting

    override fun prepareJSONForSubmit(json: JSONObject, survey: Survey): JSONObject {
        val rgh = json.getJSONObject("rgh")

        val sightings = json.getJSONArray("sightings")

        for (i in 0 until sightings.length()) {
            val sighting = sightings.getJSONObject(i)
            val rgh = sighting.getJSONObject("rgh")

            // entry_order records the sighting's position in the submitted array.
            sighting.put("entry_order", i)

            if (rgh.getString("sighting_type") == "nest") {
                // birds_present is true only for "yes". Both "maybe" and "no" count as no birds
                // present.
                val birdsPresent = rgh.getString("species_known") == "yes"
                rgh.put("birds_present", birdsPresent)

                if (rgh.getString("species_known") != "maybe") {
                    rgh.remove("identification_reasoning")
                }

                // For "yes" and "maybe", the nest species becomes the rgh species_id. The
                // nest_species key itself is dropped in every case.
                if (rgh.getString("species_known") != "no") {
                    rgh.put("species_id", rgh.get("nest_species"))
                }
                rgh.remove("nest_species")

                // optBoolean returns false when the key is missing, so prey_remains is kept only
                // when the flag is explicitly true.
                if (!rgh.optBoolean("prey_remains_present")) {
                    rgh.remove("prey_remains")
                }

                rgh.remove("prey_remains_present")

                // For "maybe" and "no" the sighting is marked pseudo and its sighting-level
                // species and count keys are stripped. For "maybe", the species_id copied into rgh
                // above is still kept there.
                if (!birdsPresent) {
                    sighting.put("is_pseudo", true)
                    listOf(
                        "count",
                        "taxonomy_id",
                        "subspecies_ids",
                        "breeding_activity",
                        "id",
                        "species_id"
                    ).forEach { sighting.remove(it) }

                    listOf(
                        "juvenile_count",
                        "breeding_status",
                        "nest_failure_comments",
                        "nestling_age",
                        "age_sex",
                        "nest_activity"
                    ).forEach { rgh.remove(it) }
                }
                else {
                    // local_id is the sighting's index as a string, for example "0" for the first
                    // sighting.
                    rgh.put("local_id", i.toString())

                    // getJSONArray throws if age_sex is missing, so a bird-present nest must carry
                    // that array.
                    val ageSex = rgh.getJSONArray("age_sex").safeToListOfStrings()
                    // Each non-juvenile code counts as one bird, and juveniles are counted through
                    // juvenile_count (0 when absent). Two non-juvenile codes plus one juveniles_
                    // code with juvenile_count 3 gives 2 + 3 = 5.
                    val count = ageSex.filter { !it.startsWith("juveniles_") }.size + rgh.optInt("juvenile_count")
                    sighting.put("count", count)
                    // species_id is copied to the sighting level, and the rgh copy remains.
                    sighting.put("species_id", rgh.getInt("species_id"))
                }

                // Fields that belong to general sightings are removed from nest sightings.
                listOf("age", "sex", "activity", "other_activity", "height").forEach { rgh.remove(it) }
            }
            else {
                val keysToKeep = listOf("sighting_type", "age", "sex", "activity", "other_activity", "height", "location_accuracy_in_metres")
                // The keys are copied into a list first, so removing keys does not happen while
                // iterating the object's live key set.
                val keys = rgh.keys().asSequence().toList()
                for (key in keys) {
                    if (key !in keysToKeep) {
                        rgh.remove(key)
                    }
                }
            }

            // Runs for every sighting, after both branches have finished using species_known.
            rgh.remove("species_known")
        }

        // Every survey from this program is flagged private, matching the dialog shown for a new
        // survey.
        json.put("is_private", true)

        return json
    }

    override fun willSubmit(surveyViewModel: RecordSurveyViewModel) {
        val fileStore = FileStore.withName(BirdataApplication.instance, "misc")

        // A missing store entry starts from an empty object.
        val previousFieldValues = JSONObject(fileStore.get("previousFieldValues") ?: "{}")

        for (fieldName in autocompleteFields) {
            val value = surveyViewModel.field(fieldName)?.jsonValue() as? String

            // Blank values are skipped, and a value already in the history is not appended again,
            // so the first-seen order is kept.
            if (!value.isNullOrBlank()) {
                val values = previousFieldValues.optJSONArray(fieldName) ?: JSONArray()
                if (!values.safeToListOfStrings().contains(value)) {
                    values.put(value)
                }
                // The put is needed because the array may have just been created and not yet
                // attached to the object.
                previousFieldValues.put(fieldName, values)
            }
        }
        fileStore.put("previousFieldValues", previousFieldValues.toString())

        val latestFieldValues = JSONObject(fileStore.get("latestFieldValues") ?: "{}")

        for (fieldName in prepopulatedFields) {
            // A missing or non-string value is stored as "", which clears the prefill for the next
            // survey.
            val value = surveyViewModel.field(fieldName)?.jsonValue() as? String ?: ""
            latestFieldValues.put(fieldName, value)
        }
        fileStore.put("latestFieldValues", latestFieldValues.toString())
    }

    private fun loadAutocompleteOptions(fieldName: String): List<String> {
        val fileStore = FileStore.withName(BirdataApplication.instance, "misc")
        val previousFieldValues = JSONObject(fileStore.get("previousFieldValues") ?: "{}")
        // Returns an empty list when the field has no stored history.
        return (previousFieldValues.optJSONArray(fieldName) ?: JSONArray()).safeToListOfStrings()
    }

    private fun loadLatestSubmittedValue(fieldName: String): String {
        val fileStore = FileStore.withName(BirdataApplication.instance, "misc")
        val latestFieldValues = JSONObject(fileStore.get("latestFieldValues") ?: "{}")
        // Returns "" when no value has been stored for the field.
        return latestFieldValues.optString(fieldName)
    }

    //endregion

    //region Config

    override fun isSightingLocationRequired(sighting: SightingModel): Boolean {
        // A location is required unless the survey type is point_count. With no survey view model
        // the code is null, so a location is required.
        return sighting.surveyViewModel?.let { surveyTypeCode(it) } != "point_count"
    }

    override fun handleEditingEvent(event: RecordSurveyViewModel.EditingEvent) {
        if (event is RecordSurveyViewModel.FieldChangedEvent) {
            if (event.field.name == "rghSurveyType") {
                // Changing the survey type signals a location style change, so locationEntryStyle
                // is read again.
                event.editingContext.locationEntryStyleChanged.send(null)
            }

            if (event.field.name == "activity") {
                // otherActivity depends on the activity value, so visibility is recomputed after
                // each change.
                event.editingContext.updateFieldVisibility()
            }
        }

        // Switching programs resets the hidden allSpeciesRecorded flag to false.
        if (event is RecordSurveyViewModel.ProgramChangedEvent) {
            (event.editingContext.field("allSpeciesRecorded") as? BooleanField)?.value?.set(false)
        }
    }

    private fun surveyTypeCode(surveyViewModel: RecordSurveyViewModel): String? {
        // Null when the field is missing or is not an OptionField.
        return (surveyViewModel.field("rghSurveyType") as? OptionField)?.code()
    }

    override fun locationEntryStyle(surveyViewModel: RecordSurveyViewModel): RecordSurveyViewModel.LocationEntryStyle {
        // point_count uses the default style. Every other code, including null, uses a tracked
        // route.
        return if (surveyTypeCode(surveyViewModel) == "point_count") {
            RecordSurveyViewModel.LocationEntryStyle.DEFAULT
        }
        else {
            RecordSurveyViewModel.LocationEntryStyle.TRACKED_ROUTE
        }
    }

    /**
     * Duration comes only from the timer.
     */
    override fun durationFromTimerOnly(): Boolean {
        return true
    }

    override fun enableSightingCounterButtons(): Boolean {
        return false
    }

    override fun isMultipleSightingsPerSpeciesEnabled(): Boolean {
        return true
    }

    override fun isSightingLocationsEnabled(): Boolean {
        return true
    }

    override fun sharedSiteLayer(model: RecordSurveyViewModel): String? {
        return null
    }

    override fun newSurveyConfirmationDialog(): ConfirmationDialog? {
        return ConfirmationDialog("Red Goshawk", "Data submitted under this program will not be made publicly available, but will be used by LorlaLor for research/conservation.", "I Understand", "Cancel")
    }

    //endregion
}
