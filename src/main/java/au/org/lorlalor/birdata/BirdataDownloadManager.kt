/*
 * Keeps a fixed list of SQLite files in the app's files/downloads directory current using
 * conditional HTTP requests. updateAll starts one coroutine on the main dispatcher that runs
 * update for each entry in turn on the IO dispatcher. update sends the stored ETag as
 * If-None-Match, streams a 200 response to a random temporary file, renames it over the local copy
 * and writes the new ETag to a sibling .meta file. Non-public entries are skipped while BirdataAPI
 * has no cookieburra, and deleteSecureDownloads removes them. cancelCurrentDownloads bumps a
 * counter that update checks after copying, so in-flight results are discarded.
 */
package au.org.lorlalor.birdata

import android.content.Context

import au.org.lorlalor.birdata.util.L
import au.org.lorlalor.birdata.util.readJSONObject
import au.org.lorlalor.birdata.util.writeJSONObject

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal class BirdataDownloadManager(context: Context) {
    /**
     * localName is the file name under the downloads directory and also the base of its .meta
     * file; public false means the request needs a cookieburra and the file counts as secure.
     */
    data class DownloadInfo(val localName: String, val url: URL, val `public`: Boolean = true)

    private val job = Job()
    private val coroutineContext = Dispatchers.Main + job
    private val coroutineScope = CoroutineScope(coroutineContext)

    /**
     * Each layer yields two entries; for example "bnb" gives shared-sites-bnb.sqlite and
     * shared-sites-bnb-tiles.sqlite, both fetched from resourceBaseURL/shared_sites/layer/.
     */
    private fun sharedSiteDownloads(layerName: String, isPublic: Boolean): List<DownloadInfo> {
        return listOf(
            DownloadInfo(
                localName = "shared-sites-${layerName}.sqlite",
                url = URL("${BirdataAPI.INSTANCE.resourceBaseURL}/shared_sites/layer/${layerName}.sqlite"),
                `public` = isPublic
            ),
            DownloadInfo(
                localName = "shared-sites-${layerName}-tiles.sqlite",
                url = URL("${BirdataAPI.INSTANCE.resourceBaseURL}/shared_sites/layer/${layerName}-tiles.sqlite"),
                `public` = isPublic
            )
        )
    }

    /**
     * This order is the fetch order of updateAll: six layers times two files plus the range tiles,
     * thirteen entries. The range tiles use the default public true and take their base URL from
     * the birdata.downloads.url system property, with a fallback when it is unset.
     */
    private val downloads = (
        sharedSiteDownloads("bnb", true) +
            sharedSiteDownloads("swp", false) +
            sharedSiteDownloads("egnb", false) +
            sharedSiteDownloads("bof", false) +
            sharedSiteDownloads("cnb", true) +
            sharedSiteDownloads("obp", false) +
            listOf(
                DownloadInfo(
                    localName = "range-tiles.sqlite",
                    url = URL("${System.getProperty("birdata.downloads.url", "https://downloads.example/files")}/range-tiles-simple.sqlite")
                )
            )
        )

    companion object {
        // Resolves to the same directory as downloadPath, but needs no instance, so other code can
        // locate a downloaded file.
        fun filePath(context: Context, name: String): File {
            return context.filesDir.resolve("downloads").resolve(name)
        }
    }

    private val downloadPath: File
    private var cancelationCounter = 0

    init {
        // Created up front so temporary files and .meta files can be written there; mkdirs
        // returning false for an existing directory is ignored.
        downloadPath = context.filesDir.resolve("downloads").apply { mkdirs() }
    }

    fun updateAll() {
        // Downloads run one after another, because withContext suspends the loop until each update
        // returns.
        coroutineScope.launch {
            for (download in downloads) {
                withContext(Dispatchers.IO) {
                    update(download)
                }
            }
        }
    }

    /**
     * Any failure, such as a missing or unparsable .meta or no ETag key, yields null, so the
     * request goes out without If-None-Match.
     */
    private fun localETag(name: String): String? {
        try {
            val json = readJSONObject(downloadPath.resolve("${name}.meta"))
            return json.getString("ETag")
        } catch (e: Exception) {
            return null
        }
    }

    fun cancelCurrentDownloads() {
        // This does not stop a transfer; it only makes updates already started discard their file
        // before the rename.
        cancelationCounter += 1
    }

    /**
     * Only non-public downloads are removed, each with its .meta, so no ETag outlives its file.
     * Public files and their .meta files stay.
     */
    fun deleteSecureDownloads(ctx: Context) {
        for (download in downloads) {
            if (!download.public) {
                val file = filePath(ctx, download.localName)
                try {
                    file.delete()
                    filePath(ctx, "${download.localName}.meta").delete()
                } catch (e: IOException) {
                    L.error(e)
                }
            }
        }
    }

    internal fun update(download: DownloadInfo) {
        val localName = download.localName
        val path = downloadPath.resolve(localName)
        val metaPath = downloadPath.resolve("${localName}.meta")
        val url = download.url

        // Snapshot taken before any network work and compared with the live field once the body
        // has been copied.
        val cancelationCounter = this.cancelationCounter
        val cookieburra = BirdataAPI.INSTANCE.cookieburra
        if (!download.public && cookieburra == null) {
            L.debug("Skipping update because not logged in: ${localName}")
            return
        }
        L.debug("Checking for updates: ${localName}")

        val conn = url.openConnection() as HttpURLConnection

        // With a matching ETag the server can answer 304, leaving both the file and its .meta
        // untouched.
        localETag(localName)?.let { eTag ->
            conn.setRequestProperty("If-None-Match", eTag)
        }
        if (!download.public) {
            conn.setRequestProperty("X-Birdata-Cookieburra", cookieburra)
            conn.setRequestProperty("X-Birdata-Auth-Mode", "prod")
        }

        try {
            // Reading responseCode performs the request; an IOException here lands in the outer
            // catch and is logged. Statuses other than 200 and 304, such as 404, return and keep
            // the existing copy.
            when (conn.responseCode) {
                200 -> Unit // OK
                304 -> {
                    // Not modified.
                    L.debug("Already up to date: ${localName}")
                    return
                }
                else -> {
                    L.debug("Server error updating ${localName}: ${conn.responseCode}")
                    return
                }
            }

            // Download to a temporary file first so that an interrupted
            // download doesn't overwrite a working copy.
            val tempPath = downloadPath.resolve(UUID.randomUUID().toString())
            // The partial temporary file is removed before the exception is rethrown to the outer
            // catch, which logs it.
            try {
                FileOutputStream(tempPath).use { output ->
                    conn.inputStream.use { it.copyTo(output) }
                }
            } catch (e: IOException) {
                tempPath.delete()
                throw e
            }

            if (this.cancelationCounter != cancelationCounter) {
                L.debug("Ignoring cancelled download: ${localName}")
                tempPath.delete()
                return
            }

            // The temporary file sits in the same directory as the target, so the rename replaces
            // the old copy in one step; if it fails, the old copy stays.
            if (tempPath.renameTo(path)) {
                // The ETag is only recorded once the new file is in place.
                L.debug("Successfully updated: ${localName}")
                val eTag = conn.getHeaderField("ETag")
                // If the response carries no ETag, no .meta file is written.
                eTag?.let {
                    val json = JSONObject().put("ETag", eTag)
                    writeJSONObject(metaPath, json)
                }
            } else {
                L.warn("Failed to copy download into place: ${localName}")
                tempPath.delete()
            }
        } catch (e: IOException) {
            L.error(e)
        } finally {
            // Runs on every exit, including the early returns for 304 and other statuses.
            conn.disconnect()
        }
    }
}
