/*
 * Sets up the bwb program as a route-based survey on the shared bnb site layer, with GPS locations
 * required for every sighting and several sightings allowed per species. Species search offers the
 * avian list plus the unknown species, and a blank search shows the seabird guild. Field handling
 * hides some generic fields, shows pollution comments only when pollution is marked present, adds
 * a block of guidance text under that field, and requires a non-zero count. On submit, the survey
 * start point and the summed life-stage counts are written into the outgoing JSON.
 */
package au.org.lorlalor.birdata.extensions.bwb

import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import au.org.lorlalor.birdata.extensions.Program
import au.org.lorlalor.birdata.model.Lookup
import au.org.lorlalor.birdata.model.Species
import au.org.lorlalor.birdata.model.Survey
import au.org.lorlalor.birdata.model.field.BooleanField
import au.org.lorlalor.birdata.model.field.Field
import au.org.lorlalor.birdata.model.field.IntegerField
import au.org.lorlalor.birdata.util.ValidationMessage
import au.org.lorlalor.birdata.view.field.CompoundFieldDetailView
import au.org.lorlalor.birdata.view.survey.RecordSurveyViewModel
import au.org.lorlalor.birdata.view.survey.SightingModel
import org.json.JSONObject

class BWBProgram : Program("bwb") {

    /**
     * Counter buttons are turned off for sightings in this program.
     */
    override fun enableSightingCounterButtons(): Boolean {

        return false
    }

    /**
     * Every sighting needs a location, whatever its content.
     */
    override fun isSightingLocationRequired(sighting: SightingModel): Boolean {

        return true
    }

    /**
     * The same shared site layer code is returned for every view model.
     */
    override fun sharedSiteLayer(model: RecordSurveyViewModel): String? {

        return "bnb"
    }

    override fun autoSelectGPSLocation(): Boolean {

        return true
    }

    override fun isSightingLocationsEnabled(): Boolean {

        return true
    }

    override fun existingRoutesDefinedBySharedSites(): Boolean {

        return true
    }

    /**
     * Location entry is always route-based; the view model passed in is not consulted.
     */
    override fun locationEntryStyle(surveyViewModel: RecordSurveyViewModel): RecordSurveyViewModel.LocationEntryStyle {

        return RecordSurveyViewModel.LocationEntryStyle.ROUTE_BASED
    }

    /**
     * Offers the seabird guild when the species search is blank.
     */
    override fun speciesForBlankSearch(surveyViewModel: RecordSurveyViewModel): List<Species>? {

        return Species.withSupertaxon("guild:Seabird")
    }

    override fun availableSpecies(surveyViewModel: RecordSurveyViewModel): List<Species> {
        // Species.withID(Species.UNKNOWN_SPP) is added to the avian list. The !! throws if no
        // species has that ID.
        return Species.avian() + Species.withID(Species.UNKNOWN_SPP)!!
    }

    override fun speciesResultsTitleForBlankSearch(surveyViewModel: RecordSurveyViewModel): String? {

        return "Species"
    }

    override fun isMultipleSightingsPerSpeciesEnabled(): Boolean {

        return true
    }

    /**
     * The only survey type offered is the fixed route search, looked up by its code.
     */
    override fun surveyTypeOptions(): List<Lookup.Item> {

        return listOf(Lookup.SURVEY_TYPE.itemByCode("fixed_route_search"))
    }

    /**
     * The sum check is attached to adultCount alone, so the message is shown once per sighting. A
     * count field that is missing, not an IntegerField, or empty adds 0. For example, counts of 0,
     * 0 and 0 return only the message and skip super's checks, while 2, 0 and 1 give a sum of 3
     * and fall through to super. With no sighting context, only super's checks run.
     */
    override fun validate(field: Field<*>): List<ValidationMessage> {
        if (field.name == "adultCount") {
            field.sightingEditingContext?.let { sighting ->
                val counts = listOf("adultCount", "juvenileCount", "unknownLifeStageCount")
                var sum = counts.sumOf { countName ->
                    val count = sighting.field(countName) as? IntegerField
                    count?.value?.get() ?: 0
                }
                if (sum == 0)
                    return listOf(ValidationMessage("At least one count must be greater than zero"))
            }
        }

        return super.validate(field)
    }

    override fun isVisible(field: Field<*>): Boolean {
        when (field.name) {

            "pollutionComments" -> {
                // The comments field is shown only when pollutionPresent is a BooleanField set to
                // true; a missing, null or non-boolean field hides it.
                return field.sightingEditingContext?.field("pollutionPresent")?.let {
                    it as? BooleanField
                }?.value?.get() ?: false
            }

            "allSpeciesRecorded",
            "count",
            "surveyType",
            "waterLevel",
            "breedingActivity",
            -> return false

        }
        // Fields not named above follow the base program's visibility rules.
        return super.isVisible(field)
    }

    /**
     * Only pollutionComments is changed: its view is wrapped in a vertical layout with a guidance
     * header placed below it. Every other view is returned as is.
     */
    override fun customiseFieldView(field: Field<*>, view: View): View {
        if (field.name == "pollutionComments") {
            val insertLinkView = CompoundFieldDetailView.HeaderView(view.context).apply {
                // Only the subtitle is used, to show the HTML guidance text.
                title.visibility = View.GONE
                subtitle.text = Html.fromHtml("""
                    <p>
                        If there is suspected pollution by oily substances, immediately report to the appropriate state agency via AMSA Australian Maritime Safe Authority <a href="https://www.amsa.gov.au/" target="_blank">https://www.amsa.gov.au/</a>.
                    </p>
                    <p>
                        A photo with a size guide e.g. pencil, coin sent with the report would be useful, the response agency will then send a qualified person out to look at it to assess if it is pollution. There are many natural substances that look like oily substances. The quickest response to help wildlife is to get it into the “system” so it gets followed up and appropriate investigation and actions can be taken.
                    </p>
                    <p>
                        The <a href="https://www.dpi.nsw.gov.au/climate-and-emergencies/emergency/marine-pollution"  target="_blank">NSW web site</a> has a lot of good information.
                    </p>
                    <p>
                        Tangaroa Blue already collects pollution information on a national database. For more information see <a href="https://www.tangaroablue.org" target="_blank">Tangaroa Blue</a>.
                    </p>
                """.trimIndent(), Html.FROM_HTML_MODE_LEGACY)
                // LinkMovementMethod makes the links in the HTML text respond to taps.
                subtitle.movementMethod = LinkMovementMethod.getInstance()
            }

            val linearLayout = LinearLayout(view.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                orientation = LinearLayout.VERTICAL
            }
            linearLayout.addView(view)
            linearLayout.addView(insertLinkView)
            return linearLayout
        }
        return view
    }

    /**
     * Unlike a copy-based approach, this method changes the json it is given and returns that same
     * object.
     */
    override fun prepareJSONForSubmit(json: JSONObject, survey: Survey): JSONObject {
        // copy survey start point onto the extension attributes as start lat/lon

        survey.surveyPoint?.let {
            // These keys are written only when the survey has a start point and the json has a bwb
            // object.
            json.optJSONObject("bwb")?.put("start_lat", it.lat)
            json.optJSONObject("bwb")?.put("start_lon", it.lon)
        }

        // the sighting count is the sum of the extension's counts

        val sightingsJSON = json.getJSONArray("sightings")
        for (i in 0 until sightingsJSON.length()) {
            val sightingJSON = sightingsJSON.getJSONObject(i)
            val sightingExtension = sightingJSON.getJSONObject("bwb")
            // Any existing count is replaced by the sum of the three life-stage counts, with
            // absent keys read as 0. For example, adult 3, juvenile 1 and no unknown count give a
            // count of 4.
            sightingJSON.put("count",
                sightingExtension.optInt("adult_count", 0) +
                        sightingExtension.optInt("juvenile_count", 0) +
                        sightingExtension.optInt("unknown_life_stage_count", 0))
        }

        return json
    }

}
