/*
 * Configures a route-based black cockatoo search. The species list comes from fixed ID lists,
 * chosen by whether the observer says they can tell two species apart. The route's start and
 * finish descriptions feed both the on-screen location name and the uploaded survey point.
 * surveyFields wires listeners that rebuild the location name whenever either description changes,
 * and prepareJSONForSubmit works on a copy of the submission, copying the survey point into the
 * route start and naming it. handleEditingEvent watches field changes to prompt about the
 * odometer.
 */
package au.org.lorlalor.birdata.extensions.cockywatch

import android.os.Handler
import au.org.lorlalor.birdata.extensions.Program
import au.org.lorlalor.birdata.model.Lookup
import au.org.lorlalor.birdata.model.Species
import au.org.lorlalor.birdata.model.Survey
import au.org.lorlalor.birdata.model.field.BooleanField
import au.org.lorlalor.birdata.model.field.Field
import au.org.lorlalor.birdata.model.field.OptionField
import au.org.lorlalor.birdata.model.field.TextField
import au.org.lorlalor.birdata.util.L
import au.org.lorlalor.birdata.view.survey.RecordSurveyViewModel
import au.org.lorlalor.birdata.view.survey.SightingModel
import org.json.JSONObject

@Suppress("unused")
class CockyWatchProgram: Program("cockywatch") {

    companion object {
        /**
         * mapNotNull drops any ID that Species.withID cannot resolve, so the list may be shorter
         * than the IDs given.
         */
        val BLACK_COCKATOOS = listOf(264, 266, 794, 841, 5091).mapNotNull { Species.withID(it) }
        /**
         * A subset of the IDs above, used unless the observer's distinguish flag is explicitly
         * true.
         */
        val BLACK_COCKATOOS_WITHOUT_CARNABY_BAUDIN = listOf(264, 841, 5091).mapNotNull { Species.withID(it) }
    }

    override fun sharedSiteLayer(model: RecordSurveyViewModel): String? = null

    override fun isSightingLocationsEnabled(): Boolean = true

    override fun isSightingLocationRequired(sighting: SightingModel): Boolean = true

    override fun isMultipleSightingsPerSpeciesEnabled(): Boolean = true

    /**
     * Hides the site name and survey type and shows every other field, without consulting the base
     * rule.
     */
    override fun isVisible(field: Field<*>): Boolean {
        if (field.name == "siteName" || field.name == "surveyType") return false

        return true
    }

    override fun autoSelectGPSLocation() = true

    override fun locationEntryStyle(surveyViewModel: RecordSurveyViewModel): RecordSurveyViewModel.LocationEntryStyle {
        return RecordSurveyViewModel.LocationEntryStyle.ROUTE_BASED
    }

    override fun surveyFields(): List<Field<*>> {
        val fields = super.surveyFields()

        val startDescriptionField = fields.firstOrNull { it.name == "startDescription" } as? TextField
        val finishDescriptionField = fields.firstOrNull { it.name == "finishDescription" } as? TextField

        // Change the location name when the start or finish description change to <Start Description> to <Finish Description>
        if (startDescriptionField != null && finishDescriptionField != null) {
            // Subscribing is posted to the current thread's looper, so the listeners attach after
            // surveyFields returns; each call to surveyFields adds another pair of subscriptions.
            Handler().post {
                val updateLocationName: () -> Unit = {
                    try {
                        val start = startDescriptionField.value.get()?.trim()
                        val finish = finishDescriptionField.value.get()?.trim()

                        var locationName: String? = null

                        if (!start.isNullOrBlank()) {
                            // After trimming, a start of Gate and a finish of Dam give Gate to
                            // Dam, a blank finish gives just Gate, and a blank start leaves the
                            // current name unchanged.
                            locationName = if (finish.isNullOrBlank()) start else "${start} to $finish"
                        }

                        if (locationName != null) {
                            startDescriptionField.editingContext?.locationName?.value?.set(locationName)
                        }
                    } catch (e: Exception) {
                        L.error("Exception udpating location name", e)
                    }
                }

                startDescriptionField.value.subscribe { value -> updateLocationName() }
                finishDescriptionField.value.subscribe { value -> updateLocationName() }
            }
        }

        return fields
    }

    override fun speciesForBlankSearch(surveyViewModel: RecordSurveyViewModel): List<Species>? {
        // Anything other than an explicit true, including a missing field or an unset value,
        // selects the shorter list.
        val observerCanDistinguishCarnabyBaudin = (surveyViewModel.field("observerCanDistinguishCarnabyBaudin") as? BooleanField)?.value?.get() == true

        return if (observerCanDistinguishCarnabyBaudin) BLACK_COCKATOOS else BLACK_COCKATOOS_WITHOUT_CARNABY_BAUDIN
    }

    override fun availableSpecies(surveyViewModel: RecordSurveyViewModel): List<Species> {
        // Limits selectable species to the same list used for a blank search.
        return speciesForBlankSearch(surveyViewModel) ?: listOf()
    }

    override fun surveyTypeOptions(): List<Lookup.Item> {
        return listOf(Lookup.SURVEY_TYPE.itemByCode("fixed_route_search"))
    }

    override fun prepareJSONForSubmit(json: JSONObject, survey: Survey): JSONObject {
        // Round-trips through a string to get a deep copy, so the caller's JSON is left untouched.
        val modifiedJson = JSONObject(json.toString())

        // Update the start position of the route to match the survey point (start position).
        val surveyPoint = survey.surveyPoint

        if (surveyPoint != null) {
            // optJSONObject returns null when the program object is absent, and the safe calls
            // then skip the write.
            modifiedJson.optJSONObject(code)?.put("start_lat", surveyPoint.lat)
            modifiedJson.optJSONObject(code)?.put("start_lon", surveyPoint.lon)
        }

        // Set the survey point name from the program fields.
        val startDescription = modifiedJson.optJSONObject(code)?.optString("start_description", null)
        val finishDescription = modifiedJson.optJSONObject(code)?.optString("finish_description", null)

        // Both description keys must exist; optString with a null default returns null when the
        // key is missing.
        if (startDescription != null && finishDescription != null) {
            // The survey point is sent as a new one: its id is removed, and its name and
            // coordinates come from the route descriptions and the survey's own point.
            val surveyPointJSON = modifiedJson.getJSONObject("survey_point")
            surveyPointJSON.put("name", "${startDescription} to ${finishDescription}")

            surveyPointJSON.remove("id")
            surveyPointJSON.put("lat", surveyPoint!!.lat)
            surveyPointJSON.put("lon", surveyPoint.lon)
        }

        return modifiedJson
    }

    override fun handleEditingEvent(event: RecordSurveyViewModel.EditingEvent) {

        if (event is RecordSurveyViewModel.FieldChangedEvent){
            val field = event.field

            if (field is OptionField){
                // Only the surveyMeans option set to car_or_truck triggers the prompt, and it
                // fires on every such change event; other fields and codes are ignored.
                val isWheeled = (field.name == "surveyMeans") && field.`is`("car_or_truck")

                if (isWheeled){
                    field.editingContext?.showAlert("Reset Odometer", "Remember to reset your vehicle odometer to track distance travelled during your survey", "reset_odometer", null, true)
                }
            }
        }
    }
}
