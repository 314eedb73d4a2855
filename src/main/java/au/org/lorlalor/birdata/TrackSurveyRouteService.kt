/*
 * Runs a foreground location service that records a survey's GPS route. Each fix is added to an
 * in-memory list and appended as a comma-separated line to a per-survey file, and the points saved
 * earlier are read back from that file when tracking starts. The survey UUID comes from the start
 * intent. A bound client reaches the service through LocalBinder and can set trackChangedListener
 * to receive the list after each update. Loading, location delivery and closing the stream all go
 * through one single-thread executor, so they run one after another in the order they are queued.
 */
package au.org.lorlalor.birdata

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.IBinder
import androidx.core.app.ServiceCompat
import androidx.core.content.PermissionChecker
import au.org.lorlalor.birdata.model.Coord
import au.org.lorlalor.birdata.util.FileStore
import au.org.lorlalor.birdata.util.L
import au.org.lorlalor.birdata.util.NotificationUtil
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.function.Consumer

class TrackSurveyRouteService : Service(), LocationListener {
    companion object {
        const val SERVICE_ID = 1

        private fun trackFile(context: Context, uuid: String): File {
            return FileStore.withName(context, "tracks").file(uuid)
        }

        fun loadTrack(context: Context, uuid: String): List<Coord> {
            val track = mutableListOf<Coord>()
            try {
                trackFile(context, uuid).takeIf { it.exists() }?.useLines {
                    it.forEach { line ->
                        // Columns 1 and 2 hold longitude and latitude
                        val parts = line.split(",")
                        // Lines with fewer than four columns are skipped. For example,
                        // "t,144.963058,-37.813628,5.00" gives Coord(-37.813628, 144.963058). A
                        // non-numeric value throws and ends the load, which is caught below, so
                        // the points read before it are still returned.
                        if (parts.size > 3) {
                            val lon = parts[1].toDouble()
                            val lat = parts[2].toDouble()
                            track.add(Coord(lat, lon))
                        }
                    }
                }
            }
            catch (e: Exception) {
                L.error(e)
            }
            return track
        }

        /**
         * Returns null on any failure, including a missing file.
         */
        fun loadRawTrackData(context: Context, uuid: String): String? {
            return try {
                trackFile(context, uuid).readText()
            }
            catch (e: Exception) {
                null
            }
        }
    }

    /**
     * Opened on the first fix in append mode, so earlier runs' lines are kept.
     */
    var outputStream: FileOutputStream? = null
    var surveyUUID: String? = null
    var trackChangedListener: Consumer<List<Coord>>? = null
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val listener = LocationListenerWrapper(this)
    val locationManager by lazy { getSystemService(LOCATION_SERVICE) as LocationManager }
    /**
     * Passed to trackChangedListener as the same live list, not a copy.
     */
    val track = mutableListOf<Coord>()
    private val binder = LocalBinder()

    inner class LocalBinder : Binder() {
        fun getService(): TrackSurveyRouteService {
            return this@TrackSurveyRouteService
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent yields a null UUID. Fixes are then kept only in memory and never written
        // to file.
        surveyUUID = intent?.getStringExtra("survey_uuid")
        if (surveyUUID == null) {
            L.warn("TrackSurveyRouteService failed to get survey UUID")
        }

        startForeground()

        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    private fun startForeground() {
        L.debug("START SERVICE")
        // Without fine location permission the service stops before entering the foreground.
        if (PermissionChecker.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION")
            != PermissionChecker.PERMISSION_GRANTED
        ) {
            stopSelf()
            L.warn("Stopping service because location permission unavailable")
            return
        }

        val notification = NotificationUtil.createSurveyTrackingNotification(this)

        // This is queued before updates are requested, so on the single thread the saved points go
        // into track ahead of any new fix.
        executor.submit {
            surveyUUID?.let { track.addAll(loadTrack(this, it)) }
        }

        ServiceCompat.startForeground(
            this, SERVICE_ID, notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        )

        // A minimum time of 0 and a minimum distance of 0 mean every GPS fix is delivered, on the
        // executor.
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            0, 0f, executor, listener
        )
    }

    override fun onDestroy() {
        super.onDestroy()

        L.debug("STOP SERVICE")

        locationManager.removeUpdates(listener)

        listener.destroy()
        // Queued after any write still running, then the executor's thread ends.
        executor.execute { outputStream?.close() }
        executor.shutdown()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        // Removing the app's task stops tracking.
        stopSelf()
    }

    override fun onLocationChanged(location: Location) {
        L.debug("Got location: ${location.latitude}, ${location.longitude}")
        logLocations(listOf(location))
        // Fixes one at a time (as before API 31) feed the bound listener too.
        trackChangedListener?.accept(track)
    }

    override fun onLocationChanged(locations: MutableList<Location>) {
        logLocations(locations)
        trackChangedListener?.accept(track)
    }

    private fun logLocations(locations: List<Location?>) {
        // Null entries are dropped here and again when writing.
        track.addAll(locations.filterNotNull().map { Coord(it.latitude, it.longitude) })

        if (outputStream == null) {
            surveyUUID?.let {
                val file = trackFile(this, it)
                outputStream = FileOutputStream(file, true)
            }
        }
        // The stream stays open for later writes, so the writer is only flushed
        outputStream?.bufferedWriter()?.let { out ->
            locations.filterNotNull().forEach {
                // Each line holds the ISO time, then longitude and latitude to six decimals, then
                // accuracy, speed, speed accuracy, bearing and altitude to two decimals, then a
                // constant "1". Locale.US keeps "." as the decimal mark, so the commas only
                // separate columns and loadTrack can parse the values.
                val data = arrayOf(
                    Instant.ofEpochMilli(it.time).toString(),
                    String.format(Locale.US, "%.6f", it.longitude),
                    String.format(Locale.US, "%.6f", it.latitude),
                    String.format(Locale.US, "%.2f", it.accuracy),
                    String.format(Locale.US, "%.2f", it.speed),
                    String.format(Locale.US, "%.2f", it.speedAccuracyMetersPerSecond),
                    String.format(Locale.US, "%.2f", it.bearing),
                    String.format(Locale.US, "%.2f", it.altitude),
                    "1"
                ).joinToString(",")
                L.debug(data)
                out.write("$data\n")
            }
            out.flush()
        }
    }
}
