/*
 * Program whose record-survey screen draws shared sites from the gcc_roost layer, whatever the
 * model holds.
 */
package au.org.lorlalor.birdata.extensions.wacockies

import au.org.lorlalor.birdata.extensions.Program
import au.org.lorlalor.birdata.view.survey.RecordSurveyViewModel

class WACockiesProgram: Program("wa_cockies") {

    override fun sharedSiteLayer(model: RecordSurveyViewModel): String {
        return "gcc_roost"
    }
}
