/*
 * Builds a plain-text report in fixed sections (build, device, account, stored surveys, uploads,
 * media, tracks) by reading app-wide singletons and file stores under the app's files directory.
 * createAndShare then hands the text to a share chooser. create does all its reads on the calling
 * thread, and it blocks twice while tasks run on the media manager's executor.
 */
package au.org.lorlalor.birdata.util

import android.content.Context
import android.content.Intent
import android.os.Build
import au.org.lorlalor.birdata.BirdataAPI
import au.org.lorlalor.birdata.BuildConfig
import au.org.lorlalor.birdata.FeatureFlags
import au.org.lorlalor.birdata.UploadMediaManager
import au.org.lorlalor.birdata.UploadSurveyManager
import java.time.ZonedDateTime
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * A plain text account of the app's state on this device, for the user to send to support.
 */
object DiagnosticReport {

    fun create(context: Context): String {
        val sb = StringBuilder()
        sb.appendLine("Birdata diagnostic report")
        sb.appendLine("Generated: ${ZonedDateTime.now()}")
        sb.appendLine()

        sb.appendLine("App")
        sb.appendLine("  Version: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        sb.appendLine("  Build type: ${BuildConfig.BUILD_TYPE}")
        sb.appendLine("  Application ID: ${BuildConfig.APPLICATION_ID}")
        sb.appendLine("  Offline maps: ${FeatureFlags.offlineMaps}")
        sb.appendLine()

        sb.appendLine("Device")
        sb.appendLine("  Manufacturer: ${Build.MANUFACTURER}")
        sb.appendLine("  Brand: ${Build.BRAND}")
        sb.appendLine("  Model: ${Build.MODEL} (${Build.DEVICE})")
        sb.appendLine("  Android: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        sb.appendLine("  Locale: ${Locale.getDefault()}")
        sb.appendLine("  Time zone: ${TimeZone.getDefault().id}")
        // usableSpace is in bytes, and the integer division truncates to whole MiB. For example,
        // 1,600,000,000 bytes prints as 1525 MB.
        sb.appendLine("  Free storage: ${context.filesDir.usableSpace / (1024 * 1024)} MB")
        sb.appendLine()

        val api = BirdataAPI.INSTANCE
        sb.appendLine("Account")
        // Comparing with true makes a null login value print as false.
        sb.appendLine("  Logged in: ${api.loggedIn.get() == true}")
        sb.appendLine("  User ID: ${api.userID() ?: "none"}")
        sb.appendLine()

        // The keys are file names, and they print in sorted order because FileStore.keySet returns
        // a TreeSet.
        val incomplete = FileStore.withName(context, "incomplete-surveys").keySet()
        sb.appendLine("Incomplete surveys: ${incomplete.size}")
        incomplete.forEach { sb.appendLine("  $it") }
        sb.appendLine()

        val pending = UploadSurveyManager.store.keySet()
        // The two counts come from different sources: pendingSurveyCount, and the number of files
        // in the upload store.
        sb.appendLine("Surveys waiting to upload: ${UploadSurveyManager.pendingSurveyCount()} of ${pending.size} stored")
        pending.forEach { key ->
            val status = UploadSurveyManager.getStatus(UUID.fromString(key))?.name ?: "unknown"
            sb.appendLine("  $key: $status")
        }
        sb.appendLine()

        // The media manager's sets belong to its executor, so they are read there.
        val pendingMedia = UploadMediaManager.executor.submit<List<UUID>> {
            UploadMediaManager.pendingUploads.toList()
        }.get()
        // The list and the count are read in two separate tasks, each awaited with get(), so they
        // need not come from a single moment.
        val completedMediaCount = UploadMediaManager.executor.submit<Int> {
            UploadMediaManager.completedUploads.size
        }.get()
        sb.appendLine("Media waiting to upload: ${pendingMedia.size}")
        pendingMedia.forEach { sb.appendLine("  $it") }
        sb.appendLine("Media uploaded: $completedMediaCount")
        sb.appendLine()

        val tracks = FileStore.withName(context, "tracks")
        val trackKeys = tracks.keySet()
        sb.appendLine("Tracked routes: ${trackKeys.size}")
        // Each size is the file's length in bytes.
        trackKeys.forEach { sb.appendLine("  $it: ${tracks.file(it).length()} bytes") }

        return sb.toString()
    }

    /**
     * Builds the report and offers it to any app that takes text, such as email.
     */
    fun createAndShare(context: Context) {
        // The whole report is built before the chooser opens, including the waits on the media
        // executor.
        val report = create(context)
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "Birdata diagnostic report (${BuildConfig.VERSION_NAME})")
            .putExtra(Intent.EXTRA_TEXT, report)
        // The chooser makes the user pick a target app each time, rather than going straight to a
        // default app.
        context.startActivity(Intent.createChooser(intent, "Share diagnostic report"))
    }
}
