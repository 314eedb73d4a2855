/*
 * Customises survey recording for the "biby" program through hooks the host calls: isVisible and
 * validate for each field, handleEditingEvent when the survey point or program changes,
 * surveyField while fields are built, and prepareJSONForSubmit when the survey is sent. A survey
 * point counts as an existing biby site when its stored JSON has a "biby" key. That check decides
 * three things: whether siteType is shown, whether site-condition answers are prefilled from the
 * point, and whether a site type is submitted. The "project" text field decides whether
 * site-condition answers are required, both in validation and in the hint shown by
 * SiteConditionFieldView.
 */
package au.org.lorlalor.birdata.extensions.biby

import android.content.Context
import android.os.Handler
import android.util.AttributeSet

import au.org.lorlalor.birdata.BirdataApplication
import au.org.lorlalor.birdata.extensions.Program
import au.org.lorlalor.birdata.model.Lookup
import au.org.lorlalor.birdata.model.Survey
import au.org.lorlalor.birdata.model.field.CompoundField
import au.org.lorlalor.birdata.model.field.Field
import au.org.lorlalor.birdata.model.field.MultiOptionField
import au.org.lorlalor.birdata.model.field.OptionField
import au.org.lorlalor.birdata.model.field.TextField
import au.org.lorlalor.birdata.util.FileStore
import au.org.lorlalor.birdata.util.ValidationMessage
import au.org.lorlalor.birdata.util.computeWhileAttached
import au.org.lorlalor.birdata.util.toList
import au.org.lorlalor.birdata.util.toListOfJSONObjects
import au.org.lorlalor.birdata.view.field.CompoundFieldDetailView
import au.org.lorlalor.birdata.view.field.CompoundFieldView
import au.org.lorlalor.birdata.view.survey.RecordSurveyViewModel

import java.util.Calendar
import java.util.Date

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BibyProgram : Program("biby") {
    /**
     * Returning false hides a field. A field that passes every rule here still goes through the
     * base visibility rules at the end. Sibling lookups use field.indexInParent, so each row of a
     * compound field is judged by its own answers.
     */
    override fun isVisible(field: Field<*>): Boolean {
        val context = field.editingContext
        val parent = field.parentField

        if (parent is CompoundField && parent.name == "siteCondition") {
            if (field.name == "siteType") {
                // siteType is hidden for an existing biby site; prepareJSONForSubmit also sends a
                // site type only when the point has no biby data.
                return !isExistingBibySite(context)
            } else if (field.name == "otherFeedDescription") {
                // otherFeedDescription is shown only when the feedTypes selection in the same row
                // includes code "other". A missing field or an empty value hides it.
                val feedTypesField = parent.field("feedTypes", field.indexInParent) as? MultiOptionField
                return feedTypesField?.value?.get()?.any { it.code == "other" } ?: false
            }
        }

        if (parent is CompoundField && parent.name == "nestBoxes") {
            if (field.name == "occupantSpeciesId") {
                val occupantTypeField = parent.field("occupantType", field.indexInParent)
                // occupantType is filled in by updateSiteConditionFromSite when answers are
                // prefilled, so the species or description field shows up for restored nest boxes.
                return occupantTypeField?.jsonValue() == "bird"
            }
            else if (field.name == "occupantDescription") {
                val occupantTypeField = parent.field("occupantType", field.indexInParent)
                return occupantTypeField?.jsonValue() == "other"
            }
        }

        if (parent !is CompoundField) {
            if (field.editingContext != null) {
                //this is a top-level survey field
                if (field.name == "durationInMinutes") {
                    // durationInMinutes is shown only for a "week" period; for "20_minutes" the
                    // subscriber set up in surveyField fills it with 20.
                    if (context?.field("surveyPeriod")?.jsonValue() != "week") {
                        return false
                    }
                }
                // surveyType and waterLevel are never shown for top-level fields;
                // surveyTypeOptions offers a single option.
                if (field.name == "surveyType") {
                    return false
                }
                if (field.name == "waterLevel") {
                    return false
                }
            }

            if (field.sightingEditingContext != null) { //this is a sighting field
                //setup aggressive interaction visibility
                if (field.name == "aggressiveInteraction" || field.name == "targetSpecies"
                    || field.name == "interactionReason" || field.name == "interactionOutcome") {
                    // The comparison is strictly with true, so a null or unanswered
                    // interactionObserved hides all four fields.
                    val visible: Boolean = field.sightingEditingContext?.field("interactionObserved")?.jsonValue() == true
                    if (!visible) return false
                }

                if (field.name == "interactionReason" || field.name == "interactionOutcome") {
                    // Reason and outcome also need aggressiveInteraction, which matches
                    // prepareJSONForSubmit copying them only for aggressive interactions.
                    val visible: Boolean = field.sightingEditingContext?.field("aggressiveInteraction")?.jsonValue() == true
                    if (!visible) return false
                }
            }
        }

        return super.isVisible(field)
    }

    /**
     * Any null along the chain (no context, no point info, no JSON) counts as not an existing
     * site.
     */
    private fun isExistingBibySite(context: RecordSurveyViewModel?): Boolean {
        val surveyPoint = context?.surveyPointInfo?.get()?.surveyPoint
        return surveyPoint?.jsonData?.json?.has("biby") ?: false
    }

    override fun customiseCompoundFieldRows(field: CompoundField, rows: List<CompoundFieldDetailView.Row>): List<CompoundFieldDetailView.Row> {
        if (field.name == "siteCondition" && isExistingBibySite(field.editingContext)) {
            // The review message appears only when answers were prefilled from an existing site.
            return listOf(CompoundFieldDetailView.Row.Info("Please review your previous answers below and update any information that has changed since your last survey.", "biby_review_message")) + rows
        }
        else {
            return rows
        }
    }

    private fun updateSiteConditionFromSite(editingContext: RecordSurveyViewModel?) {
        if (isExistingBibySite(editingContext)) {
            // The answers are read from biby.site_condition of the selected survey point's stored
            // JSON. If they are missing, nothing is prefilled.
            val siteCondition = editingContext?.surveyPointInfo?.get()?.surveyPoint?.jsonData?.json?.optJSONObject("biby")?.optJSONObject("site_condition")

            val siteConditionField = editingContext?.field("siteCondition") as? CompoundField

            if (siteCondition != null && siteConditionField != null) {

                siteConditionField.sections = siteConditionField.sections

                listOf("dog_frequency", "cat_frequency", "aviary_bird_frequency").forEach {
                    // A "<key>_new" value replaces "<key>" before copying. For example,
                    // dog_frequency "rarely" with dog_frequency_new "often" prefills "often". The
                    // put writes into the point's own stored JSON object.
                    if (siteCondition.has(it + "_new")) {
                        siteCondition.put(it, siteCondition.get(it + "_new"))
                    }
                }

                (siteConditionField.value.get()?.firstOrNull() ?: emptyList()).forEach {
                    // Only the first row of siteCondition is filled. A child field is set only
                    // when its jsonKey exists in the stored object; other children keep their
                    // current values.
                    if (siteCondition.has(it.jsonKey)) {
                        it.jsonValue(siteCondition.get(it.jsonKey))
                    }
                }

                val nestBoxesField = siteConditionField.field("nestBoxes", 0)
                if (nestBoxesField is CompoundField) {
                    // Stored nest boxes carry no occupant type, so it is derived for each item: a
                    // species id gives "bird", otherwise a description gives "other", otherwise
                    // "none". fixNestBoxes reverses this on submit.
                    for (index in 0 until nestBoxesField.itemCount()) {
                        val occupantSpeciesId = nestBoxesField.field("occupantSpeciesId", index)?.value?.get()
                        if (occupantSpeciesId != null) {
                            nestBoxesField.field("occupantType", index)?.jsonValue("bird")
                        }
                        else {
                            val occupantDescription = nestBoxesField.field("occupantDescription", index)?.value?.get()
                            if (occupantDescription != null) {
                                nestBoxesField.field("occupantType", index)?.jsonValue("other")
                            }
                            else {
                                nestBoxesField.field("occupantType", index)?.jsonValue("none")
                            }
                        }
                    }
                }
            }
        }
    }

    override fun handleEditingEvent(event: RecordSurveyViewModel.EditingEvent) {
        when(event) {
            is RecordSurveyViewModel.SurveyPointChangedEvent -> {
                updateSiteConditionFromSite(event.editingContext)
            }
            is RecordSurveyViewModel.ProgramChangedEvent -> {
                // On a program change, a point without biby data is cleared instead of being kept
                // with nothing to prefill.
                if (isExistingBibySite(event.editingContext)) {
                    updateSiteConditionFromSite(event.editingContext)
                }
                else {
                    event.editingContext.clearSurveyPoint()
                }

            }
        }
    }

    override fun validate(field: Field<*>): List<ValidationMessage> {
        if (field.name == "surveyPeriod" && field is OptionField) {
            val option = field.value.get()
            if (option?.code == "week") {
                val startDate = field.editingContext?.startDate?.value?.get()
                if (startDate != null) {
                    // Adds 7 days to the start date and rejects the result if it lies in the
                    // future. For example, a start 3 days ago gives a date 4 days ahead, so an
                    // error is returned. A start exactly 7 days ago passes.
                    val cal = Calendar.getInstance()
                    cal.setTime(startDate.date())
                    cal.add(Calendar.DATE, 7)
                    if (cal.time.after(Date())) {
                        return listOf(ValidationMessage("For a weekly survey period, start date must be at least a week ago"))
                    }
                }
            }
        }

        if (field.name == "siteCondition" && field is CompoundField) {

            // Each child of the first row is checked through this same method, and only the first
            // failure is returned, prefixed. When no child fails, an empty list is returned and
            // the base validation of the compound field itself is not run.
            field.value.get()?.first()?.forEach { f ->
                val result = validate(f)
                if (!result.isEmpty()) {
                    return listOf(ValidationMessage("Site/garden details: " + result.first().message))
                }
            }
            return listOf()
        }

        if (field.parentField?.name == "siteCondition" && !isSiteConditionRequired(field.editingContext)) {
            // When site condition is optional, only the "not been specified." messages are
            // dropped; any other failure of a child field is still reported.
            return super.validate(field).filter { !it.message.endsWith("not been specified.") }
        }
        else {
            return super.validate(field)
        }
    }

    override fun prepareJSONForSubmit(json: JSONObject, survey: Survey): JSONObject {
        // The same json object is changed and returned. Any missing key read with a get* call
        // raises JSONException, which is rethrown as RuntimeException.
        try {
            val biby = json.getJSONObject("biby");
            val siteCondition = biby.getJSONObject("site_condition")

            if (biby.optString("project") == "No project") {
                // With org.json, putting null removes the key, so "No project" is sent as no
                // project at all.
                biby.put("project", null)
            }

            //populate the survey interaction json
            val interactions = JSONArray()
            val sightings = json.getJSONArray("sightings")
            // Each sighting with interaction_observed adds one interaction: initiator is the
            // sighting's species_id and target is its target_species. The sighting's biby object
            // is then removed whether or not it added one.
            sightings.toListOfJSONObjects().forEach {
                val sightingBiby = it.getJSONObject("biby")
                if (sightingBiby.optBoolean("interaction_observed")) {
                    val interaction = JSONObject()
                    interaction.put("initiator_species_id", it.getInt("species_id"))
                    interaction.put("target_species_id", sightingBiby.getInt("target_species"))
                    val aggressive = sightingBiby.optBoolean("aggressive_interaction")
                    interaction.put("aggressive", aggressive)
                    if (aggressive) {
                        interaction.put("possible_reason", sightingBiby.get("interaction_reason"))
                        interaction.put("outcome", sightingBiby.get("interaction_outcome"))
                    }
                    interactions.put(interaction)
                }

                //don't need to send these as they are now on the survey
                it.remove("biby")
            }

            json.getJSONObject("biby").put("interactions", interactions)
            fixNestBoxes(siteCondition.getJSONArray("nest_boxes"))
            // site_type is taken out of site_condition and only reappears as the site's "type"
            // when the point has no biby data.
            val siteType = siteCondition.optString("site_type", null)
            siteCondition.remove("site_type")
            val siteJson = JSONObject()

            // Only an id above zero is sent; with id 0 the site object has no survey_point_id.
            if (survey.surveyPoint.id > 0) siteJson.put("survey_point_id", survey.surveyPoint.id)
            if (survey.surveyPoint.jsonData?.json?.has("biby") != true) siteJson.put("type", siteType)


            siteCondition.put("site", siteJson)
            return json
        }
        catch (ex: JSONException) {
            throw RuntimeException(ex)
        }
    }

    /**
     * Only the occupant field that matches occupant_type is kept, and both are dropped for any
     * other type. occupant_type itself is always removed. Items that are not JSON objects are left
     * alone.
     */
    private fun fixNestBoxes(nestBoxes: JSONArray) {
        nestBoxes.toList().forEach {
            if (it is JSONObject) {
                val occupantType = it.optString("occupant_type")
                if (occupantType == "bird") {
                    it.remove("occupant_description")
                }
                else if (occupantType == "other") {
                    it.remove("occupant_species_id")
                }
                else {
                    it.remove("occupant_description")
                    it.remove("occupant_species_id")
                }
                it.remove("occupant_type")
            }

        }
    }

    private fun jsonEquals(a: Any?, b: Any?): Boolean {
        // JSONObject.NULL.equals also accepts Kotlin null, so a missing key read by opt and an
        // explicit JSON null compare equal.
        if (JSONObject.NULL == a) {
            return JSONObject.NULL == b
        }
        if (JSONObject.NULL == b) {
            return JSONObject.NULL == a
        }
        if (a is String && b is String) {
            return a == b
        }
        if (a is Number && b is Number) {
            // Numbers are compared with equals, so Integer 1 and Long 1 are not equal here.
            return a == b
        }
        if (a is Boolean && b is Boolean) {
            return a == b
        }
        if (a is JSONObject && b is JSONObject) {
            // Objects are compared over the union of both key sets, so a key present on one side
            // only must hold null on the other.
            val keys = (a.keys().asSequence() + b.keys().asSequence()).toSet()
            return keys.all { jsonEquals(a.opt(it), b.opt(it)) }
        }
        if (a is JSONArray && b is JSONArray) {
            return a.length() == b.length() && (0 until a.length()).all { jsonEquals(a.get(it), b.get(it)) }
        }

        return false
    }

    override fun surveyField(json: JSONObject): Field<*>? {
        if (json.optString("name") == "siteCondition") {
            // siteCondition gets the placeholder-adjusting subclass, and its owner is set to this
            // program.
            val field = SiteConditionField(json)
            field.owner = this
            return field
        }
        else {
            val field = super.surveyField(json) ?: return null

            if (field.name == "experience") {
                //restore the last stored experience value and store it again whenever it changes
                val store = FileStore.withName(BirdataApplication.instance, "misc")
                // The value is restored as soon as the field is built. The subscription is posted
                // to the current thread's looper, and only string values are saved, so clearing
                // the field never erases the stored value.
                field.jsonValue(store.get("biby.experience"))

                Handler().post {
                    field.value.subscribe {
                        val value = field.jsonValue() as? String
                        if (value != null) {
                            store.put("biby.experience", value)
                        }
                    }
                }
            }

            if (field.name == "surveyPeriod" && field is OptionField) {
                Handler().post {
                    field.value.subscribe {
                        val editingContext = field.editingContext
                        if (editingContext != null) {
                            // Selecting "20_minutes" sets the duration to 20. Other choices leave
                            // the duration as it was.
                            if (it != null && it.code == "20_minutes") {
                                editingContext.durationInMinutes.value.set(20)
                            }
                        }
                    }
                }
            }

            return field
        }
    }

    override fun surveyTypeOptions(): List<Lookup.Item> {
        return listOf(Lookup.SURVEY_TYPE.itemByCode("incidental_search"))
    }

    override fun sharedSiteLayer(model: RecordSurveyViewModel): String? {
        // Returning null means biby offers no shared site layer.
        return null
    }

    //Compound field that replaces the "(Required)" placeholder of its child fields
    class SiteConditionField(json: JSONObject) : CompoundField(json) {
        /**
         * Only the exact placeholder "(Required)" is changed: option fields get "Select…", all
         * other fields get an empty placeholder.
         */
        override fun createField(json: JSONObject): Field<*>? {
            val field = super.createField(json)
            if (field != null) {
                when(field.placeholder) {
                    "(Required)" -> {
                        if (field is OptionField) {
                            field.placeholder = "Select…"
                        }
                        else field.placeholder = ""
                    }
                }
            }
            return field
        }
    }

    /**
     * The hint is computed while the view is attached, from the same project rule that validate
     * uses.
     */
    class SiteConditionFieldView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
    ) : CompoundFieldView(context, attrs, defStyleAttr) {
        init {
            computeWhileAttached {
                //hint shows whether the site condition is optional, still required or complete
                if (!isSiteConditionRequired(field?.editingContext)) {
                    binding.fieldValue.hint = "(Optional)"
                }
                else {
                    // If there is no field or context, messages is null and the hint falls through
                    // to "Edit…".
                    val messages = field?.let { it.editingContext?.validate(it) }
                    if (messages != null && messages.isNotEmpty()) {
                        binding.fieldValue.hint = "(Required)"
                    }
                    else {
                        binding.fieldValue.hint = "Edit…"
                    }
                }
            }
        }
    }
}

/**
 * Site condition is required unless the project text is exactly "Birds in Schools". A null
 * context, a non-text field or an empty value all count as required.
 */
fun isSiteConditionRequired(editingContext: RecordSurveyViewModel?): Boolean {
    val projectField: TextField? = editingContext?.field("project") as? TextField
    val project: String? = projectField?.value?.get()
    return project != "Birds in Schools"
}
