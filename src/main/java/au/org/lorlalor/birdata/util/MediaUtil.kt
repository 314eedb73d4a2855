package au.org.lorlalor.birdata.util

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.FileProvider
import au.org.lorlalor.birdata.BuildConfig
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object MediaUtil {
    /**
     * The camera writes its photo into this folder of the cache dir; the photo is then copied into
     * media storage, so the file here is only needed until then.
     */
    private const val CAMERA_DIRECTORY = "camera"

    fun isCameraAvailable(context: Context): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    }

    /**
     * A content Uri, shareable with the camera app, for a new empty image file. Null when the file
     * can't be created.
     */
    fun createMediaUri(context: Context): Uri? {
        return try {
            val directory = File(context.cacheDir, CAMERA_DIRECTORY).apply { mkdirs() }
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val file = File.createTempFile("IMG_${timestamp}_", ".jpg", directory)
            FileProvider.getUriForFile(context, "${BuildConfig.APPLICATION_ID}.fileprovider", file)
        } catch (e: IOException) {
            L.error("Couldn't create image file", e)
            null
        } catch (e: IllegalArgumentException) {
            // FileProvider throws this when the folder isn't one of its configured paths.
            L.error("Couldn't get a content uri for image file", e)
            null
        }
    }
}
