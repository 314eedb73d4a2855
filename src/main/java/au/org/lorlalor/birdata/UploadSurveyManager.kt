/*
 * Stores surveys waiting for upload as JSON in a file store, keyed by survey UUID, and tracks each
 * one's upload status in memory. Status is never saved, so after a restart every stored survey
 * counts as PENDING again. submit pushes pending media first, then uploads every survey not yet
 * UPLOADED. schedule asks JobScheduler to run UploadSurveyService while such surveys remain.
 */
package au.org.lorlalor.birdata

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

import au.org.lorlalor.birdata.model.Survey
import au.org.lorlalor.birdata.util.FileStore
import au.org.lorlalor.birdata.util.L

import com.renlevan.promise.Promise

import java.util.UUID

import org.json.JSONObject

object UploadSurveyManager {
  enum class Status {PENDING, UPLOADING, UPLOADED, FAILED}
  // Read on each use: the host may start a new Application (and API) while this object lives on.
  val ctx: BirdataApplication get() = BirdataApplication.instance
  val store: FileStore get() = FileStore.withName(ctx, "pending-surveys")
  val api: BirdataAPI get() = BirdataAPI.INSTANCE
  private val status = HashMap<UUID, Status>()

  init {
    store.keySet().forEach({ s -> status[UUID.fromString(s)] =  Status.PENDING })
  }

  fun getStatus(uuid: UUID): Status? {
    return status[uuid]
  }

  fun surveys(): List<Survey> {
    return store.keySet().map { s -> survey(s) }
  }

  fun survey(key: String): Survey {
    return Survey(JSONObject(store[key]))
  }

  fun getSurvey(uuid: UUID): Survey? {
    val s = uuid.toString()
    return if (store.containsKey(s)) survey(s) else null
  }

  fun submit(): Promise<Boolean> {
    // recover turns a failed media upload into a value, so the survey uploads still run. Surveys
    // still waiting on media then report false.
    return UploadMediaManager.uploadPending().recover{ Promise.with(null)}.then {
      // Uploaded surveys stay in the store until remove is called, so they are filtered out here.
      val surveys = surveys().filter({ s -> status[s.uuid] != Status.UPLOADED })
      val promises = surveys.map { survey ->
        if(survey.isWaitingForMediaUpload()){
          L.debug("Unable to upload survey due to pending media: " + survey.toJSON(false).toString())
          Promise.with(false)
        }else{
          status[survey.uuid] = Status.UPLOADING
          api.uploadSurvey(survey).then {
            status[survey.uuid] = Status.UPLOADED
            Promise.with(true)
          }.recover {
            status[survey.uuid] = Status.FAILED
            Promise.with(false)
          }
        }
      }
      // Resolves true only if every survey succeeded. For example, [true, false] gives false,
      // which UploadSurveyService treats as a request to reschedule.
      Promise.all(promises).then { list ->
        Promise.with(list.all {x -> x})
      }
    }
  }

  fun add(survey: Survey) {
    store.put(survey.uuid.toString(), survey.toJSON(false).toString())
    status[survey.uuid] = Status.PENDING
  }

  fun remove(uuid: UUID) {
    status.remove(uuid)
    store.remove(uuid.toString())
  }

  fun pendingSurveyCount(): Int {
    // FAILED and UPLOADING surveys both count as pending.
    return status.values.count { x -> x != Status.UPLOADED }
  }

  fun schedule() {
    if(surveys().any{s -> status[s.uuid] != Status.UPLOADED }){ // if any surveys to upload

      val jobScheduler = ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler

      // Each call uses the same JOB_ID, so scheduling again replaces a pending job instead of
      // adding another.
      jobScheduler.schedule(
          JobInfo.Builder(JOB_ID, ComponentName(ctx, UploadSurveyService::class.java))
              .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
              .setBackoffCriteria(10000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
              .setPersisted(true)
              .build())
    }
  }
}
