/*
 * Reads the site geometries stored for one map tile from a read-only SQLite file that belongs to a
 * single layer. geometries() first moves any zoom deeper than 16 up to its zoom-16 ancestor tile.
 * It then opens the database, selects rows matching x, y and z, and decodes each WKB blob into a
 * geometry paired with its integer id. Every call opens its own connection, and use closes it
 * after the rows have been read.
 */
package au.org.lorlalor.birdata.spatial

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import au.org.lorlalor.birdata.BirdataDownloadManager
import com.vividsolutions.jts.geom.Geometry
import com.vividsolutions.jts.io.WKBReader
import java.io.File

/**
 * Spatial mapping to tiles. This class looks up the polygons/point locations that are contained in a
 * particular specific tile
 */
class TileDatabase(val context: Context, val layerCode: String) {

    val dbFile: File = BirdataDownloadManager.filePath(
        context, "shared-sites-$layerCode-tiles.sqlite"
    )

    data class GeometryWithID(
        val geometry: Geometry,
        val id: Int
    )

    fun openDatabase() : SQLiteDatabase {
        return SQLiteDatabase.openDatabase(dbFile.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
    }

    fun geometries(x: Int, y: Int, z: Int): List<GeometryWithID> {
        // For example, x=1000 at z=18 shifts right by 2 to x=250 at z=16, so a single recursive
        // call reaches the stored zoom.
        if (z > 16) {
            // Tiles are only stored up to zoom 16; deeper tiles map onto their zoom-16 ancestor
            return geometries(x.shr(z - 16), y.shr(z - 16), 16)
        } else {
            val wkbReader = WKBReader()
            // The return inside these use blocks returns from geometries itself, and both use
            // blocks still close the cursor and the database on the way out.
            return openDatabase().use { db ->
                db.rawQuery(
                    """
                SELECT geometry_wkb, id
                FROM shared_site_tile
                WHERE x = ?
                AND y = ?
                AND z = ?
            """, arrayOf<String>(
                        "" + x, "" + y, "" + z
                    )
                ).use { c ->
                    val geoms = ArrayList<GeometryWithID>()
                    // A tile with no stored rows yields an empty list rather than null.
                    while (c.moveToNext()) {
                        val g = wkbReader.read(c.getBlob(0))
                        val id = c.getInt(1)
                        geoms.add(GeometryWithID(g, id))
                    }
                    return geoms
                }
            }
        }
    }
}
