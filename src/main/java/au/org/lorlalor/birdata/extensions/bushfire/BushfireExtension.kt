/*
 * Adds a bushfire assessment section to surveys and decides which of its fields are shown.
 * isVisible shows the section only in the birdata and biby programs, and shows its child fields
 * according to the assessed, siteBurnt and supplementalFoodProvided answers. handleEditingEvent
 * recomputes visibility when any of those fields, or program, changes. surveyFields keeps one
 * field list per editing view model, stored in that model's extensionData and reached through
 * data. On submit, prepareJSONForSubmit loads the extension JSON into a field list and writes only
 * the visible assessment values under a top-level bushfire key.
 */
package au.org.lorlalor.birdata.extensions.bushfire

import au.org.lorlalor.birdata.extensions.Extension
import au.org.lorlalor.birdata.model.Survey
import au.org.lorlalor.birdata.model.field.CompoundField
import au.org.lorlalor.birdata.model.field.Field
import au.org.lorlalor.birdata.view.survey.RecordSurveyViewModel
import org.json.JSONObject
import java.io.Serializable

class BushfireExtension : Extension("bushfire") {

    /**
     * Holds the cached field list for one editing context, and is stored in the view model's
     * extensionData under this extension's code.
     */
    class EditingContextData : Serializable {

        var surveyFields: List<Field<*>>? = null

    }

    override fun isVisible(field: Field<*>): Boolean {
        if (field.editingContext != null) {
            if (field.name == "bushfireAssessment") {
                // only shown for the birdata and biby programs
                return field.editingContext!!.program.isOneOf("birdata", "biby")
            }
        }
        val parentField = field.parentField
        if (parentField is CompoundField && parentField.name == "bushfireAssessment") {
            // we have to deal with the optional compound fields specially

            if (field.name != "assessed" && parentField.field("assessed", 0)?.jsonValue() != true) {
                return false
            }

            // siteBurnt chooses between the two groups: true shows the burn details, false shows
            // only the distance to a burnt area, and an unset value matches neither, so both stay
            // hidden.
            when (field.name) {
                "midStoreyStatus", "groundLayerStatus", "burnIntensity", "canopyStatus", "areaBurntPercent",
                "timeSinceBurntInMonths", "distanceToUnburntAreaInKilometres", "lowerStoreyStatus",
                -> return parentField.field("siteBurnt", 0)?.jsonValue() == true

                "distanceToBurntAreaInKilometres" -> return parentField.field("siteBurnt", 0)?.jsonValue() == false

                "poolProvided", "pondProvided", "saucerProvidedFrequency", "pedestalBathProvidedFrequency",
                "otherWaterProvided", "invertebratesProvidedFrequency", "minceProvidedFrequency",
                "otherMeatProvidedFrequency",
                "breadProvidedFrequency", "fruitProvidedFrequency", "seedProvidedFrequency",
                "nectarProvidedFrequency", "otherFoodProvided",
                "nestBoxSmallCount", "nestBoxMediumCount", "nestBoxLargeCount",
                "nestBoxExtraLargeCount", "nestBoxOther",
                -> return parentField.field("supplementalFoodProvided", 0)?.jsonValue() == true

                else -> return true
            }
        }
        return true
    }

    fun data(editingContext: RecordSurveyViewModel): EditingContextData {
        // A missing entry, or an entry of another type, is replaced by a new EditingContextData,
        // so later calls with the same view model get the same object.
        val result = editingContext.extensionData[code]
        return if (result is EditingContextData) result else {
            val newResult = EditingContextData()
            editingContext.extensionData[code] = newResult
            newResult
        }
    }

    /**
     * Without an editing context, the list comes from super on every call. With one, the first
     * list is cached and returned from then on, so values set in it last for that context.
     */
    override fun surveyFields(editingContext: RecordSurveyViewModel?): List<Field<*>> {
        if (editingContext == null) {
            return super.surveyFields(editingContext)
        }

        val data = data(editingContext)
        var result = data.surveyFields
        if (result == null) {
            result = super.surveyFields(editingContext)
            data.surveyFields = result
        }
        return result
    }

    override fun handleEditingEvent(event: RecordSurveyViewModel.EditingEvent) {
        if (event is RecordSurveyViewModel.FieldChangedEvent) {
            // Only these four field names lead to the visibility refresh; any other change returns
            // early.
            when (event.field.name) {
                "assessed" -> {}
                "siteBurnt" -> {}
                "supplementalFoodProvided" -> {}
                "program" -> {}

                else -> return
            }
            event.editingContext.updateFieldVisibility()
        }
    }

    override fun prepareJSONForSubmit(json: JSONObject, survey: Survey): JSONObject {
        // Compound fields are filtered by isVisible to remove fields that do not apply.
        val result = JSONObject(json.toString())
        val extensionData = result.optJSONObject("extensions")?.optJSONObject("bushfire")

        val bushfireAssessment = extensionData?.optJSONObject("bushfire_assessment")
        // A missing assessment object or assessed key counts as not assessed, and the copy is then
        // returned without a bushfire key.
        val assessed = bushfireAssessment?.optBoolean("assessed") ?: false
        if (assessed && extensionData != null) {
            // This list is not the one cached for any editing context, so loading values into it
            // leaves those lists alone.
            val fields = surveyFields(null)
            Field.loadFieldValues(fields, extensionData)
            // first throws if no field is named bushfireAssessment; if that field is not a
            // CompoundField, the cast gives null and nothing is written.
            val compoundField = fields.first { it.name == "bushfireAssessment" } as? CompoundField
            // Only the first entry of the compound value is used. Its visible children are saved,
            // and the assessed flag is then removed from the written object.
            compoundField?.value?.get()?.firstOrNull()?.let { emptyOrFullCompoundField ->
                result.put("bushfire", Field.saveFieldValues(emptyOrFullCompoundField.filter { isVisible(it) }))
                result.getJSONObject("bushfire").remove("assessed")
            }
        }

        return result
    }

}
