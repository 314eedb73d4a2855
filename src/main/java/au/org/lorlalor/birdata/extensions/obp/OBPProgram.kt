/*
 * Sets up the "obp" program with multiple sightings per species, sighting locations, site IDs and
 * a required duration. It checks that the maximum temperature is not below the minimum, and limits
 * survey types to five codes. It hides three fields everywhere, and hides this program's own
 * fields on sightings of any species but the parrot. On submit, other species' sightings get an
 * empty "obp" object and the survey is marked private. When the survey point changes, the selected
 * site becomes the first site found at that point in the shared "obp" layer.
 */
package au.org.lorlalor.birdata.extensions.obp

import au.org.lorlalor.birdata.extensions.Program
import au.org.lorlalor.birdata.model.Lookup
import au.org.lorlalor.birdata.model.Survey
import au.org.lorlalor.birdata.model.field.DecimalField
import au.org.lorlalor.birdata.model.field.Field
import au.org.lorlalor.birdata.util.ValidationMessage
import au.org.lorlalor.birdata.util.toListOfJSONObjects
import au.org.lorlalor.birdata.view.survey.RecordSurveyViewModel

import org.json.JSONObject

class OBPProgram : Program("obp") {

    /**
     * Compared with the sighting context's speciesID in isVisible and with each sighting's
     * "species_id" in prepareJSONForSubmit.
     */
    val orangeBelliedParrotSpeciesID = 305

    override fun isMultipleSightingsPerSpeciesEnabled() = true

    override fun isSightingLocationsEnabled() = true

    override fun locationEntryStyle(surveyViewModel: RecordSurveyViewModel) =
        RecordSurveyViewModel.LocationEntryStyle.DEFAULT

    override fun recordSiteID(): Boolean = true

    override fun isDurationRequired(): Boolean = true

    override fun validate(field: Field<*>) =
        when (field.name) {
            "maxTemperatureCelsius" -> {
                val maxTemp = (field as? DecimalField)?.value?.get()
                // The minimum is read from the same editing context, so the check is skipped when
                // either value is unset or not a DecimalField.
                val minTemp =
                    (field.editingContext?.field("minTemperatureCelsius") as? DecimalField)?.value?.get()

                // Only a strictly greater minimum fails, so min 15.5 with max 12.0 gives the
                // message, while equal values pass. When the message is returned, base validation
                // is not run for this field.
                if (maxTemp != null && minTemp != null && minTemp > maxTemp)
                    listOf(ValidationMessage("Maximum temperature must not be less than minimum temperature"))
                else super.validate(field)
            }

            else -> super.validate(field)
        }

    override fun isVisible(field: Field<*>) =
        when (field.name) {
            "allSpeciesRecorded", "isPrivate", "waterLevel" -> false

            else -> when (field.sightingEditingContext?.speciesID) {
                // A null speciesID (no sighting context, or no species chosen) and the parrot both
                // fall through to the base visibility rule.
                null, orangeBelliedParrotSpeciesID -> super.isVisible(field)
                // Hide the fields defined in the extension for species other than Orange-bellied Parrot
                else -> if (!(field.owner is OBPProgram)) {
                    super.isVisible(field)
                } else {
                    false
                }
            }
        }

    override fun surveyTypeOptions() =
        Lookup.SURVEY_TYPE.items().filter {
            when (it.code) {
                "incidental_search" -> true
                "fixed_route_search" -> true
                "5_min_point_search" -> true
                "area_search_within_500_m" -> true
                "area_search_within_5_km" -> true
                else -> false
            }
        }

    // Sightings of species other than Orange-bellied Parrot get an empty obp object
    override fun prepareJSONForSubmit(json: JSONObject, survey: Survey): JSONObject {
        // getJSONArray throws JSONException when "sightings" is missing. The object is changed in
        // place and the same instance is returned.
        val sightings = json.getJSONArray("sightings")
        sightings.toListOfJSONObjects().forEach { sighting ->
            if (sighting.optInt("species_id") != orangeBelliedParrotSpeciesID) {
                sighting.put("obp", JSONObject())
            }
        }
        // Force OBP surveys to be private when submitting to server
        json.put("is_private", true)
        return json
    }

    // Shared site layer for obp sites
    override fun sharedSiteLayer(model: RecordSurveyViewModel) = "obp"

    override fun handleEditingEvent(event: RecordSurveyViewModel.EditingEvent) {
        when (event) {
            is RecordSurveyViewModel.SurveyPointChangedEvent -> {
                // As the point changes look for nearby sites and set the selected site
                // to be the first one found
                event.editingContext.run {
                    val surveyPoint = surveyPointInfo.get()
                    if (surveyPoint != null) {
                        // Only the first match is used, so the order of sitesAtPoint decides which
                        // site wins; no match, like no point, clears the selection.
                        val nearby = sitesAtPoint(surveyPoint.lat, surveyPoint.lon)
                        selectedSite.set(nearby.firstOrNull())
                    } else {
                        selectedSite.set(null)
                    }
                }
            }
        }
        // Base handling runs for every event, after the point-changed handling above.
        super.handleEditingEvent(event)
    }
}
