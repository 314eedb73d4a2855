/*
 * Raises an alert when the survey point falls inside a listed rectangular area while today's date
 * is within that warning's date window. Each Warning pairs an Envelope with inclusive start and
 * finish dates held as ISO strings. handleEditingEvent reacts only to survey-point changes and
 * checks every warning in turn, so overlapping warnings each raise their own alert.
 */
package au.org.lorlalor.birdata.extensions

import au.org.lorlalor.birdata.util.LocalDate
import au.org.lorlalor.birdata.view.survey.RecordSurveyViewModel
import com.vividsolutions.jts.geom.Coordinate
import com.vividsolutions.jts.geom.Envelope
import java.net.URL

class AreaWarningExtension : Extension("area_warning") {
    /**
     * id forms part of the alert key passed to showAlert; infoURL may be null.
     */
    data class Warning (
        val id: String,
        val area: Envelope,
        val text: String,
        val startDate: String,
        val finishDate: String,
        val infoURL: URL?
    )

    val warnings = listOf(
        Warning(
            id = "ki-2023",
            area = Envelope(136.5, 137.4, -36.1, -35.6),
            text = "Parks on the western end of Kangaroo Island are closed for feral animal control from April 17 to June 30, 2023. Please tap 'Details' for full details of site closures. For your safety do not survey shared sites in the closed area during this period.",
            startDate = "2023-04-17",
            finishDate = "2023-06-30",
            infoURL = URL("https://www.parks.sa.gov.au/know-before-you-go/closures-and-alerts/flinders-chase-np-ravine-des-casoars-wpa-kelly-hill-cp-parndana-cp-cape-bouguer-wpa-cape-torrens-wpa-western-river-wpa-vivonne-bay-cp")
        )
    )

    override fun handleEditingEvent(event: RecordSurveyViewModel.EditingEvent) {
        if (event is RecordSurveyViewModel.SurveyPointChangedEvent) {
            // Both ends of the window are inclusive, so a date equal to finishDate still warns.
            val now = LocalDate.today().toString()
            // When the point info or its coordinate is null, no warning is checked.
            event.editingContext.surveyPointInfo.get()?.coordinate()?.let { coord: Coordinate ->
                for (warning in warnings) {
                    // ISO-formatted dates compare correctly as strings
                    if (now >= warning.startDate && now <= warning.finishDate && warning.area.contains(coord)) {
                        event.editingContext.showAlert("Warning", warning.text, "warning-" + warning.id, warning.infoURL, false)
                    }
                }
            }
        }
    }
}
