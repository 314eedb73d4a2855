/*
 * Base class for survey extensions that add fields to sightings and surveys from a JSON definition
 * asset named after the extension code. Field lists are built from that JSON on each call. Each
 * field's owner is set to the extension, so validate checks only its own fields. load and save
 * keep field values under the code key in the survey's extensionsJSON. The companion list holds
 * one instance of each extension, looked up by code.
 */
package au.org.lorlalor.birdata.extensions

import au.org.lorlalor.birdata.BirdataApplication
import au.org.lorlalor.birdata.extensions.bushfire.BushfireExtension
import au.org.lorlalor.birdata.extensions.mortality.MortalityExtension
import au.org.lorlalor.birdata.extensions.swp.WoodlandNotesExtension
import au.org.lorlalor.birdata.model.FieldOwner
import au.org.lorlalor.birdata.model.Survey
import au.org.lorlalor.birdata.model.field.CompoundField
import au.org.lorlalor.birdata.model.field.Field
import au.org.lorlalor.birdata.util.Util
import au.org.lorlalor.birdata.util.ValidationMessage
import au.org.lorlalor.birdata.view.survey.RecordSurveyViewModel
import au.org.lorlalor.birdata.view.survey.SightingModel
import java.io.IOException
import org.json.JSONObject

abstract class Extension(val code: String) : FieldOwner {
    // Missing asset falls back to an empty definition
    val json = JSONObject( try { Util.loadAsset(BirdataApplication.instance, "data/extensions/$code.json") } catch(e: IOException) { "{}" })
    /**
     * name falls back to code when the definition has no name entry.
     */
    val name = json.optString("name", code)

    open fun sightingFields(sightingEditingContext: SightingModel) : List<Field<*>> =
        if (json.has("sighting_fields")) {
            val fields = ArrayList<Field<*>>()
            val jsonFields = json.getJSONArray("sighting_fields")
            for (j in 0 until  jsonFields.length()) {
                // Entries that sightingField returns null for are skipped, so the list can be
                // shorter than the JSON array.
                sightingField(jsonFields.getJSONObject(j), sightingEditingContext)?.let{
                    fields.add(it)
                }
            }
            fields
        }
        else
            listOf<Field<*>>()

    /**
     * Setting owner lets validate recognise the field as belonging to this extension.
     */
    open fun sightingField(json: JSONObject, sightingEditingContext: SightingModel) : Field<*>? = Field.fromJSON(json)?.also {
        it.owner = this
        it.sightingEditingContext = sightingEditingContext
    }

    /**
     * Builds fields from survey_fields the same way as sightingFields, binding each one to
     * editingContext, which may be null.
     */
    open fun surveyFields(editingContext: RecordSurveyViewModel?) : List<Field<*>> =
        if (json.has("survey_fields")) {
            val fields = ArrayList<Field<*>>()
            val jsonFields = json.getJSONArray("survey_fields")
            for (j in 0 until  jsonFields.length()) {
                surveyField(jsonFields.getJSONObject(j), editingContext)?.let{
                    fields.add(it)
                }
            }
            fields
        }
        else
            listOf<Field<*>>()

    open fun surveyField(json: JSONObject, editingContext: RecordSurveyViewModel?) : Field<*>? = Field.fromJSON(json)?.also {
        it.owner = this
        it.editingContext = editingContext
    }

    /**
     * Hook for subclasses: fields it hides are skipped by validate, together with their children.
     */
    open fun isVisible(field: Field<*>) : Boolean = true

    open fun configure(field: Field<*>) {

    }

    /**
     * Only fields owned by this extension and visible are checked; a compound field's own messages
     * come before its items' messages.
     */
    override fun validate(field: Field<*>): List<ValidationMessage> =
        if (field.owner == this && isVisible(field))
            field.validate() + validateChildren(field)
        else emptyList()

    private fun validateChildren(field: Field<*>) =
        when (field) {
            is CompoundField -> field.value.get()?.indices?.flatMap {
                // Child fields go through validate again, so ownership and visibility filter them
                // too. An item labelled Site 2 turns a message into "Site 2: " plus the message.
                index -> field.value.get()!![index].flatMap { validate(it) }.map { m -> m.prefixed("" + field.labelForItem(index) + ": ") }
            }.orEmpty()
            else -> emptyList()
        }

    open fun validate(model: RecordSurveyViewModel) : List<ValidationMessage> = emptyList()

    open fun handleEditingEvent(event: RecordSurveyViewModel.EditingEvent) {

    }

    /**
     * Does nothing when the survey has no extensionsJSON or no entry for this code.
     */
    fun load(survey: Survey, editingContext: RecordSurveyViewModel) {
        survey.extensionsJSON?.let { json ->
            val extensionJSON = JSONObject(json).optJSONObject(code)
            extensionJSON?.let {
                Field.loadFieldValues(surveyFields(editingContext), it)
            }
        }
    }

    fun save(survey: Survey, editingContext: RecordSurveyViewModel) {
        // Entries of other extensions in the shared JSON are kept, and only this code's entry is
        // replaced; a null extensionsJSON starts from an empty object.
        val json = JSONObject(survey.extensionsJSON ?: "{}")
        json.put(code, Field.saveFieldValues(surveyFields(editingContext)))
        survey.extensionsJSON = json.toString()
    }

    override fun serialize() = "extension:$code"

    /**
     * By default, the submit JSON passes through unchanged.
     */
    open fun prepareJSONForSubmit(json: JSONObject, survey: Survey) : JSONObject {
        return json
    }

    companion object {
        /**
         * The instances are built when the companion is first used, and each loads its definition
         * asset at that point.
         */
        val all = listOf(
            WoodlandNotesExtension(),
            AreaWarningExtension(),
            MortalityExtension(),
            BushfireExtension()
        )

        /**
         * Returns null for a null or unknown code.
         */
        fun get(code: String?) : Extension? = all.find { it.code == code }
    }
}
