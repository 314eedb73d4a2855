/*
 * Sets up a site-based survey program. It supplies a custom site-details field, decides which
 * survey and sighting fields are shown, and reshapes the JSON sent on submit. When the user picks
 * a shared site, handleEditingEvent reads that site's metadata_json row from the "egnb"
 * shared-site database. It passes the metadata to SiteDetailsField, which adds read-only "meta_"
 * text fields in their own section. Which count fields are visible depends on the species' class
 * taxon, and the adult-count check calls isVisible so that only visible counts are tested.
 */
package au.org.lorlalor.birdata.extensions.egnb

import au.org.lorlalor.birdata.BirdataApplication
import au.org.lorlalor.birdata.extensions.Program
import au.org.lorlalor.birdata.model.Lookup
import au.org.lorlalor.birdata.model.Species
import au.org.lorlalor.birdata.model.Survey
import au.org.lorlalor.birdata.model.field.BooleanField
import au.org.lorlalor.birdata.model.field.CompoundField
import au.org.lorlalor.birdata.model.field.Field
import au.org.lorlalor.birdata.model.field.IntegerField
import au.org.lorlalor.birdata.model.field.MultiOptionField
import au.org.lorlalor.birdata.model.field.TextField
import au.org.lorlalor.birdata.spatial.SharedSiteDatabase
import au.org.lorlalor.birdata.util.L
import au.org.lorlalor.birdata.util.ValidationMessage
import au.org.lorlalor.birdata.view.survey.RecordSurveyViewModel
import au.org.lorlalor.birdata.view.survey.SightingModel
import org.json.JSONObject

/**
 * Extends Program to add fields specific to EGNB nest box and hollow surveys.
 */
class EGNBProgram : Program("egnb") {

    override fun handleEditingEvent(event: RecordSurveyViewModel.EditingEvent) {
        when (event) {
            is RecordSurveyViewModel.SharedSiteChangedEvent -> {
                // metadata is null when no site is selected or no row is found, and the field then
                // keeps its current contents.
                val metadata = event.editingContext.selectedSite.get()?.id?.let { siteID ->
                    siteMetadata(siteID)
                }

                (event.editingContext.field("siteDetails") as? SiteDetailsField)
                    .apply {
                        // this can be null here because of the as? cast, so both checks are needed
                        // before the call.
                        if (this != null && metadata != null) {
                            this.setSiteMetadata(metadata)
                        }
                    }
            }
        }
    }

    private fun siteMetadata(siteID: Int): JSONObject? {
        // Returns null without querying if the database cannot be opened; the use blocks close the
        // database and cursor even on the early return inside them.
        val database = SharedSiteDatabase(BirdataApplication.instance, "egnb").openDatabase() ?: return null

        // Only the first matching row is read. The JSONObject constructor throws a JSONException
        // if the stored text is not valid JSON.
        database.use { db ->
            db.rawQuery("SELECT metadata_json FROM shared_site WHERE id = ?", arrayOf(siteID.toString())).use { cursor ->
                return if (cursor.moveToNext()) JSONObject(cursor.getString(0)) else null
            }
        }
    }

    override fun surveyField(json: JSONObject): Field<*>? {
        // Only "siteDetails" becomes a SiteDetailsField; every other field definition is built by
        // the base program.
        return when (json["name"]) {
            "siteDetails" -> SiteDetailsField(json).also { it.owner = this }
            else -> super.surveyField(json)
        }
    }

    /**
     * Takes the text after "class:" in the first supertaxon that has that prefix, so "class:Aves"
     * gives "Aves". Returns null when there is no sighting context, no species with that ID, or no
     * class entry.
     */
    fun speciesClass(field: Field<*>): String? {
        val speciesID = field.sightingEditingContext?.speciesID ?: return null
        val species = Species.withID(speciesID) ?: return null
        return species.supertaxa?.filter { it.startsWith("class:")}?.firstOrNull()?.removePrefix("class:")
    }

    override fun isVisible(field: Field<*>): Boolean {
        // siteDetailsCorrections is shown only when siteDetailsAccurate is explicitly false; an
        // unanswered (null) value hides it. A null class is in none of the sets, so for an unknown
        // species only individualCount is shown. For "Aves", adult, nestling and egg counts are
        // shown and individualCount is hidden.
        return when (field.name) {
            "siteDetails" -> field.editingContext?.selectedSite?.get() != null
            "siteDetailsCorrections" -> (field.sibling("siteDetailsAccurate") as? BooleanField)?.value?.`is`(false) == true
            "siteName" -> false
            "surveyType" -> false
            "breedingActivity" -> false
            "waterLevel" -> false
            "isPrivate" -> false
            "allSpeciesRecorded" -> false
            "count" -> false
            "individualCount" -> speciesClass(field) !in setOf("Aves", "Mammalia", "Reptilia")
            "adultCount" -> speciesClass(field) in setOf("Aves", "Mammalia", "Reptilia")
            "nestlingCount" -> speciesClass(field) in setOf("Aves")
            "juvenileCount" -> speciesClass(field) in setOf("Mammalia", "Reptilia")
            "eggCount" -> speciesClass(field) in setOf("Aves", "Reptilia")
            else -> true
        }
    }

    override fun locationEntryStyle(surveyViewModel: RecordSurveyViewModel): RecordSurveyViewModel.LocationEntryStyle {
        return RecordSurveyViewModel.LocationEntryStyle.SITE_BASED
    }

    override fun availableSpecies(surveyViewModel: RecordSurveyViewModel): List<Species> {
        return Species.all()
    }

    override fun siteBasedEntryHelpMessage(): String {
        return "${name} surveys must be undertaken at designated locations. Use the search bar to look up a site code (e.g. EGN-0101)"
    }

    override fun recordSiteID(): Boolean {
        return true
    }

    override fun enableSightingCounterButtons(): Boolean {
        return false
    }

    override fun sharedSiteLayer(model: RecordSurveyViewModel): String {
        return "egnb"
    }

    override fun surveyTypeOptions(): List<Lookup.Item> {
        return listOf(
            Lookup.item("nest_box_hollow_survey", "Nest box or hollow survey", null)
        )
    }

    override fun validate(model: RecordSurveyViewModel): List<ValidationMessage> {
        return super.validate(model)
    }

    override fun validate(field: Field<*>): List<ValidationMessage> {
        // The non-zero rule is attached only to adultCount, so its message appears once per
        // sighting rather than on every count field.
        var list = super.validate(field)
        if (field.name == "adultCount") {
            // Requires adultCount to belong to a sighting, since the context is force-unwrapped.
            val message = validateNonZeroCount(field.sightingEditingContext!!)
            if (message != null) {
                list = list + message
            }
        }
        return list
    }

    // When the evidence is a sighting, at least one visible count field must be non-zero (blank is allowed)
    private fun validateNonZeroCount(sighting: SightingModel): ValidationMessage? {
        // With no evidence field or no selection the rule is skipped.
        val evidence = (sighting.field("evidence") as? MultiOptionField)?.value?.get() ?: return null

        if (evidence.any { it.code == "sighting" }) {
            // A blank count reads as null, not 0, so a single blank visible count lets the
            // sighting pass. For example, adult 0 with egg blank passes, while adult 0, nestling 0
            // and egg 0 fails. If no count field is visible, all() on the empty list is true and
            // the message is returned.
            if (sighting.fields.get().filter {
                    it is IntegerField && it.name.endsWith("Count") && isVisible(it)
                }.all {
                    (it as IntegerField).value.get() == 0
                }) {
                return ValidationMessage(
                    "At least one count field must be non-zero",
                    "You may leave a count field blank if you are unsure how many individuals were present."
                )
            }
        }

        return null
    }

    override fun prepareJSONForSubmit(json: JSONObject, survey: Survey): JSONObject {
        // Every submission is marked private, whatever the form held.
        json.put("is_private", true)
        val program = json.getJSONObject("egnb")
        // Requires "site_details" under "egnb"; if it is absent, the cast of the null result
        // throws.
        val siteDetails = program.remove("site_details") as JSONObject
        // Only the corrections are moved up to the program object; every other site-details value,
        // including the meta fields, is dropped from the submission.
        if (siteDetails.has("site_details_corrections"))
            program.put("site_details_corrections", siteDetails.get("site_details_corrections"))
        return json
    }

    // Customized site details field based on CompoundField
    class SiteDetailsField(json: JSONObject) : CompoundField(json) {
        override fun hintForItem(index: Int): String? {
            // Shows "(Required)" while the accuracy answer is still null, and "Details…" once it
            // is true or false.
            return if ((field("siteDetailsAccurate", index) as? BooleanField)?.value?.`is`(null) == true)
                "(Required)"
            else
                "Details…"
        }

        fun setSiteMetadata(metadata: JSONObject) {
            // Only the first item of the compound value is edited.
            val basicFields = value.get()?.firstOrNull()
            if (basicFields == null) {
                L.warn("Unexpected: siteDetails value is null/empty")
                return
            }

            // Dropping earlier meta_ fields means that choosing another site replaces the metadata
            // instead of adding more.
            val keptFields = basicFields.filter { !it.name.startsWith("meta_") }

            val metaFieldNames = listOf(
                "Boxes ID Code" to "ID",
                "Type" to "Type",
                "Sub-type" to "Sub-type",
                "Tree Type" to "Tree Type",
                "Date Installed" to "Date Installed",
                "Height of box/hollow (m)" to "Height of box/hollow (m)",
                "Opening size (mm)" to "Opening size (mm)",
                "Locality" to "Locality",
                "Tenure" to "Tenure",
                "Notes" to "Notes",
            )
            val metaFields = metaFieldNames.map { (metaName, metaLabel) ->
                val name = "meta_$metaName"
                // getString throws a JSONException if the metadata lacks any of these keys.
                val value = metadata.getString(metaName)
                TextField(
                    JSONObject()
                        .put("name", name)
                        .put("label", metaLabel)
                ).also { field ->
                    field.value.set(value)
                    // Metadata values are shown for reference and cannot be edited.
                    field.editable = false
                }
            }

            val allFields = keptFields + metaFields
            // The value stays a one-item list, matching what firstOrNull read above.
            value.set(listOf(allFields))

            val allFieldNames = allFields.map { it.name }

            // The first section has an empty title and holds the user-entered fields; the second
            // is titled "Site details" and holds the metadata.
            sections = (
                listOf(
                    Section(
                        "",
                        null,
                        null,
                        allFieldNames.filter { !it.startsWith("meta_") }
                    ),
                    Section(
                        "Site details",
                        null,
                        null,
                        allFieldNames.filter { it.startsWith("meta_") }
                    )
                )
            )
        }
    }

}
