/*
 * Decides which mortality fields are shown while a sighting is being recorded, checks dead-bird
 * counts, and rewrites the survey JSON before it is submitted. During editing, isVisible and
 * validate read the sibling count fields inside the mortalityDetails compound field. surveyFields
 * caches the survey-level fields in the view model's extensionData under this extension's code,
 * using the holder that data creates. At submit time prepareJSONForSubmit works on a copy of the
 * JSON: it fills in missing counts, drops empty mortality blocks and turns dead-only sightings
 * into pseudo sightings. The companion helpers summarise counts for display and decide whether the
 * mortality prompt appears.
 */
package au.org.lorlalor.birdata.extensions.mortality

import android.text.Html
import android.text.Spanned

import au.org.lorlalor.birdata.extensions.Extension
import au.org.lorlalor.birdata.model.Species
import au.org.lorlalor.birdata.model.Survey
import au.org.lorlalor.birdata.model.field.CompoundField
import au.org.lorlalor.birdata.model.field.Field
import au.org.lorlalor.birdata.model.field.IntegerField
import au.org.lorlalor.birdata.util.toListOfJSONObjects
import au.org.lorlalor.birdata.util.ValidationMessage
import au.org.lorlalor.birdata.view.survey.RecordSurveyViewModel
import au.org.lorlalor.birdata.view.survey.SightingModel

import java.io.Serializable

import org.json.JSONObject

class MortalityExtension : Extension("mortality") {
    /**
     * The checks run in order: the notes field is always hidden, the details group depends on the
     * program, and children of the details group depend on the sibling counts.
     */
    override fun isVisible(field: Field<*>): Boolean {
        if (field.name == "mortalityNotes") {
            return false
        }

        val editingContext = field.editingContext
        if (editingContext != null) {
            if (field.name == "mortalityDetails") {
                // A null program code falls back to the default in supportsProgram, so the group
                // is shown.
                return supportsProgram(editingContext.program()?.code)
            }
        }

        val compoundField = field.parentField as? CompoundField
        if (compoundField != null) {
            if (compoundField.name == "mortalityDetails") {
                val speciesID = field.sightingEditingContext?.speciesID
                // For the unidentifiable species only dead birds can be recorded, so the sick and
                // injured counts are hidden.
                val isUnidentifiableDeadBird =
                    speciesID == unidentifiableDeadBirdSpecies.id
                return when (field.name) {
                    "causeOfDeath", "deadCondition" -> {
                        // The value is cast to Int, and a missing or non-Int value counts as 0.
                        // For example, deadBirdCount 0 hides both causeOfDeath and deadCondition,
                        // while 1 shows them.
                        val numDeadBirds = compoundField.field("deadBirdCount", 0)?.jsonValue()
                            as? Int
                            ?: 0
                        numDeadBirds > 0
                    }
                    "sickConditions" -> {
                        val numSickBirds = compoundField.field("sickBirdCount", 0)?.jsonValue()
                            as? Int
                            ?: 0
                        numSickBirds > 0
                    }
                    "causeOfInjury" -> {
                        val numInjuredBirds = compoundField.field("injuredBirdCount", 0)?.jsonValue()
                            as? Int
                            ?: 0
                        numInjuredBirds > 0
                    }
                    "sickBirdCount", "injuredBirdCount" -> !isUnidentifiableDeadBird
                    else -> true
                }
            }
        }
        // Fields outside the details group are always visible unless an earlier rule returned
        // first.
        return true
    }

    /**
     * Per-session holder kept in the view model's extensionData under this extension's code.
     */
    class EditingContextData : Serializable {
        var surveyFields: List<Field<*>>? = null
    }

    /**
     * Creates and registers the holder on the first call, so later calls with the same view model
     * return the same instance and share its cache.
     */
    fun data(editingContext: RecordSurveyViewModel): EditingContextData {
        var data = editingContext.extensionData[code] as? EditingContextData
        if (data == null) {
            data = EditingContextData()
            editingContext.extensionData[code] = data
        }
        return data
    }

    override fun surveyFields(editingContext: RecordSurveyViewModel?): List<Field<*>> {
        if (editingContext == null) {
            return super.surveyFields(editingContext)
        }

        val extensionData = data(editingContext)
        // The first call builds the list and later calls reuse the same Field instances, so
        // entered values are not lost. Without a view model the list is rebuilt on every call.
        if (extensionData.surveyFields == null) {
            extensionData.surveyFields = super.surveyFields(editingContext)
        }
        return extensionData.surveyFields!!
    }

    override fun validate(field: Field<*>): List<ValidationMessage> {
        // Applies only to the unidentifiable species. A null or zero count returns the error and
        // skips the superclass checks.
        if (field.name == "deadBirdCount") {
            val sCtxt = field.sightingEditingContext
            if (sCtxt != null) {
                if (sCtxt.speciesID == unidentifiableDeadBirdSpecies.id) {
                    val intField = field as? IntegerField
                    val numDeadBirds = intField?.value?.get() ?: 0
                    if (numDeadBirds == 0) {
                        return listOf(
                            ValidationMessage("At least one dead bird must be recorded")
                        )
                    }
                }
            }
        }
        return super.validate(field)
    }

    override fun prepareJSONForSubmit(json: JSONObject, survey: Survey): JSONObject {
        // The copy made through a string round trip keeps the caller's json unchanged.
        val alteredJson = JSONObject(json.toString())
        // getJSONArray throws JSONException when "sightings" is absent, so the key is required.
        val sightings = alteredJson.getJSONArray("sightings")
        sightings?.toListOfJSONObjects()?.forEach { sighting ->
            val speciesID = sighting.optInt("species_id")
            val count = sighting.optInt("count")
            val mortality = sighting.optJSONObject("mortality")
            var mortalityDetails = mortality?.optJSONObject("mortality_details")
            var onlyDeadBirdsRecorded = false
            if (mortalityDetails != null) {
                if (speciesID != unidentifiableDeadBirdSpecies.id) {
                    // Add the species_id to the mortality details
                    mortalityDetails.put("species_id", speciesID)
                }
                // Missing counts default to 0 and are written back, so every submitted details
                // object carries all three counts.
                val numDead = mortalityDetails.optInt("dead_bird_count", 0)
                val numSick = mortalityDetails.optInt("sick_bird_count", 0)
                val numInjured = mortalityDetails.optInt("injured_bird_count", 0)
                mortalityDetails.put("dead_bird_count", numDead)
                mortalityDetails.put("sick_bird_count", numSick)
                mortalityDetails.put("injured_bird_count", numInjured)
                // Example: dead 2, sick 0, injured 0 keeps cause_of_death and dead_condition but
                // removes sick_conditions and cause_of_injury.
                if (numDead + numSick + numInjured == 0) {
                    // No birds were recorded as dead, sick or injured. Force mortality details to not submit
                    sighting.remove("mortality")
                } else {
                    if (numDead == 0) {
                        mortalityDetails.remove("cause_of_death")
                        mortalityDetails.remove("dead_condition")
                    }
                    if (numSick == 0) {
                        mortalityDetails.remove("sick_conditions")
                    }
                    if (numInjured == 0) {
                        mortalityDetails.remove("cause_of_injury")
                    }
                    // The details object replaces the wrapper under "mortality", so the
                    // mortality_details nesting is flattened.
                    sighting.put("mortality", mortalityDetails)
                }
                // Only dead birds and no live count: treat the sighting as a pseudo sighting too
                onlyDeadBirdsRecorded = numDead > 0 && numInjured == 0 && numSick == 0 && count == 0
            }

            // Example: species 5 with count 0 and 3 dead becomes a pseudo sighting, but with count
            // 1 it stays a normal sighting. The unidentifiable species is always a pseudo
            // sighting, even without details.
            if (onlyDeadBirdsRecorded || speciesID == unidentifiableDeadBirdSpecies.id) {
                // This is not a normal sighting but instead records detail about the dead bird(s)
                sighting.put("is_pseudo", true) // E.g. Remove count, species, breeding activity, etc.
                val fieldsToRemoveIfPseudo = listOf(
                        "count",
                        "species_id",
                        "breeding_activity",
                        "subspecies_ids",
                        "taxonomy_id",
                )
                fieldsToRemoveIfPseudo.forEach { fieldName ->
                    sighting.remove(fieldName)
                }
            }
        }

        // optString returns an empty string for a missing key, which counts as blank. The
        // survey-level mortality object is copied to the top level only when the notes have text.
        val extensionsField = alteredJson.optJSONObject("extensions")
        val extensionObj = extensionsField?.optJSONObject("mortality")
        val notes = extensionObj?.optString("mortality_notes")
        if (!notes.isNullOrBlank()) {
            alteredJson.put("mortality", extensionObj)
        }

        return alteredJson
    }

    companion object {
        /**
         * Marker species used for every unidentifiable-dead-bird comparison, which matches on id
         * alone.
         */
        val unidentifiableDeadBirdSpecies = Species(
                -2,
                "Unidentifiable dead bird",
                "",
                emptyList(),
        )

        /**
         * A null code is treated as the default code, and only that one code is accepted.
         */
        fun supportsProgram(code: String?): Boolean {
            val finalCode = code ?: "birdata"
            return setOf<String>("birdata").contains(finalCode)
        }

        /**
         * Example: dead 2, sick 0, injured 1 gives "2 dead, 1 injured". It returns null when the
         * details field is missing or all counts are zero.
         */
        fun detailsString(sightingModel: SightingModel): String? {
            val mortalityDetailsField = sightingModel.extensionField("mortality", "mortalityDetails") as? CompoundField
                    ?: return null

            val details = mutableListOf<String>()
            listOf("dead", "sick", "injured").forEach {
                // The count comes from jsonValue, while the helpers below read IntegerField
                // values.
                val count = mortalityDetailsField.field("${it}BirdCount", 0)?.jsonValue() as? Int ?: 0
                if (count > 0) {
                    details.add("${count} ${it}")
                }
            }
            return if (details.isEmpty()) null else details.joinToString(", ")
        }

        /**
         * Sums the counts over every sighting. It returns false when the sightings list is null or
         * empty, or when every total is zero.
         */
        fun showMortalityPrompt(viewModel: RecordSurveyViewModel): Boolean {
            var totalDead = 0
            var totalSick = 0
            var totalInjured = 0
            viewModel.sightings.get()?.forEach { sightingModel ->
                val mortalityDetailsField = sightingModel.extensionField("mortality", "mortalityDetails") as? CompoundField
                if (mortalityDetailsField != null) {
                    val deadField = mortalityDetailsField.field("deadBirdCount", 0) as? IntegerField
                    totalDead += deadField?.value?.get() ?: 0

                    val sickField = mortalityDetailsField.field("sickBirdCount", 0) as? IntegerField
                    totalSick += sickField?.value?.get() ?: 0

                    val injuredField = mortalityDetailsField.field("injuredBirdCount", 0) as? IntegerField
                    totalInjured += injuredField?.value?.get() ?: 0
                }
            }
            return (totalDead + totalSick + totalInjured) > 0
        }

        /**
         * Returns true at the first positive count, in the order dead, sick, injured. Non-integer
         * fields count as 0.
         */
        fun mortalityDetailsEntered(sightingModel: SightingModel): Boolean {
            val mortalityDetailsField = sightingModel.extensionField("mortality", "mortalityDetails") as? CompoundField
                    ?: return false

            listOf("dead", "sick", "injured").forEach {
                val field = mortalityDetailsField.field("${it}BirdCount", 0) as? IntegerField
                if ((field?.value?.get() ?: 0) > 0) {
                    return true
                }
            }
            return false
        }

        /**
         * Builds the prompt text from an HTML string in legacy mode. The two-argument
         * Html.fromHtml needs Android API level 24 or later.
         */
        fun mortalityInfoString(): Spanned {
            val html = "<p>\n" +
                    "    <b>You have recorded dead/sick/injured birds in your survey. Please report any unusual\n" +
                    "    illness or death in wild birds and other wildlife immediately via the\n" +
                    "    <a href=\"tel:1800675888\">Emergency Animal Disease Hotline on 1800 675 888</a>.</b>\n" +
                    "</p>\n" +
                    "<p>\n" +
                    "    <b>Please note Wingspan Trust and the Birdata app are unable to respond to injured wildlife. Please report birds requiring medical attention directly to a wildlife rescue organisation in your region.</b>\n" +
                    "</p>\n" +
                    "<p>\n" +
                    "    Please share any additional information around the surrounding environmental conditions of the dead, sick or injured birds.\n" +
                    "</p>"
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        }
    }
}
