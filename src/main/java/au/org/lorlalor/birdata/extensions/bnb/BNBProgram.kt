/*
 * Customises survey recording for the "bnb" program by hiding several standard fields, showing
 * breeding-detail fields only for matching nesting codes, and showing threat questions only once
 * threats are marked as assessed. isVisible applies these rules by reading sibling values through
 * the sighting editing context and through the parent compound field. sightingField builds a
 * ThreatsField for the "threats" entry, and ThreatsField summarises each item as assessed or not.
 * prepareJSONForSubmit copies the survey point into the "bnb" object, drops threats that were not
 * assessed and recomputes each sighting's count. The remaining overrides fix route-based entry, a
 * single survey type and required sighting locations.
 */
package au.org.lorlalor.birdata.extensions.bnb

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

class BNBProgram : Program("bnb") {

    override fun sharedSiteLayer(model: RecordSurveyViewModel): String = "bnb"

    /**
     * The first matching rule returns. The fixed hidden names are checked first, then the nesting
     * rules, then the threats rule, and any field matched by none falls through to Program's rule.
     */
    override fun isVisible(field: Field<*>): Boolean {
        when (field.name) {

            "surveyType" -> return false
            "allSpeciesRecorded" -> return false
            "count" -> return false

            "breedingActivity" -> return false
        }

        // Breeding detail fields depend on the nesting activity recorded for the sighting
        val sightingEditingContext = field.sightingEditingContext
        // The safe cast gives null when the context has no "nesting" field or that field is not an
        // OptionField, so the nesting rules are skipped and later checks decide.
        val nestingField = sightingEditingContext?.field("nesting") as? OptionField
        if (sightingEditingContext != null && nestingField != null) {
            // With no option selected, nesting is null, so every check below is false and these
            // detail fields stay hidden. For example, "colony_with_nests_and_chicks" shows
            // colonyHabitat, chickSize, incubatingCount and chickCount. Field names not listed
            // here fall through.
            val nesting = nestingField.value.get()?.code
            when (field.name) {
                "nestHabitat" -> return nesting in listOf("nest_with_eggs", "scrape_no_eggs")
                "colonyHabitat" -> return nesting in listOf("colony_with_nests", "colony_with_nests_and_chicks")
                "chickSize" -> return nesting in listOf("chicks_sighted", "colony_with_chicks", "colony_with_nests_and_chicks")
                "eggCount" -> return nesting == "nest_with_eggs"
                "adultBehaviour" -> return nesting in listOf("suspect_nest", "suspect_chicks")
                "incubatingCount" -> return nesting in listOf("colony_with_nests", "colony_with_nests_and_chicks")
                "chickBehaviour" -> return nesting == "chicks_sighted"
                "chickCount" -> return nesting in listOf("chicks_sighted", "colony_with_chicks", "colony_with_nests_and_chicks")
            }
        }

        // Within the threats field the "threats assessed" field is always shown.
        // Other questions are only visible if "threats assessed" == yes.
        field.parentField?.takeIf { it.name == "threats" } ?.let { threatsField ->
            if(field.name == "threatsAssessed")
                return true

            // This reads item 0 of the threats compound. A missing or non-Boolean threatsAssessed
            // field, or a null value, hides the question.
            return ((threatsField as? CompoundField)?.field("threatsAssessed", 0) as? BooleanField)?.value?.get() == true
        }

        return super.isVisible(field)
    }

    /**
     * Only the "threats" entry gets its own field type. getString throws JSONException if the
     * entry has no "name".
     */
    override fun sightingField(json: JSONObject, species: Species?): Field<*>? {
        return when (json.getString("name")) {
            "threats" -> ThreatsField(json)
            else -> super.sightingField(json, species)
        }
    }

    /**
     * Mutates the given JSON in place and returns that same object.
     */
    override fun prepareJSONForSubmit(json: JSONObject, survey: Survey): JSONObject {
        // Record the survey point as the start position
        survey.surveyPoint?.let { point ->
            json.optJSONObject("bnb")?.let {
                // These are written only when the survey has a point and the JSON already holds a
                // "bnb" object.
                it.put("start_lat", point.lat)
                it.put("start_lon", point.lon)
            }
        }

        // Post process sightings to convert "threats assessed" to either a status of "assessed"
        // or no-field (not assessed)

        val sightings = json.getJSONArray("sightings")

        // An empty array gives the range 0..-1, so the loop does not run. getJSONObject and
        // getBoolean throw if a sighting lacks "bnb", "threats" or "threats_assessed".
        for(sightingIndex in 0..sightings.length() - 1) {
            val sighting = sightings.getJSONObject(sightingIndex)
            val bnb = sighting.getJSONObject("bnb")
            val threats = bnb.getJSONObject("threats")
            if(threats.getBoolean("threats_assessed"))
                threats.remove("threats_assessed") // The presence of the threats status indicates "assessed"
            else
                bnb.remove("threats") // If not assessed, don't include any "threat" of entry

            // Set the overall count to the total of the adult, juvenile and chick counts

            sighting.put("count", bnb.optInt("adult_count", 0) + bnb.optInt("juvenile_count", 0) + bnb.optInt("chick_count", 0))
        }

        return json
    }

    /**
     * The answers from here down are fixed and ignore the model or sighting passed in.
     */
    override fun locationEntryStyle(model: RecordSurveyViewModel): RecordSurveyViewModel.LocationEntryStyle = RecordSurveyViewModel.LocationEntryStyle.ROUTE_BASED

    override fun surveyTypeOptions(): List<Lookup.Item> = listOf(Lookup.SURVEY_TYPE.itemByCode("fixed_route_search"))

    override fun autoSelectGPSLocation(): Boolean = true

    override fun enableSightingCounterButtons(): Boolean = false

    override fun existingRoutesDefinedBySharedSites(): Boolean = true

    override fun isMultipleSightingsPerSpeciesEnabled(): Boolean = true

    override fun isSightingLocationRequired(sighting: SightingModel): Boolean = true

    override fun isSightingLocationsEnabled(): Boolean = true

    /**
     * formattedValueForItem summarises an item by its threatsAssessed flag alone. A missing field
     * or null value reads as "Not assessed".
     */
    class ThreatsField(json: JSONObject) : CompoundField(json) {
        override fun formattedValueForItem(index: Int): String {
            var assessed = (field("threatsAssessed", index) as? BooleanField)?.value?.get() ?: false
            return if(assessed) "Assessed"
                   else "Not assessed"
        }
    }
}
