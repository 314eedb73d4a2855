/*
 * Configures a single-species survey program whose form shows or hides questions by earlier
 * answers and reshapes the answers for upload. surveyField builds the fields, isVisible decides
 * which fields show, and handleEditingEvent refreshes visibility when a controlling answer
 * changes. When a survey point is chosen, the location name becomes a grid cell ID, and remembered
 * answers are restored if the point is near the last one. willSubmit stores those answers and
 * coordinates in a file store, and the next SurveyPointChangedEvent reads them back.
 * prepareJSONForSubmit nulls answers from hidden branches, flattens the feed-tree list and copies
 * the observation time to the top-level start time.
 */
package au.org.lorlalor.birdata.extensions.segbc

import au.org.lorlalor.birdata.BirdataApplication
import au.org.lorlalor.birdata.extensions.Program
import au.org.lorlalor.birdata.model.Lookup
import au.org.lorlalor.birdata.model.Species
import au.org.lorlalor.birdata.model.Survey
import au.org.lorlalor.birdata.model.SurveyPoint
import au.org.lorlalor.birdata.model.field.BooleanField
import au.org.lorlalor.birdata.model.field.CompoundField
import au.org.lorlalor.birdata.model.field.Field
import au.org.lorlalor.birdata.model.field.LocalTimeField
import au.org.lorlalor.birdata.model.field.MultiOptionField
import au.org.lorlalor.birdata.model.field.OptionField
import au.org.lorlalor.birdata.spatial.UTM
import au.org.lorlalor.birdata.util.FileStore
import au.org.lorlalor.birdata.util.LocalTime
import au.org.lorlalor.birdata.util.ValidationMessage
import au.org.lorlalor.birdata.view.survey.RecordSurveyViewModel
import au.org.lorlalor.birdata.view.survey.RecordSurveyViewModel.EditingEvent
import au.org.lorlalor.birdata.view.survey.RecordSurveyViewModel.FieldChangedEvent
import au.org.lorlalor.birdata.view.survey.RecordSurveyViewModel.SurveyPointChangedEvent

import org.json.JSONArray
import org.json.JSONObject

/**
 * The code "segbc" passed here must match the code checked in surveyPointVisible and the one
 * FeedTreesParentField looks up with Program.get.
 */
class SEGBCProgram() : Program("segbc") {

    /**
     * Both this list and the blank-search list hold only the one species, so no other species can
     * be picked or searched.
     */
    override fun availableSpecies(surveyViewModel: RecordSurveyViewModel): List<Species> {
        return listOf(glossyBlackCockatoo)
    }

    override fun speciesForBlankSearch(surveyViewModel: RecordSurveyViewModel): List<Species> {
        return listOf(glossyBlackCockatoo)
    }

    /**
     * FeedTreesParentField.createField sends its child definitions back through this method, so
     * nested fields also get their owner set and the observationTime default.
     */
    override fun surveyField(json: JSONObject): Field<*>? {
        val field = when (json.optString("name")) {
            "feedTreesParent" -> FeedTreesParentField(json)
            else -> super.surveyField(json)
        }
        field?.owner = this

        when (field?.name) {
            "observationTime" -> {
                if (field is LocalTimeField) {
                    // The current time is filled in only when the field has no value, so a time
                    // already loaded is kept.
                    if (field.value.get() == null) {
                        field.value.set(LocalTime.now())
                    }
                }
            }
        }
        return field
    }

    /**
     * Visibility is a chain: treeObserved shows treeCount and treesHaveCones, then
     * treesHaveChewingsOrFeeding, then feedTreesParent and feedTreeCount. The recursive isVisible
     * calls hide a whole branch under a hidden parent even if the parent's stored value is still
     * true. For example, with treeObserved false and treesHaveCones true, treesHaveCones is
     * hidden, so the chewings question and feedTreeCount are hidden too.
     */
    override fun isVisible(field: Field<*>): Boolean {
        when (field.name) {
            "allSpeciesRecorded" -> {
                return false
            }
            "isPrivate" -> {
                return false
            }
            "surveyType" -> {
                return false
            }
            "breedingActivity" -> {
                return false
            }
            "startTime" -> {
                return false
            }
            "durationInMinutes" -> {
                return false
            }
            "siteName" -> {
                return false
            }
            "treeCount" -> {
                // A missing editing context, a missing field or a null value all count as false,
                // so the field is hidden.
                val treeObservedField = field.editingContext?.let { it.field("treeObserved") as? BooleanField }
                return treeObservedField?.value?.get() ?: false
            }
            "treesHaveChewingsOrFeeding" -> {
                val treesHaveConesField = field.editingContext?.let { it.field("treesHaveCones") } as? BooleanField
                return if (treesHaveConesField != null && isVisible(treesHaveConesField)) treesHaveConesField.value.get() ?: false else false
            }
            "treesHaveCones" -> {
                val treeObservedField = field.editingContext?.let { it.field("treeObserved") as? BooleanField }
                return treeObservedField?.value?.get() ?: false
            }
            "feedTreesParent" -> {
                val treesHaveChewingsOrFeedingField = field.editingContext?.let { it.field("treesHaveChewingsOrFeeding") } as? BooleanField
                return if (treesHaveChewingsOrFeedingField != null && isVisible(treesHaveChewingsOrFeedingField)) treesHaveChewingsOrFeedingField.value.get() ?: false else false
            }
            "feedTreeCount" -> {
                val treesHaveChewingsOrFeedingField = field.editingContext?.let { it.field("treesHaveChewingsOrFeeding") } as? BooleanField
                return if (treesHaveChewingsOrFeedingField != null && isVisible(treesHaveChewingsOrFeedingField)) treesHaveChewingsOrFeedingField.value.get() ?: false else false
            }
            "waterSourceDescription" -> {
                // The field shows for any chosen option except the one with code "none"; no choice
                // keeps it hidden.
                val waterSourceField = field.editingContext?.let { it.field("waterSource") as? OptionField }
                return waterSourceField?.value?.get()?.let { it.code != "none" } ?: false
            }
            "otherWeatherCondition" -> {
                val weatherConditionsField = field.editingContext?.let { it.field("weatherConditions") as? MultiOptionField }
                // The field shows when any selected weather option has the code "other".
                return weatherConditionsField?.value?.get()?.any { it.code == "other" } ?: false
            }
            "waterLevel" -> {
                return false
            }
            else -> return super.isVisible(field)
        }
    }

    /**
     * Only the grid survey type is offered.
     */
    override fun surveyTypeOptions(): List<Lookup.Item> {
        return listOf(Lookup.lookup("survey_type").itemByCode("grid_survey"))
    }

    /**
     * isVisible is only asked again when updateFieldVisibility runs, so every field that another
     * field's visibility depends on has to be listed here. A new dependency needs its controlling
     * field added.
     */
    override fun handleEditingEvent(event: EditingEvent) {
        when (event) {
            is FieldChangedEvent -> {
                when (event.field.name) {
                    "treeObserved" -> {
                        event.editingContext.updateFieldVisibility()
                    }
                    "treesHaveChewingsOrFeeding" -> {
                        event.editingContext.updateFieldVisibility()
                    }
                    "treesHaveCones" -> {
                        event.editingContext.updateFieldVisibility()
                    }
                    "waterSource" -> {
                        event.editingContext.updateFieldVisibility()
                    }
                    "weatherConditions" -> {
                        event.editingContext.updateFieldVisibility()
                    }
                    "observationTime" -> {
                        val observationField = event.field
                        val startTimeField = event.editingContext.startTime
                        if (observationField is LocalTimeField) {
                            // The start time is hidden, so it is kept equal to the visible
                            // observation time, and it is only set when the two differ.
                            if (startTimeField.value.get() != observationField.value.get()) {
                                startTimeField.value.set(observationField.value.get())
                            }
                        }
                    }
                }
            }

            is SurveyPointChangedEvent -> {
                // The record here is the one written by willSubmit. If none exists, info is null
                // and no answers are restored.
                val infoFilestore = FileStore.withName(BirdataApplication.instance, "misc")
                val infoData = infoFilestore.get("segbc_info")
                val info = infoData?.let { JSONObject(it) }

                val pointInfo = event.editingContext.surveyPointInfo.get()
                if (pointInfo != null) {
                    val lat = pointInfo.lat
                    val lon = pointInfo.lon
                    val gridId = UTM.INSTANCE.gridCellID(lat, lon, 1000.0)
                    // A null grid ID leaves the existing location name unchanged.
                    if (gridId != null) {
                        event.editingContext.locationName.value.set(gridId)
                    }

                    // optDouble gives NaN for a missing or non-numeric key, and takeUnless turns
                    // that into null so the restore is skipped.
                    val lastLat = info?.optDouble("last_lat")?.takeUnless { it.isNaN() }
                    val lastLon = info?.optDouble("last_lon")?.takeUnless { it.isNaN() }
                    if (info != null && lastLat != null && lastLon != null) {
                        // Reuse the previously submitted values when the new point is close to the last one
                        if (Math.abs(lastLat - lat) < 0.02 && Math.abs(lastLon - lon) < 0.02) {
                            // This list must match the keys written in willSubmit.
                            val keys = listOf(
                                    "experience",
                                    "weatherConditions",
                                    "otherWeatherCondition",
                                    "siteArrivalTime",
                                    "observers")

                            for (key in keys) {
                                // Absent or JSON-null keys are skipped, so a field's current value
                                // is not cleared.
                                if (info.has(key) && !info.isNull(key)) {
                                    val field = event.editingContext.field(key)
                                    if (field != null) {
                                        field.jsonValue(info[key])
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun validate(field: Field<*>): List<ValidationMessage> {
        // Equal times pass. An arrival of 09:30 with an observation time of 09:15 gives the error.
        if (field.name == "siteArrivalTime" && field is LocalTimeField) {
            val time = field.value.get()
            val observationTimeField = field.editingContext?.let { it.field("observationTime") as? LocalTimeField }
            val observationTime = observationTimeField?.value?.get()
            if (time != null && observationTime != null && observationTime < time) {
                return listOf(ValidationMessage("Site arrival time must not be after observation time"))
            }
        }

        // The counts are compared by their positions in each field's own option list, not by
        // value, so the two lists must be in the same order. For example, treeCount at index 1 and
        // feedTreeCount at index 2 fails. A hidden feed count is never checked.
        if (field.name == "feedTreeCount" && field is OptionField && isVisible(field)) {
            val feedTreeCount = field.value.get()
            val treeCountField = field.editingContext?.let { it.field("treeCount") as? OptionField }
            val treeCount = treeCountField?.value?.get()

            if (treeCountField != null && treeCount != null && feedTreeCount != null) {
                val treeCountIndex = treeCountField.options.indexOf(treeCount)
                val feedTreeCountIndex = field.options.indexOf(feedTreeCount)
                if (feedTreeCountIndex > treeCountIndex) {
                    return listOf(ValidationMessage("Number of of she-oaks with chewings or Glossies feeding in them cannot be more than the number of she-oaks observed"))
                }
            }
        }
        // The base validation runs only when neither rule above has returned an error.
        return super.validate(field)
    }

    /**
     * Each submit replaces the previous "segbc_info" record with the current answers. The next
     * SurveyPointChangedEvent reads that record to restore answers.
     */
    override fun willSubmit(surveyViewModel: RecordSurveyViewModel) {
        val info = JSONObject()

        val keys = listOf(
                "experience",
                "weatherConditions",
                "otherWeatherCondition",
                "siteArrivalTime",
                "observers")

        for (key in keys) {
            val field = surveyViewModel.field(key)
            // org.json removes a key when it is put with null, so a missing field or a null value
            // leaves no key behind.
            info.put(key, field?.jsonValue())
        }

        val pointInfo = surveyViewModel.surveyPointInfo.get()
        // Without a survey point no coordinates are stored, and the next restore is skipped.
        if (pointInfo != null) {
            info.put("last_lat", pointInfo.lat)
            info.put("last_lon", pointInfo.lon)
        }

        val infoFilestore = FileStore.withName(BirdataApplication.instance, "misc")
        infoFilestore.put("segbc_info", info.toString())
    }

    override fun prepareJSONForSubmit(json: JSONObject, survey: Survey): JSONObject {

        // getJSONObject throws if the payload has no "segbc" object.
        val program = json.getJSONObject("segbc")

        // The clearing steps run in order, and each later check sees the earlier nulls. With
        // tree_observed false, trees_have_cones becomes null and reads as false, so the chewings
        // answer is cleared, feed_tree_count is nulled and feed_trees becomes an empty array.
        if (!program.optBoolean("tree_observed")) {
            program.put("tree_count", null)
            program.put("trees_have_chewings_or_feeding", null)
            program.put("trees_have_cones", null)
        }

        // The feeding answer is hidden unless the trees have cones.
        if (!program.optBoolean("trees_have_cones")) {
            program.put("trees_have_chewings_or_feeding", null)
        }

        if (program.optBoolean("trees_have_chewings_or_feeding")) {
            // Only reached when the cones and feeding answers are yes. The nested feed_trees list is
            // lifted to the program level, and the wrapper is removed below.
            val feedTreesParent = program.getJSONObject("feed_trees_parent")
            // This throws if the wrapper object or its feed_trees entry is missing.
            program.put("feed_trees", feedTreesParent.get("feed_trees"))
        }
        else {
            program.put("feed_tree_count", null)
            program.put("feed_trees", JSONArray())
        }

        // This has to run before observation_time is removed below, and get throws if it is
        // absent.
        json.put("start_time", program.get("observation_time"))

        program.remove("tree_observed")
        program.remove("feed_trees_parent")
        program.remove("observation_time")

        // These two values are always sent as false because isVisible hides both fields.
        json.put("all_species_recorded", false)
        json.put("is_private", false)
        return json
    }

    /**
     * Only survey points of this program are shown.
     */
    override fun surveyPointVisible(surveyPoint: SurveyPoint): Boolean {
        return surveyPoint.programCode == "segbc"
    }

    override fun isMultipleSightingsPerSpeciesEnabled(): Boolean {
        return true
    }

    override fun sharedSiteLayer(model: RecordSurveyViewModel): String? {
        return null
    }

    /**
     * The lookup runs when the program is built, and the !! throws there if species 265 is not
     * found.
     */
    val glossyBlackCockatoo = Species.withID(265)!!

    /**
     * This compound field builds its children through the registered segbc program, so they get
     * the same owner, defaults and visibility rules as top-level fields.
     */
    class FeedTreesParentField : CompoundField {

        constructor(json: JSONObject) : super(json)

        override fun createField(json: JSONObject): Field<*>? {
            val program = Program.get("segbc")
            // If the registered program is not an SEGBCProgram, no child field is created.
            return if (program is SEGBCProgram) program.surveyField(json) else null
        }

        /**
         * The index is ignored. When the first feedTrees child has a treeSpecies value, the hint
         * is the item count, such as "3 species"; otherwise it is "(Required)".
         */
        override fun hintForItem(index: Int): String? {
            val feedTrees = field("feedTrees", 0)
            if (feedTrees is CompoundField) {
                val treeSpecies = feedTrees.field("treeSpecies", 0)
                if (treeSpecies?.jsonValue() != null) {
                    return feedTrees.itemCount().toString() + " species"
                }
            }
            return "(Required)"
        }
    }
}
