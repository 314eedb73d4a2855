/*
 * Answers read-only queries against a per-layer SQLite file of shared sites, whose path is derived
 * from the layer code. Each query opens its own read-only connection through openDatabase and
 * closes it with use, so no connection is held between calls. The rectangles in shared_site_bounds
 * narrow spatial and name searches, while the WKB geometry in shared_site decides exact
 * containment. Project filters read the "Project" key of each row's metadata_json, either with a
 * LIKE pattern in SQL or by parsing the JSON in Kotlin. Construction throws if the file cannot be
 * opened and queried.
 */
package au.org.lorlalor.birdata.spatial

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import au.org.lorlalor.birdata.BirdataDownloadManager
import au.org.lorlalor.birdata.model.SharedSite
import au.org.lorlalor.birdata.util.L
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.vividsolutions.jts.geom.Coordinate
import com.vividsolutions.jts.geom.Geometry
import com.vividsolutions.jts.geom.GeometryFactory
import com.vividsolutions.jts.io.WKBReader
import org.json.JSONException
import org.json.JSONObject

class SharedSiteDatabase(val context: Context, val layerCode: String) {
    private val dbFile = BirdataDownloadManager.filePath(context, "shared-sites-$layerCode.sqlite")

    init {
        // Throw exception and refuse to create the object instance if the
        // file is corrupt.
        (openDatabase() ?: throw RuntimeException("Database could not be opened")).use { db ->
            db.rawQuery("SELECT 1", arrayOf()).use { }
        }
    }

    /**
     * Logs the failure and returns null instead of throwing, so most callers turn an unreadable
     * file into an empty or null result.
     */
    fun openDatabase(): SQLiteDatabase? {
        return try {
            SQLiteDatabase.openDatabase(dbFile.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
        } catch (ex: Exception) {
            L.error(ex)
            null
        }
    }

    fun sharedSites(coordinate: Coordinate, tolerance: Double = 0.0): List<SharedSite> {
        // The tolerance widens the point into a box. With x = 145.0 and tolerance 0.01, x0 is
        // about 144.99 and x1 about 145.01, and a stored rectangle overlaps when min_x <= x1 and
        // max_x >= x0, which is why the arguments run x1, x0, y1, y0.
        val x0 = (coordinate.x - tolerance).toString()
        val x1 = (coordinate.x + tolerance).toString()
        val y0 = (coordinate.y - tolerance).toString()
        val y1 = (coordinate.y + tolerance).toString()
        return try {
            openDatabase()?.use { db ->
                db.rawQuery("""
                    SELECT shared_site.id, shared_site.name, shared_site.geometry_wkb
                    FROM shared_site_bounds
                    JOIN shared_site ON shared_site_bounds.id = shared_site.id
                    WHERE min_x <= ?
                    AND max_x >= ?
                    AND min_y <= ?
                    AND max_y >= ?
                """, arrayOf(x1, x0, y1, y0)).use { cursor ->
                    val wkbReader = WKBReader()
                    val point = GeometryFactory().createPoint(coordinate)
                    val result = mutableListOf<SharedSite>()
                    while (cursor.moveToNext()) {
                        // The rectangle match is only a prefilter. The exact test uses the
                        // unwidened point, and JTS contains rejects points that lie on the
                        // boundary, so tolerance never adds sites whose shape misses the point.
                        val area = wkbReader.read(cursor.getBlob(2))
                        if (area.contains(point)) {
                            result.add(SharedSite(cursor.getString(1), cursor.getInt(0)))
                        }
                    }
                    result
                }
            } ?: emptyList()
        } catch (ex: Exception) {
            L.error(ex)
            emptyList()
        }
    }

    /**
     * Returns null when the file cannot be opened or the id has no row. Unlike sharedSites, a
     * parse error from WKBReader is not caught here.
     */
    fun siteGeometry(id: Int): Geometry? {
        openDatabase()?.use { db ->
            db.rawQuery("SELECT shared_site.geometry_wkb FROM shared_site WHERE id = ?", arrayOf(id.toString())).use { cursor ->
                if (!cursor.moveToNext()) return null
                return WKBReader().read(cursor.getBlob(0))
            }
        }
        return null
    }

    /**
     * If provided, only sites with a matching project will be included.
     */
    @Throws(JSONException::class)
    fun sitesMatchingSearch(search: String, project: String?, limit: Int): List<JSONObject> {
        // The flag is bound as the text "true" or "false", and the SQL skips the LIKE test when it
        // is "false". For project ABC the pattern is %"Project":"ABC"%, so it matches only JSON
        // text with no space after the colon.
        val projectSearch = project != null
        val projectSearchString = "%\"Project\":" + JSONObject.quote(project) + "%"
        // The rank column is the 0-based position of the search text in the lowercased name, and
        // -1 when it is absent, so those rows are dropped. Searching "lake" in "Big Lake" gives
        // instr 5 and rank 4, and ordering by rank puts prefix matches first.
        return openDatabase()?.use { db ->
            db.rawQuery("""
                SELECT
                shared_site.id,
                shared_site.name,
                shared_site_bounds.min_x,
                shared_site_bounds.min_y,
                shared_site_bounds.max_x,
                shared_site_bounds.max_y,
                instr(lower(shared_site.name), lower(?)) - 1 as rank
                FROM shared_site_bounds
                JOIN shared_site ON shared_site_bounds.id = shared_site.id
                WHERE rank >= 0
                AND (? = "false" OR COALESCE(shared_site.metadata_json, "") LIKE ?)
                ORDER BY rank
                LIMIT ?
                    """, arrayOf(search, projectSearch.toString(), projectSearchString, limit.toString())
            ).use { cursor ->
                val result = mutableListOf<JSONObject>()
                while (cursor.moveToNext()) {
                    // Each row becomes {id, name, bounds{minx, miny, maxx, maxy}, rank} with the
                    // raw bounds columns.
                    val row = JSONObject()
                        .put("id", cursor.getInt(0))
                        .put("name", cursor.getString(1))
                        .put(
                            "bounds", JSONObject()
                                .put("minx", cursor.getDouble(2))
                                .put("miny", cursor.getDouble(3))
                                .put("maxx", cursor.getDouble(4))
                                .put("maxy", cursor.getDouble(5))
                        )
                        .put("rank", cursor.getInt(6))
                    result.add(row)
                }
                result
            }
        } ?: emptyList()
    }

    /**
     * Ids with no row are dropped, and each id opens a separate connection.
     */
    fun sharedSites(ids: List<Int>): List<SharedSite> {
        return ids.mapNotNull { sharedSite(it) }
    }

    fun sharedSite(id: Int): SharedSite? {
        return openDatabase()?.use { db ->
            db.rawQuery("""
                    SELECT shared_site.name
                    FROM shared_site
                    WHERE shared_site.id = ?
                """, arrayOf(id.toString())).use { cursor ->
                if (!cursor.moveToNext()) return null
                return SharedSite(cursor.getString(0), id)
            }
        }
    }

    /**
     * Collects distinct, non-blank project values across all sites and returns them in sorted
     * order.
     */
    fun projects(): List<String> {
        val projects = HashSet<String>()
        openDatabase()?.use { db ->
            db.rawQuery("SELECT metadata_json FROM shared_site", arrayOf()).use { cursor ->
                while (cursor.moveToNext()) {
                    val json = JSONObject(cursor.getString(0))
                    val project = json.optString("Project", "")
                    if (project.isNotBlank()) projects.add(project)
                }
            }
        }
        return projects.sorted()
    }

    /**
     * Returns site IDs matching a given project code.
     */
    fun siteIDsForProject(project: String?): Set<Int>? {
        // A null project returns null, meaning no filter. This is distinct from an empty set,
        // which is returned when nothing matches or the file cannot be opened.
        if (project == null) return null
        val siteIds = HashSet<Int>()
        openDatabase()?.use { db ->
            db.rawQuery("SELECT id, metadata_json FROM shared_site", arrayOf()).use { cursor ->
                while (cursor.moveToNext()) {
                    val json = JSONObject(cursor.getString(1))
                    if (json.optString("Project", "") == project) siteIds.add(cursor.getInt(0))
                }
            }
        }
        return siteIds
    }

    fun boundsForProject(project: String?): LatLngBounds? {
        if (project == null) return null
        val boundsBuilder = LatLngBounds.builder()
        var modified = false
        openDatabase()?.use { db ->
            db.rawQuery("""SELECT metadata_json, min_x, min_y, max_x, max_y
                FROM shared_site, shared_site_bounds
                WHERE shared_site.id = shared_site_bounds.id""", arrayOf()).use { cursor ->
                while (cursor.moveToNext()) {
                    val json = JSONObject(cursor.getString(0))
                    if (json.optString("Project", "") == project) {
                        // The x columns hold longitude and the y columns latitude, so LatLng takes
                        // (y, x). Each matching site adds its two opposite corners.
                        boundsBuilder.include(LatLng(cursor.getDouble(2), cursor.getDouble(1)))
                        boundsBuilder.include(LatLng(cursor.getDouble(4), cursor.getDouble(3)))
                        modified = true
                    }
                }
            }
        }
        // LatLngBounds.Builder.build throws when no points were included, so an unmatched project
        // returns null first.
        if (!modified) return null
        return boundsBuilder.build()
    }
}
