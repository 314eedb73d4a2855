/*
 * Each concrete program passes its code to this base class, and the base class loads the JSON
 * asset named after that code. From that JSON it reads the program's name, its optional group, and
 * the sighting and survey field definitions, which are turned into Field objects owned by the
 * program. A single instance of each program lives in the companion registry and is found by code.
 * Validation skips fields that `isVisible` hides and recurses into the items of compound fields.
 * Most other open methods return neutral defaults for subclasses to override.
 */
package au.org.lorlalor.birdata.extensions

import android.view.View

import au.org.lorlalor.birdata.BirdataApplication
import au.org.lorlalor.birdata.extensions.biby.BibyProgram
import au.org.lorlalor.birdata.extensions.bittern.BitternProgram
import au.org.lorlalor.birdata.extensions.bnb.BNBProgram
import au.org.lorlalor.birdata.extensions.bof.BOFProgram
import au.org.lorlalor.birdata.extensions.bwb.BWBProgram
import au.org.lorlalor.birdata.extensions.cnb.CNBProgram
import au.org.lorlalor.birdata.extensions.cockywatch.CockyWatchProgram
import au.org.lorlalor.birdata.extensions.egnb.EGNBProgram
import au.org.lorlalor.birdata.extensions.obp.OBPProgram
import au.org.lorlalor.birdata.extensions.powl.PowlProgram
import au.org.lorlalor.birdata.extensions.reho.RegentHoneyeaterProgram
import au.org.lorlalor.birdata.extensions.rgh.RGHProgram
import au.org.lorlalor.birdata.extensions.s2020.S2020Program
import au.org.lorlalor.birdata.extensions.segbc.SEGBCProgram
import au.org.lorlalor.birdata.extensions.sop.SOPProgram
import au.org.lorlalor.birdata.extensions.swp.SwiftParrotSearchProgram
import au.org.lorlalor.birdata.extensions.wacockies.WACockiesProgram
import au.org.lorlalor.birdata.extensions.wetland.WetlandProgram
import au.org.lorlalor.birdata.model.FieldOwner
import au.org.lorlalor.birdata.model.Lookup
import au.org.lorlalor.birdata.model.Species
import au.org.lorlalor.birdata.model.Survey
import au.org.lorlalor.birdata.model.SurveyPoint
import au.org.lorlalor.birdata.model.field.CompoundField
import au.org.lorlalor.birdata.model.field.Field
import au.org.lorlalor.birdata.model.field.SpeciesField
import au.org.lorlalor.birdata.util.Util
import au.org.lorlalor.birdata.util.ValidationMessage
import au.org.lorlalor.birdata.view.field.CompoundFieldDetailView
import au.org.lorlalor.birdata.view.survey.RecordSurveyViewModel
import au.org.lorlalor.birdata.view.survey.SightingModel

import org.json.JSONObject

/**
 * Provides extra fields and behaviour for a survey program, loaded from its JSON definition.
 */
abstract class Program(val code: String) : FieldOwner {

    /**
     * Parsed once in init and read again on every call to sightingFields and surveyFields, so each
     * call builds fresh Field objects.
     */
    val json: JSONObject
    val name: String
    /**
     * Null when the JSON has no "group" object; when present, both "code" and "name" must be
     * strings or init throws.
     */
    val group: ProgramGroup?

    companion object {
        // Every program is constructed eagerly on first access to the companion, and construction
        // runs init, which loads an asset. The application instance must therefore already be set
        // before the first lookup.
        private val programs = listOf(
                PowlProgram(),
                SOPProgram(),
                BibyProgram(),
                BNBProgram(),
                CNBProgram(),
                S2020Program(),
                BitternProgram(),
                WACockiesProgram(),
                CockyWatchProgram(),
                SwiftParrotSearchProgram(),
                BWBProgram(),
                SEGBCProgram(),
                EGNBProgram(),
                BOFProgram(),
                WetlandProgram(),
                RGHProgram(),
                RegentHoneyeaterProgram(),
                OBPProgram()
        )

        // Matches the code exactly, so a null or unregistered code returns null. If two programs
        // shared a code, the one earlier in the list would win.
        operator fun get(code: String?): Program? = programs.find { it.code == code }
    }

    init {
        // Throws if the application instance is still null or the asset is not valid JSON;
        // getString also throws when "name" is missing.
        this.json = JSONObject(Util.loadAsset(BirdataApplication.instance!!, "data/programs/$code.json"))
        this.name = this.json.getString("name")
        val groupJSON = this.json.optJSONObject("group")
        this.group = groupJSON?.let {
            ProgramGroup(it.getString("code"), it.getString("name"))
        }
    }

    /**
     * A nullable result gives three states, so null is distinct from an explicit false.
     */
    open fun isDurationRequired(): Boolean? {
        return null // return TRUE and FALSE in order to override
    }

    open fun isMultipleSightingsPerSpeciesEnabled(): Boolean {
        return false
    }

    open fun isSightingLocationsEnabled(): Boolean {
        return false
    }

    open fun isSightingLocationRequired(sighting: SightingModel): Boolean {
        return false
    }

    open fun existingRoutesDefinedBySharedSites(): Boolean {
        return false
    }

    open fun newSurveyConfirmationDialog(): ConfirmationDialog? {
        return null
    }

    open fun configure(field: Field<*>) {
        // do nothing
    }

    open fun enableSightingCounterButtons(): Boolean {
        return true
    }

    /**
     * Entries for which sightingField returns null are dropped, so the result can be shorter than
     * the JSON array. A missing "sighting_fields" key throws.
     */
    open fun sightingFields(species: Species?): List<Field<*>> {
        val infos = json.getJSONArray("sighting_fields")
        return (0 until infos.length()).map {
            sightingField(infos.getJSONObject(it), species)
        }.filterNotNull()
    }

    /**
     * The species parameter is unused here; overrides can use it to vary fields per species.
     * Setting owner ties each field back to this program, for example so its validation can reach
     * validate(field).
     */
    open fun sightingField(json: JSONObject, species: Species?): Field<*>? {
        return Field.fromJSON(json)?.also {
            it.owner = this
        }
    }

    /**
     * Same as sightingFields but reads "survey_fields"; null results are dropped and a missing key
     * throws.
     */
    open fun surveyFields(): List<Field<*>> {
        val infos = json.getJSONArray("survey_fields")
        return (0 until infos.length()).map {
            surveyField(infos.getJSONObject(it))
        }.filterNotNull()
    }

    open fun surveyField(json: JSONObject): Field<*>? {
        return Field.fromJSON(json)?.also {
            it.owner = this
        }
    }

    open fun showSiteProjectSelector(): Boolean {
        return false
    }

    open fun recordSiteID(): Boolean {
        return false
    }

    open fun speciesForBlankSearch(surveyViewModel: RecordSurveyViewModel): List<Species>? {
        return null
    }

    open fun speciesResultsTitleForBlankSearch(surveyViewModel: RecordSurveyViewModel): String? {
        return null
    }

    open fun availableSpecies(surveyViewModel: RecordSurveyViewModel): List<Species> {
        return Species.avian()
    }

    open fun availableSpeciesForField(field: SpeciesField): List<Species> {
        return Species.avian()
    }

    open fun sharedSiteLayer(model: RecordSurveyViewModel): String? {
        return "birdata"
    }

    /**
     * A hidden field yields no messages, and neither do any of its child fields.
     */
    override fun validate(field: Field<*>): List<ValidationMessage> {
        return if (isVisible(field)) {
            field.validate() + validateChildren(field)
        } else {
            listOf()
        }
    }

    /**
     * A compound field's value holds one list of fields per item. Each child goes through
     * validate, so visibility rules apply to children as well.
     */
    private fun validateChildren(field: Field<*>): List<ValidationMessage> {
        return when (field) {
            is CompoundField -> {
                // Child messages are prefixed with the label of the item they belong to
                field.value.get()?.flatMapIndexed { index, fields ->
                    val prefix = "${field.labelForItem(index)}: "
                    // With nested compound fields, inner messages are prefixed first and then
                    // prefixed again by the outer item, so the labels stack outermost first.
                    fields.flatMap { validate(it) }.map { it.prefixed(prefix) }
                } ?: listOf()
            }
            else -> listOf()
        }
    }

    open fun validate(model: RecordSurveyViewModel): List<ValidationMessage> {
        return listOf()
    }

    open fun locationEntryStyle(surveyViewModel: RecordSurveyViewModel): RecordSurveyViewModel.LocationEntryStyle {
        return RecordSurveyViewModel.LocationEntryStyle.DEFAULT
    }

    open fun handleEditingEvent(event: RecordSurveyViewModel.EditingEvent) {
        // Nothing by default
    }

    open fun willSubmit(surveyViewModel: RecordSurveyViewModel) {
        // Nothing by default
    }

    open fun isVisible(field: Field<*>): Boolean {
        return true
    }

    open fun surveyTypeOptions(): List<Lookup.Item> {
        return Lookup.SURVEY_TYPE.items()
    }

    open fun customiseFieldView(field: Field<*>, view: View): View {
        return view
    }

    open fun customiseCompoundFieldRows(field: CompoundField, rows: List<CompoundFieldDetailView.Row>): List<CompoundFieldDetailView.Row> {
        return rows
    }

    open fun siteBasedEntryHelpMessage(): String {
        // Uses the name read from the program JSON.
        return "$name surveys must be undertaken at designated locations"
    }

    /**
     * By default a survey point is shown only when it belongs to no program.
     */
    open fun surveyPointVisible(surveyPoint: SurveyPoint): Boolean {
        return surveyPoint.programCode == null
    }

    open fun durationFromTimerOnly(): Boolean {
        return false
    }

    open fun prepareJSONForSubmit(json: JSONObject, survey: Survey): JSONObject {
        return json
    }

    /**
     * A species ID that resolves to no species produces no message. Because this method is not
     * open, programs restrict species only by overriding availableSpecies. The surveyViewModel
     * `!!` throws only when the species lookup succeeds.
     */
    fun validate(sighting: SightingModel): List<ValidationMessage> {
        val species = Species.withID(sighting.speciesID) ?: return listOf()
        if (!availableSpecies(sighting.surveyViewModel!!).contains(species)) {
            return listOf(ValidationMessage("${species.commonName} is not permitted in this survey"))
        }
        return listOf()
    }

    open fun autoSelectGPSLocation(): Boolean {
        return false
    }

    open fun infoMessages(surveyViewModel: RecordSurveyViewModel): List<ValidationMessage> = listOf()

    /**
     * For example, a program with code "abc" serializes to "program:abc".
     */
    override fun serialize(): String = "program:$code"
}
