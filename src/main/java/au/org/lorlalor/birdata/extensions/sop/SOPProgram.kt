/*
 * Tailors the base Program for "sop" surveys. It filters the base sighting fields to those allowed
 * for the species' taxonomic class, trims life-stage options, and presets default selections. It
 * also hides the surveyType field, maps the chosen sopSurveyType option to a shared site layer
 * name, and offers every species.
 */
package au.org.lorlalor.birdata.extensions.sop

import au.org.lorlalor.birdata.extensions.Program
import au.org.lorlalor.birdata.model.Lookup
import au.org.lorlalor.birdata.model.Species
import au.org.lorlalor.birdata.model.field.Field
import au.org.lorlalor.birdata.model.field.OptionField
import au.org.lorlalor.birdata.view.survey.RecordSurveyViewModel

class SOPProgram : Program("sop") {

    /**
     * Each key is "<class supertaxon> <field name>", and a sighting field survives only when its
     * exact pair is listed, so for example Aves records get just detectionMethod and activity.
     */
    val sightingFieldKeys = listOf(
            "class:Aves detectionMethod",
            "class:Aves activity",

            "class:Amphibia detectionMethod",
            "class:Amphibia lifeStage",
            "class:Amphibia vitalStatus",
            "class:Amphibia sex",
            "class:Amphibia weightInGrams",
            "class:Amphibia legLengthInMillimetres",
            "class:Amphibia snoutLengthInMillimetres",
            "class:Amphibia nuptialPads",
            "class:Amphibia tagNumber",
            "class:Amphibia recapture",

            "class:Mammalia detectionMethod",
            "class:Mammalia lifeStage",
            "class:Mammalia vitalStatus",
            "class:Mammalia sex",
            "class:Mammalia weightInGrams",
            "class:Mammalia lengthInMillimetres",

            "class:Reptilia detectionMethod",
            "class:Reptilia lifeStage",
            "class:Reptilia vitalStatus",
            "class:Reptilia sex",
            "class:Reptilia weightInGrams",
            "class:Reptilia lengthInMillimetres"
    )

    override fun sightingFields(species: Species?): MutableList<Field<*>> {
        // A null species, or one with no "class:" supertaxon, leaves this null; the template then
        // builds keys like "null sex", which match nothing, so the list comes back empty.
        val classSupertaxon = species?.supertaxa?.firstOrNull { s -> s.startsWith("class:") }
        val fields: MutableList<Field<*>> = super.sightingFields(species)
                .filter { field ->
                    sightingFieldKeys.contains("$classSupertaxon ${field.name}")
                }
                .toMutableList()
        // These edits change options and values on the field objects that the base call returned.
        fields.forEach { field ->
            if (field.name == "lifeStage" && field is OptionField) {
                // Amphibia lifeStage keeps every option, because neither branch matches that
                // class.
                if (classSupertaxon == "class:Mammalia") {
                    field.options = field.options.filter { option -> listOf("adult", "juvenile", "mixed").contains(option.code) }.toMutableList()
                } else if (classSupertaxon == "class:Reptilia") {
                    field.options = field.options.filter { option -> listOf("adult", "egg", "juvenile", "mixed").contains(option.code) }.toMutableList()
                }
            }

            if (field.name == "vitalStatus" && field is OptionField) {
                // If no option has code "live", find returns null and the value is set to null.
                field.value.set(field.options.find { o -> o.code == "live" })
            }

            if (field.name == "detectionMethod" && field is OptionField) {
                field.value.set(field.options.find { o -> o.code == "seen" })
            }
        }
        return fields
    }

    override fun isVisible(field: Field<*>): Boolean {
        // Every other field defers to the base rule.
        if (field.name == "surveyType") return false
        return super.isVisible(field)
    }

    override fun sharedSiteLayer(model: RecordSurveyViewModel): String? {
        // A missing field, a non-option field or no selection yields null; ggbf_monitoring and
        // fats_auditory both map to sop_frogpond.
        return when ((model.field("sopSurveyType") as? OptionField)?.value?.get()?.code) {
            "woodland_bird" -> "sop_woodland"
            "microbat" -> "sop_anabat"
            "spring_bird_census" -> "sop_sbc"
            "ggbf_monitoring" -> "sop_frogpond"
            "reptile_annual_census" -> "sop_reptile"
            "fats_auditory" -> "sop_frogpond"
            else -> null
        }
    }

    /**
     * The view model is ignored.
     */
    override fun availableSpecies(surveyViewModel: RecordSurveyViewModel): List<Species> = Species.all()
}
