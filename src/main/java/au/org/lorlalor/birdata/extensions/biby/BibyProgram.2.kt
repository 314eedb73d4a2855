package au.org.lorlalor.birdata.extensions.biby

import au.org.lorlalor.birdata.model.field.TextField
import au.org.lorlalor.birdata.view.survey.RecordSurveyViewModel

fun isSiteConditionRequired(editingContext: RecordSurveyViewModel?): Boolean {
    val projectField: TextField? = editingContext?.field("project") as? TextField
    val project: String? = projectField?.value?.get()
    // Only "Birds in Schools" skips site condition; a missing context, field or value counts as
    // required.
    return project != "Birds in Schools"
}
