/*
 * Configures the colony survey program. It hides or shows sighting fields based on the chosen
 * colony stage and on flags inside three compound groups, builds custom compound fields for those
 * groups, and reshapes each sighting's JSON before upload. The same group names link the steps:
 * sightingField creates FailureField, ThreatsField and SiteManagementField, isVisible gates their
 * subfields, and prepareJSONForSubmit drops or trims the matching JSON objects using the same
 * flags. Visibility is worked out from current field values on each call, so the class keeps no
 * state.
 */
package au.org.lorlalor.birdata.extensions.cnb

import au.org.lorlalor.birdata.extensions.Program
import au.org.lorlalor.birdata.model.Lookup
import au.org.lorlalor.birdata.model.Species
import au.org.lorlalor.birdata.model.Survey
import au.org.lorlalor.birdata.model.field.BooleanField
import au.org.lorlalor.birdata.model.field.CompoundField
import au.org.lorlalor.birdata.model.field.Field
import au.org.lorlalor.birdata.model.field.OptionField
import au.org.lorlalor.birdata.view.survey.RecordSurveyViewModel
import au.org.lorlalor.birdata.view.survey.SightingModel
import org.json.JSONObject

@Suppress("unused")
class CNBProgram : Program("cnb") {

    override fun sharedSiteLayer(model: RecordSurveyViewModel): String = "cnb"

    override fun isSightingLocationsEnabled(): Boolean = true

    override fun isSightingLocationRequired(sighting: SightingModel): Boolean = true

    override fun isMultipleSightingsPerSpeciesEnabled(): Boolean = true

    override fun showSiteProjectSelector() = true

    /**
     * Rules are checked in order and the first that decides wins: fixed hidden names first, then
     * colony-stage fields, then compound subfields, and only after those the base rule.
     */
    override fun isVisible(field: Field<*>): Boolean {
        when(field.name){
            "surveyType" -> return false
            "allSpeciesRecorded" -> return false
            "count" -> return false
            "breedingActivity" -> return false
        }

        field.sightingEditingContext?.let {
            // With no colony stage chosen the code falls back to an empty string, which matches no
            // stage, so all five stage-dependent fields stay hidden until a stage is picked.
            val colonyStageOption = (it.field("colonyStage") as? OptionField)?.value?.get()
            val colonyStage = colonyStageOption?.code ?: ""

            // A null result means the field does not depend on the stage, so evaluation goes on to
            // the group checks below instead of returning.
            val show = when (field.name) {
                "occupiedNestCount" -> colonyStage.isOneOf("colony_with_nests", "colony_with_nests_chicks_juveniles", "suspect_nesting")
                "scrapesPresent" -> colonyStage.isOneOf("colony_establishing")
                "chickAges" -> colonyStage.isOneOf("colony_with_chicks_juveniles", "colony_with_nests_chicks_juveniles")
                "incompleteCount" -> colonyStage.isOneOf("colony_with_chicks_juveniles", "colony_with_nests_chicks_juveniles")
                "chickCount" -> colonyStage.isOneOf("colony_with_chicks_juveniles", "colony_with_nests_chicks_juveniles")
                else -> null
            }

            if (show != null) return show
        }

        if (field.parentField?.name == "colonyFailure") {
            if (field.name == "failureLevel") return true // Always show the failure level field

            val failureLevel = (field.parentField as? CompoundField)?.field("failureLevel", 0) as? OptionField // Reference to sub field failure level
            // The flag is read from item 0 of the group. Any code other than no_failure shows the
            // remaining subfields, and that includes no selection at all.
            return (failureLevel?.value?.get()?.code) != "no_failure"
        }

        if (field.parentField?.name == "threats") {
            if (field.name == "threatsAssessed") return true

            val assessed = (field.parentField as? CompoundField)?.field("threatsAssessed", 0) as? BooleanField // Reference to sub field assessed flag
            // The elvis operator binds before ==, so a missing or unset flag counts as false and
            // hides every subfield except the flag itself.
            return assessed?.value?.get() ?: false == true
        }

        if (field.parentField?.name == "siteManagement") {
            if (field.name == "siteManagementAssessed") return true

            val assessed = (field.parentField as? CompoundField)?.field("siteManagementAssessed", 0) as? BooleanField // Reference to sub field assessed flag
            return assessed?.value?.get() ?: false == true
        }

        return super.isVisible(field)
    }

    override fun surveyTypeOptions(): List<Lookup.Item> {
        return listOf(Lookup.item("colony_survey", "Colony Survey", null))
    }

    /**
     * Only these three group names get the custom subclasses; every other sighting field comes
     * from the base implementation.
     */
    override fun sightingField(json: JSONObject, species: Species?): Field<*>? {
        return when(json.getString("name")){
            "colonyFailure" -> FailureField(json)
            "threats" -> ThreatsField(json)
            "siteManagement" -> SiteManagementField(json)
            else -> super.sightingField(json, species)
        }
    }

    /**
     * Edits the passed JSON in place and returns the same object; getJSONObject and getString
     * throw if a sighting lacks the cnb object or any of the three group objects.
     */
    override fun prepareJSONForSubmit(json: JSONObject, survey: Survey): JSONObject {
        val sightings = json.getJSONArray("sightings")

        for (i in 0 until sightings.length()) {
            val sighting = sightings.getJSONObject(i)
            val programData = sighting.getJSONObject("cnb")
            val failureData = programData.getJSONObject("colony_failure")
            val failureLevel = failureData.getString("failure_level")
            // For example, a failure_level of partial_failure becomes partial_failure true, any
            // other level besides no_failure becomes false, and no_failure removes the whole
            // group.
            if (failureLevel == "no_failure") {
                programData.remove("colony_failure")
            } else {
                failureData.remove("failure_level")
                failureData.put("partial_failure", failureLevel == "partial_failure")
            }

            val threatsData = programData.getJSONObject("threats")
            // The assessed flag only drives the form, so it is stripped; a group that was not
            // assessed is dropped entirely.
            if (threatsData.getBoolean("threats_assessed")) {
                threatsData.remove("threats_assessed")
            } else {
                programData.remove("threats")
            }

            val siteManagementData = programData.getJSONObject("site_management")
            if (siteManagementData.getBoolean("site_management_assessed")) {
                siteManagementData.remove("site_management_assessed")
            } else {
                programData.remove("site_management")
            }

            // The hidden count field is derived here, and missing counts add zero: adult_count 5,
            // juvenile_count 2 and no chick_count give a count of 7.
            sighting.put("count", programData.optInt("adult_count", 0) + programData.optInt("juvenile_count", 0) + programData.optInt("chick_count", 0))
        }

        return json
    }

    override fun enableSightingCounterButtons() = false

    class FailureField(json: JSONObject): CompoundField(json) {
        override fun formattedValueForItem(index: Int): String? {
            // Summarises an item by its failure level, or by an empty string when that subfield is
            // absent.
            return field("failureLevel", index)?.formattedValue() ?: return ""
        }
    }

    class ThreatsField(json: JSONObject): CompoundField(json) {
        override fun formattedValueForItem(index: Int): String? {
            val assessed = field("threatsAssessed", index) as? BooleanField

            // An unset or missing flag reads as Not assessed.
            return if (assessed?.value?.get() ?: false) "Assessed" else "Not assessed"
        }
    }

    class SiteManagementField(json: JSONObject): CompoundField(json) {
        override fun formattedValueForItem(index: Int): String? {
            val assessed = field("siteManagementAssessed", index) as? BooleanField

            return if (assessed?.value?.get() ?: false) "Assessed" else "Not assessed"
        }
    }
}

/**
 * A plain equality test against each candidate; the Comparable bound plays no part in ordering.
 */
private fun <T> Comparable<T>.isOneOf(vararg items: T): Boolean {
    return items.any { it == this }
}
