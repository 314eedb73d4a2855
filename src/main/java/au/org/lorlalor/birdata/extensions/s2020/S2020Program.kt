/*
 * Customises a shorebird-count survey program. It shows or hides form fields based on sibling
 * toggle values, offers a single survey type, and requires the survey point to fall inside a
 * shared count area. It swaps in custom compound fields for the threat assessment and its
 * disturbances list. Before submit, prepareJSONForSubmit trims or drops the threat-assessment JSON
 * using the same toggles that drive visibility. The companion object rewrites stored surveys to a
 * newer schema and backs up each changed record.
 */
package au.org.lorlalor.birdata.extensions.s2020

import android.content.Context

import au.org.lorlalor.birdata.extensions.Program
import au.org.lorlalor.birdata.model.Lookup
import au.org.lorlalor.birdata.model.Survey
import au.org.lorlalor.birdata.model.field.BooleanField
import au.org.lorlalor.birdata.model.field.CompoundField
import au.org.lorlalor.birdata.model.field.Field
import au.org.lorlalor.birdata.model.field.IntegerField
import au.org.lorlalor.birdata.model.field.OptionField
import au.org.lorlalor.birdata.util.FileStore
import au.org.lorlalor.birdata.util.ValidationMessage
import au.org.lorlalor.birdata.view.survey.RecordSurveyViewModel

import org.json.JSONArray
import org.json.JSONObject

class S2020Program : Program("s2020") {
    override fun isVisible(field: Field<*>): Boolean {
        if (field.name == "surveyType") {
            // Always exclude this field, as there will only be one choice
            return false
        }

        if (field.name == "reportedLegBands") {
            // Shown only when lookedForLegBands holds exactly true; a null editing context or
            // missing field hides it.
            return (field.editingContext?.field("lookedForLegBands")?.jsonValue() == true)
        }

        if (field.name == "coordinatorName") {
            return (field.editingContext?.field("partOfCoordinatedShorebirdAreaCount")?.jsonValue() == true)
        }

        // Children of threatAssessment read toggles from the first item (index 0) of that
        // compound, not from the editing context.
        if (field.parentField?.name == "threatAssessment") {

            if (field.name == "threatsAssessed") return true //Always show the toggle switch

            if (field.name == "disturbances") {
                val threatsAssessed = (field.parentField as? CompoundField)?.field("threatsAssessed", 0)?.jsonValue() == true
                val disturbancesOccurred = (field.parentField as? CompoundField)?.field("disturbancesOccurred", 0)?.jsonValue() == true
                // Both toggles must be true, so an assessed survey with no disturbances keeps the
                // list hidden.
                return threatsAssessed && disturbancesOccurred
            }

            // Every other child of threatAssessment follows the threatsAssessed toggle alone.
            return (field.parentField as? CompoundField)?.field("threatsAssessed", 0)?.jsonValue() == true 
        }

        return super.isVisible(field)
    }
    override fun sharedSiteLayer(model: RecordSurveyViewModel): String {
        return "s2020"
    }
    override fun validate(model: RecordSurveyViewModel): List<ValidationMessage> {
        // Counts the entries in the "s2020" shared-site layer for the point. Missing point info or
        // a missing layer counts as 0, which fails validation.
        val count = model.surveyPointInfo.get()?.sharedSites("s2020")?.length() ?: 0
        return if (count == 0){
            listOf(ValidationMessage("Survey point must lie within a Shorebird Count Area"))
        } else {
            emptyList()
        }
    }

    override fun surveyTypeOptions(): List<Lookup.Item> {
        return listOf(
            Lookup.item("s2020_count", "Shorebird count", null)
        )
    }

    override fun surveyField(json: JSONObject): Field<*>? {
        // getString throws if the field JSON has no name.
        val fieldName = json.getString("name")
        if (fieldName == "threatAssessment") {
            return ThreatsField(json)
        }
        return super.surveyField(json)
    }

    override fun prepareJSONForSubmit(json: JSONObject, survey: Survey): JSONObject {

        // getJSONObject throws if "s2020" or "threat_assessment" is absent, so the submit JSON
        // must already hold both.
        val s2020_data = json.getJSONObject("s2020")
        val threat_assessment = s2020_data.getJSONObject("threat_assessment")

        // optBoolean reads a missing toggle as false, which drops the whole assessment.
        if (!threat_assessment.optBoolean("threats_assessed")){
            s2020_data.remove("threat_assessment")
        } else {
            // Disturbances entered before the toggle was turned off are replaced by an empty
            // array. The two toggle keys are then removed from the submitted object.
            if (!threat_assessment.optBoolean("disturbances_occurred")){
                threat_assessment.put("disturbances", JSONArray())
            }
            threat_assessment.remove("disturbances_occurred")
            threat_assessment.remove("threats_assessed")
        }

        // The input object is modified in place and returned.
        return json
    }

    class DisturbancesField(json:JSONObject) : CompoundField(json) {
        override fun hintForItem(index: Int): String {
            return if (isSpecified(index)) "" else "(Required)"
        }

        fun isSpecified(index: Int): Boolean {
            val threatField = field("threat", index)
            // An item counts as specified once its threat option has a value; the count and
            // distance are not checked here.
            return threatField?.value?.get() != null
        }

        override fun formattedValueForItem(index: Int): String {
            val threat = (field("threat", index) as? OptionField)?.value?.get()
            val count = (field("shorebirdsDisturbedCount", index) as? IntegerField)?.value?.get()
            val distance = (field("flightInitiationDistanceInMetres", index) as? IntegerField)?.value?.get()
            // For example, threat name X, count 3 and distance 40 give "X, 3, 40 m". If any part
            // is null, the result is an empty string.
            return if (threat != null && count != null && distance != null) {
                "${threat.name}, $count, $distance m"
            } else {
                ""
            }
        }

        override fun validate(): List<ValidationMessage> {
            // This runs only when disturbancesOccurred in the parent's first item is true. It
            // returns at the first unspecified item, so at most one message is produced and
            // super.validate is skipped.
            if (((parentField as? CompoundField)?.field("disturbancesOccurred", 0) as? BooleanField)?.value?.get() == true) {
                for (ii in 0 until this.itemCount()) {
                    if (!isSpecified(ii)) {
                        return listOf(ValidationMessage("${labelForItem(ii)} is required"))
                    }
                }
            }
            return super.validate()
        }
    }

    class ThreatsField(json:JSONObject) : CompoundField(json) {
        override fun formattedValueForItem(index: Int): String {
            val field = field("threatsAssessed", index)
            // A missing or non-boolean field reads as "Not assessed".
            return if ((field as? BooleanField)?.value?.get() ?: false) "Assessed" else "Not assessed"
        }

        override fun createField(json: JSONObject): Field<*>? {
            // Allows us to customise bits of the compound field.
            if (json.getString("name") == "disturbances") {
                // The nested disturbances list becomes a DisturbancesField so that its hints,
                // summaries and validation apply.
                return DisturbancesField(json)
            }

            return super.createField(json)
        }
    }

    companion object {

        /** Used to upgrade survey records that exist on device to a newer schema. */
        fun migrateSurveys(ctx: Context, oldVersion: String, newVersion: String,  migrator: (JSONObject) -> Boolean) {
            // For example, old "1" and new "2" give "-v1to2", so record "abc" is backed up as
            // "abc-v1to2".
            val suffix = "-v" + oldVersion + "to" + newVersion
            val backup = FileStore.withName(ctx, "survey-backup")
            for (name in listOf("incomplete-surveys", "pending-surveys")) {
                val surveys = FileStore.withName(ctx, name)
                for (id in surveys.keySet()) {
                    // Ids with no stored value are skipped.
                    val raw = surveys.get(id) ?: continue
                    val surveyJSON = JSONObject(raw)
                    // Only records the migrator reports as handled are rewritten, indented by 2.
                    // Their original raw text is then saved to the backup store.
                    if (migrator(surveyJSON)) {
                        surveys.put(id, surveyJSON.toString(2))
                        backup.put("$id$suffix", raw)
                    }
                }
            }
        }

        @JvmStatic
        fun migrate202601(ctx: Context, oldVersion: String, newVersion: String) {
            migrateSurveys(ctx, oldVersion, newVersion) { migrateSurveyJSON202601(it) }
        }


        fun migrateSurveyJSON202601(surveyJSON: JSONObject): Boolean {
            // Returns false when there is no survey or s2020 object, so the record is neither
            // rewritten nor backed up.
            val survey = surveyJSON.optJSONObject("survey") ?: return false
            val s2020 = survey.optJSONObject("s2020") ?: return false
            // optInt yields 0 for missing keys, so absent counts add nothing to the sum.
            val peopleCount = s2020.optInt("disturbance_people_count")
            val dogOffLeadCount = s2020.optInt("disturbance_dogs_off_lead_count")
            val dogOnLeadCount = s2020.optInt("disturbance_dogs_on_lead_count")
            val watercraftAnchored = s2020.optInt("disturbance_watercraft_at_anchor_count")
            val watercraftMoving = s2020.optInt("disturbance_watercraft_moving_count")
            val vehicleCount = s2020.optInt("disturbance_vehicles_count")
            // For example, 2 people and 1 moving boat sum to 3, which builds an assessment with
            // watercraft_count 1 (anchored plus moving). When every count is zero, no assessment
            // is built, but the function still returns true, so the record is rewritten and backed
            // up.
            if (peopleCount + dogOffLeadCount + dogOnLeadCount + watercraftAnchored + watercraftMoving + vehicleCount > 0) {
                // Categories with no old equivalent are set to 0 or "none". The assessment is
                // marked as done, with no disturbance entries.
                val ta = JSONObject()
                    .put("threats_assessed", true)
                    .put("people_count", peopleCount)
                    .put("dog_off_lead_count", dogOffLeadCount)
                    .put("dog_on_lead_count", dogOnLeadCount)
                    .put("watercraft_count", watercraftMoving + watercraftAnchored)
                    .put("off_road_vehicle_count", vehicleCount)
                    .put("aircraft_count", 0)
                    .put("hang_or_paraglider_count", 0)
                    .put("drone_count", 0)
                    .put("fox_count", 0)
                    .put("cat_count", 0)
                    .put("horse_or_stock_count", 0)
                    .put("bird_of_prey_count", 0)
                    .put("human_footprints_coverage", "none")
                    .put("dog_prints_coverage", "none")
                    .put("off_road_vehicle_tracks_coverage", "none")
                    .put("fox_prints_coverage", "none")
                    .put("cat_prints_coverage", "none")
                    .put("horse_stock_prints_coverage", "none")
                    .put("disturbances_occurred", false)
                    .put("disturbances", JSONArray());

                // This replaces any existing threat_assessment. The old disturbance_* keys stay in
                // place.
                s2020.put("threat_assessment", ta)
            }
            return true
        }
    }
}
