/*
 * Customises the generic survey program stored under the "reho" key. It offers sighting fields for
 * only one species and shows or hides fields based on other answers in the same editing context.
 * It also requires a duration, limits the survey types, and rewrites the band answer before
 * submission. The visibility rules only update when handleEditingEvent calls updateFieldVisibility
 * after a controlling field changes, so the two must be kept in step.
 */
package au.org.lorlalor.birdata.extensions.reho

import au.org.lorlalor.birdata.extensions.Program
import au.org.lorlalor.birdata.model.Lookup
import au.org.lorlalor.birdata.model.Species
import au.org.lorlalor.birdata.model.Survey
import au.org.lorlalor.birdata.model.field.Field
import au.org.lorlalor.birdata.model.field.MultiOptionField
import au.org.lorlalor.birdata.util.ValidationMessage
import au.org.lorlalor.birdata.view.survey.RecordSurveyViewModel

import org.json.JSONObject

class RegentHoneyeaterProgram : Program("reho") {
    override fun sightingFields(species: Species?): List<Field<*>> {
        // The match is exact and case-sensitive. A null species or name gives false, so the
        // sighting has no extension fields.
        return if (species?.commonName.equals("Regent Honeyeater", ignoreCase = false))
            super.sightingFields(species)
        else listOf()
    }

    override fun isVisible(field: Field<*>): Boolean {
        // otherTreeSpecies needs treeSpecies to be visible with an "other" option chosen. If
        // treeSpecies is missing or is not a MultiOptionField, the default visibility applies.
        return when (field.name) {
            "waterLevel" -> false
            "bandsDescription" -> field.sightingEditingContext?.field("bandsPresent")?.jsonValue() == "yes"
            "treeSpecies" -> field.editingContext?.field("treeShrubFlowering")?.jsonValue() in listOf("yes", "budding", "budding_and_flowering")
            "otherTreeSpecies" -> (field.editingContext?.field("treeSpecies") as? MultiOptionField)
                ?.run { isVisible(this) && value.get()?.any { it.code == "other" } ?: false } ?: super.isVisible(field)
            "mistletoeSpecies" -> field.editingContext?.field("mistletoeStatus")?.jsonValue() == "present_flowering"
            else -> super.isVisible(field)
        }
    }

    override fun validate(field: Field<*>): List<ValidationMessage> {
        val messages = super.validate(field)

        // The required message is added only when base validation found no problem, so this field
        // never gets two messages.
        return if (field.name == "durationInMinutes" && field.jsonValue() == null && messages.isEmpty())
             listOf(ValidationMessage("Duration is required"))
        else messages
    }

    override fun surveyTypeOptions(): List<Lookup.Item> {
        return Lookup.lookup("survey_type").items()
            .filter { it.code == "incidental_search" || it.code == "area_search_within_500_m" }
    }

    override fun handleEditingEvent(event: RecordSurveyViewModel.EditingEvent) {
        super.handleEditingEvent(event)

        if (event is RecordSurveyViewModel.FieldChangedEvent) {
            // These are the fields the tree and mistletoe visibility rules read.
            when (event.field.name) {
                "treeSpecies", "treeShrubFlowering", "mistletoeStatus" -> event.editingContext.updateFieldVisibility()
            }
        }
    }

    override fun prepareJSONForSubmit(json: JSONObject, survey: Survey): JSONObject {
        val sightingsJSON = json.getJSONArray("sightings")

        // Turn the yes/no answer for bands_present into a boolean, or null otherwise
        for (sightingIndex in 0 until sightingsJSON.length()) {
            val sightingJSON = sightingsJSON.getJSONObject(sightingIndex)
            // Sightings without a "reho" object are skipped. For the rest, "yes" becomes true,
            // "no" becomes false, and any other string becomes JSON null.
            val extensionJSON = sightingJSON.optJSONObject("reho") ?: continue
            val bandsPresent = extensionJSON.getString("bands_present")
            when {
                bandsPresent == "yes" -> extensionJSON.put("bands_present", true)
                bandsPresent == "no" -> extensionJSON.put("bands_present", false)
                else -> extensionJSON.put("bands_present", JSONObject.NULL)
            }
        }
        // The input object is changed in place and also returned.
        return json
    }

    override fun sharedSiteLayer(model: RecordSurveyViewModel): String? {
        return null
    }
}
