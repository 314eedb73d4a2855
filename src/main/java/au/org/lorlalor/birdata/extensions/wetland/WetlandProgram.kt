/*
 * Program that hides the survey type field, offers a single survey type (a 500m area search), and
 * draws shared sites from the wetland layer.
 */
package au.org.lorlalor.birdata.extensions.wetland

import au.org.lorlalor.birdata.extensions.Program
import au.org.lorlalor.birdata.model.Lookup
import au.org.lorlalor.birdata.model.field.Field
import au.org.lorlalor.birdata.view.survey.RecordSurveyViewModel

class WetlandProgram: Program("wetland") {

    override fun isVisible(field: Field<*>): Boolean {
        // This field is hidden regardless of base visibility; all other fields defer to Program.
        if (field.name == "surveyType") {
            return false
        }
        return super.isVisible(field)
    }

    override fun sharedSiteLayer(model: RecordSurveyViewModel): String {
        return "wetland"
    }

    override fun surveyTypeOptions(): List<Lookup.Item> {
        return listOf(Lookup.item("area_search_within_500_m", "500m area search", null))
    }
}
