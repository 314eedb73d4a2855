/*
 * Customises survey recording for the site-based "bof" program by hiding some standard fields,
 * showing the "other" text fields only when "other" is picked, and loading site condition from the
 * server. handleEditingEvent links these parts. A change to vegetationTypes or livestock calls
 * updateFieldVisibility so isVisible is applied again. A change of shared site clears
 * siteCondition and then fills it asynchronously from the shared-site response.
 * prepareJSONForSubmit strips survey_type before upload.
 */
package au.org.lorlalor.birdata.extensions.bof

import au.org.lorlalor.birdata.BirdataAPI
import au.org.lorlalor.birdata.extensions.Program
import au.org.lorlalor.birdata.model.Lookup
import au.org.lorlalor.birdata.model.Survey
import au.org.lorlalor.birdata.model.field.CompoundField
import au.org.lorlalor.birdata.model.field.Field
import au.org.lorlalor.birdata.model.field.MultiOptionField
import au.org.lorlalor.birdata.util.LocalDate
import au.org.lorlalor.birdata.util.ValidationMessage
import au.org.lorlalor.birdata.view.survey.RecordSurveyViewModel

import org.json.JSONObject

class BOFProgram : Program("bof") {

    override fun sharedSiteLayer(model: RecordSurveyViewModel): String = "bof"

    override fun isVisible(field: Field<*>): Boolean {
        return when (field.name) {
            // "Other" detail fields are only shown when "other" is selected
            "otherVegetationType" -> {
                // Vegetation types live inside item 0 of the siteCondition compound. Any missing
                // or mistyped link in this chain yields false, which hides the field.
                val siteCondition = field.editingContext?.field("siteCondition") as? CompoundField
                val vegetationTypes = siteCondition?.field("vegetationTypes", 0) as? MultiOptionField
                vegetationTypes?.value?.get()?.any { it.code == "other" } ?: false
            }
            "otherLivestock" -> {
                val livestock = field.editingContext?.field("livestock") as? MultiOptionField
                livestock?.value?.get()?.any { it.code == "other" } ?: false
            }
            "isPrivate" -> false
            "siteName" -> false
            "surveyType" -> false
            "waterLevel" -> false
            else -> super.isVisible(field)
        }
    }

    override fun validate(field: Field<*>): List<ValidationMessage> {
        return super.validate(field)
    }

    override fun surveyTypeOptions(): List<Lookup.Item> {
        return listOf(Lookup.lookup("survey_type").itemByCode("2_ha_search"))
    }

    /**
     * Visibility of otherVegetationType and otherLivestock depends on other fields, so this
     * handler reruns visibility when those fields change. Other field changes are ignored.
     */
    override fun handleEditingEvent(event: RecordSurveyViewModel.EditingEvent) {
        when(event) {
            is RecordSurveyViewModel.FieldChangedEvent ->
                when(event.field.name) {
                "vegetationTypes", "livestock" -> event.editingContext.updateFieldVisibility()
                else -> { }
            }

            is RecordSurveyViewModel.SharedSiteChangedEvent -> {
                // if the site has changed, clear and populate site condition from values on server.
                val selectedSite = event.editingContext.selectedSite.get()
                // Sites are compared by id, so reselecting the same site does not reload. A
                // selected site is required for its id.
                if(selectedSite != null && event.newSite?.id != event.oldSite?.id) {
                    // The old site's values are cleared before the request starts. Only a success
                    // callback is registered, so if the request fails, siteCondition stays as the
                    // fresh empty item.
                    clearSiteCondition(event.editingContext)
                    // Today's date is sent under bof_details_at with the shared-site request.
                    val options = mapOf("bof_details_at" to LocalDate.today().toString())
                    BirdataAPI.INSTANCE.sharedSite(selectedSite.id, options).success { response ->
                        populateSiteConditionFromSharedSiteResponse(response!!, event.editingContext)
                    }
                }
            }
        }
    }

    /**
     * Writes the whole bof_site_details object into item 0 of siteCondition. If that object is
     * absent or the field is not compound, nothing changes and the cleared value remains.
     */
    private fun populateSiteConditionFromSharedSiteResponse(sharedSiteJSON: JSONObject, model: RecordSurveyViewModel) {
        val details = sharedSiteJSON.optJSONObject("bof_site_details")
        val field = model.field("siteCondition")
        if(details != null && field is CompoundField) {
            field.setItemJsonValue(0, details)
        }
    }

    /**
     * Replaces the list with one fresh item from createValue, so item 0 exists for
     * setItemJsonValue and for the isVisible lookups.
     */
    private fun clearSiteCondition(model: RecordSurveyViewModel) {
        (model.field("siteCondition") as? CompoundField)?.let { siteCondition ->
            siteCondition.value.set(listOf(siteCondition.createValue()))
        }
    }

    override fun prepareJSONForSubmit(json: JSONObject, survey: Survey): JSONObject {
        //need to get rid of surveyType in BOF surveys.
        json.remove("survey_type")
        return json
    }

    override fun locationEntryStyle(surveyViewModel: RecordSurveyViewModel): RecordSurveyViewModel.LocationEntryStyle = RecordSurveyViewModel.LocationEntryStyle.SITE_BASED

    override fun recordSiteID(): Boolean = true
}
