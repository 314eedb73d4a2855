package au.org.lorlalor.birdata

import android.app.job.JobParameters
import android.app.job.JobService

class UploadSurveyService : JobService() {

  override fun onStartJob(params: JobParameters): Boolean {
    // Returning true below means the work continues after this method returns, so jobFinished must
    // be called in both branches. submit resolves to false when a survey could not be uploaded,
    // and that asks for a reschedule too.
    UploadSurveyManager.submit().success{ uploaded ->
      jobFinished(params, !uploaded)
    }.fail{
      // this seems to trigger the backoffCriteria for retry (10 secs etc)
      jobFinished(params, true)
    }
    return true
  }

  override fun onStopJob(params: JobParameters): Boolean {
    // True asks for a reschedule if the job is stopped before it finishes.
    return true
  }

}
