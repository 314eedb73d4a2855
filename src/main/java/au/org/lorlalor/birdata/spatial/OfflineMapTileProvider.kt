/*
 * Serves map tiles to Google Maps by downloading each tile over HTTP and keeping it in a SQLite
 * file kept per config id. getTile goes to getTileData, which returns a cached tile at once.
 * Otherwise it runs one shared FutureTask per tile key, which downloads the tile and saves it.
 * When the download fails, it crops a piece from the deepest cached ancestor at a lower zoom. The
 * loadingTiles map and the database are only touched while holding the instance lock.
 */
package au.org.lorlalor.birdata.spatial

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import au.org.lorlalor.birdata.util.L
import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileProvider
import java.io.ByteArrayOutputStream
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

class OfflineMapTileProvider(ctx: Context, private val config: Config): TileProvider {

    data class Config(
        val id: String,
        val tileSize: Int,
        val imageFormat: Bitmap.CompressFormat,
        val tileURLTemplate: String
        )

    data class TileData(
        val x: Int,
        val y: Int,
        val z: Int,
        val data: ByteArray,
        val w: Int,
        val h: Int)

    val format = Bitmap.CompressFormat.JPEG

    val client = OkHttpClient.Builder()
        .connectTimeout(2, TimeUnit.SECONDS)
        .callTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * The file name carries config.id, so providers with different configs keep separate caches.
     */
    val cacheFile = ctx.filesDir.resolve("offline-tile-cache-${config.id}.sqlite")

    val cacheDatabase = SQLiteDatabase.openOrCreateDatabase(cacheFile.absolutePath, null)

    init {
        // The composite primary key allows one row per tile coordinate, and ts is filled in
        // automatically on insert.
        cacheDatabase.execSQL("""
CREATE TABLE IF NOT EXISTS tile_data(
    x INT, y INT, z INT,
    data BLOB,
    ts DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY(x, y, z)
)
                """.trimIndent()
        )
    }

    /**
     * Each placeholder is replaced literally, so a template "{z}/{x}/{y}" with x=5, y=3, z=10
     * gives "10/5/3".
     */
    fun tileURL(x: Int, y: Int, z: Int): String =
        config.tileURLTemplate
            .replace("{x}", x.toString())
            .replace("{y}", y.toString())
            .replace("{z}", z.toString())

    private fun loadRemoteTileData(x: Int, y: Int, z: Int): TileData? {
        L.debug("Load remote tile: $x,$y,$z")

        val url = tileURL(x, y, z)

        // Any failure, including a timeout or an error status, becomes null so that the fallback
        // runs.
        val data = try {
            client.newCall(
                Request.Builder()
                    .url(url)
                    .build()
            ).execute().use { if (it.isSuccessful) it.body?.bytes() else null }
        }
        catch (e: Exception) {
            null
        }

        if (data != null) {
            L.debug("Got remote tile: $x,$y,$z")
            // Width and height come from the configured tile size, not from decoding the
            // downloaded image.
            return TileData(x, y, z, data, config.tileSize, config.tileSize)
        }
        L.debug("Couldn't load remote tile: $x,$y,$z")
        return null
    }

    private fun getCachedTileData(x: Int, y: Int, z: Int): TileData? {
        val c = cacheDatabase.rawQuery(
            "SELECT data FROM tile_data WHERE x = ? AND y = ? AND z = ?",
            arrayOf(x.toString(), y.toString(), z.toString())
        )
        c.use {
            if (it.moveToNext()) {
                val data = c.getBlob(0)
                L.debug("Got cached tile: $x,$y,$z")
                // Only the first matching row is read; the primary key allows at most one.
                return TileData(x, y, z, data, config.tileSize, config.tileSize)
            }
            L.debug("No cached tile: $x,$y,$z")
            return null
        }
    }

    private fun saveTileData(t: TileData) {
        // A plain INSERT works here because getTileData checks the cache under the same lock
        // before any download starts for a key.
        cacheDatabase.execSQL(
            "INSERT INTO tile_data (x, y, z, data) VALUES (?, ?, ?, ?)",
            arrayOf(t.x, t.y, t.z, t.data))
        L.debug("Saved cached tile: ${t.x},${t.y},${t.z}")
    }

    /**
     * Keys are "x-y-z" strings; an entry stays until its task finishes, so concurrent requests for
     * one tile share one download.
     */
    val loadingTiles = mutableMapOf<String, Future<TileData?>>()

    private fun getTileData(x: Int, y: Int, z: Int): TileData? {
        var loadTask: FutureTask<TileData?>?
        synchronized(this) {
            // The cache is checked inside the lock, so a tile saved by a task that just finished
            // is found here.
            getCachedTileData(x, y, z)?.also {
                return it
            }
            val tileKey = "$x-$y-$z"
            if (loadingTiles[tileKey] == null) {
                loadTask = FutureTask<TileData?> {
                    val data = loadRemoteTileData(x, y, z)
                    // Inside the lambda, this is the provider, so saving and removing the key take
                    // the same lock as the lookup above.
                    synchronized(this) {
                        if (data != null) {
                            saveTileData(data)
                        }
                        loadingTiles.remove(tileKey)
                    }
                    data
                }
                loadingTiles[tileKey] = loadTask
            }
            else {
                // Another request is already loading this tile; share its task
                loadTask = loadingTiles[tileKey] as FutureTask<TileData?>
            }
        }
        // FutureTask.run does nothing if the task already started or finished, so a second caller
        // just blocks in get until the first download ends.
        loadTask!!.run()
        loadTask.get()?.also {
            return it
        }
        // Only reached when the download gave no data; the fallback then needs a cached ancestor
        // tile.
        val closestTile = synchronized(this) {
            getClosestTile(x, y, z)
        }
        L.debug("Closest tile: $closestTile")
        closestTile?.also {
            return getSubTile(it, x, y, z)
        }
        return null
    }

    private fun getSubTile(t: TileData, x: Int, y: Int, z: Int): TileData? {
        L.debug("Getting sub tile: $x,$y,$z of ${t.x},${t.y},${t.z}")
        // Cached bytes that are no image give no tile.
        val parentBitmap = BitmapFactory.decodeByteArray(t.data, 0, t.data.size) ?: return null
        // Worked example: a parent at z=10, x=5, y=3 and a request for z=12, x=22, y=13 give z1=2,
        // x1=22-20=2 and y1=13-12=1. With a 256-pixel parent, w=h=64, so the crop starts at (128,
        // 64).
        val z1 = z - t.z
        val x1 = x - (t.x shl z1)
        val y1 = y - (t.y shl z1)
        val w = parentBitmap.width shr z1
        val h = parentBitmap.height shr z1
        val subBitmap = Bitmap.createBitmap(parentBitmap, x1 * w, y1 * h, w, h)
        val out = ByteArrayOutputStream()
        // The crop is re-encoded as PNG, whatever the parent's format, and the tile reports the
        // smaller w and h.
        subBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return TileData(x, y, z, out.toByteArray(), w, h)
    }

    private fun getClosestTile(x: Int, y: Int, z: Int): TileData? {
       // A row is an ancestor when shifting the requested x and y right by the zoom difference
       // gives its own x and y. Ordering by z descending picks the closest zoom level, which keeps
       // the crop as large as possible.
       val c = cacheDatabase.rawQuery("""
                    SELECT x, y, z, data FROM tile_data
                    WHERE z < ?
                    AND x = ? >> (? - z)
                    AND y = ? >> (? - z)
                    ORDER BY z DESC
                    LIMIT 1
                    """, arrayOf(z.toString(), x.toString(), z.toString(), y.toString(), z.toString()))
        c.use {
            if (!it.moveToNext()) {
                return null
            }
            return TileData(
                c.getInt(0),
                c.getInt(1),
                c.getInt(2),
                c.getBlob(3),
                config.tileSize,
                config.tileSize)
        }
    }

    /**
     * Returns null when there is no cached tile, no successful download and no cached ancestor.
     */
    override fun getTile(x: Int, y: Int, z: Int): Tile? =
        getTileData(x, y, z)?.let {
            Tile(it.w, it.h, it.data)
        }



    companion object {

        /**
         * The base URL can be overridden through a system property; the {z}/{x}/{y} path is
         * appended either way.
         */
        fun mapTilerOutdoor(ctx: Context) =
            OfflineMapTileProvider(ctx, Config(
                id = "maptiler-outdoor-2x",
                tileSize = 512,
                imageFormat = Bitmap.CompressFormat.PNG,
                tileURLTemplate = "${System.getProperty("birdata.outdoor.tiles.url", "https://api.maptiler.com/maps/outdoor")}/{z}/{x}/{y}@2x.png?key=YOUR_MAPTILER_KEY"
            ))

        fun mapBoxSatellite(ctx: Context) =
            OfflineMapTileProvider(ctx, Config(
                id = "mapbox-satellite",
                tileSize = 256,
                imageFormat = Bitmap.CompressFormat.JPEG,
                tileURLTemplate = "${System.getProperty("birdata.satellite.tiles.url", "https://api.mapbox.com/v4/mapbox.satellite")}/{z}/{x}/{y}.jpg70?access_token=YOUR_MAPBOX_ACCESS_TOKEN"
                    ))

        /**
         * The default provider is the satellite configuration with 256-pixel tiles.
         */
        @JvmStatic
        fun defaultInstance(ctx: Context) =
            mapBoxSatellite(ctx)

        private fun generateEmptyTile() =
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).let {
                val out = ByteArrayOutputStream()
                it.compress(Bitmap.CompressFormat.PNG, 100, out)
                Tile(1, 1, out.toByteArray())
            }
    }
}
