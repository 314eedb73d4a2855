/*
 * Draws a UTM grid overlay as map tiles, with thin lines every 1,000 m and thicker ones every
 * 10,000 m. getTile gets the UTM zones that cover a tile and builds grid lines for each zone in
 * UTM metres. Each line is clipped to where its zone applies, converted back to lat/lon, and
 * projected to pixels on a transparent bitmap that is encoded as PNG. Below zoom 12 a shared 1×1
 * empty tile is returned instead.
 */
package au.org.lorlalor.birdata.spatial

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF

import au.org.lorlalor.birdata.model.Coord
import au.org.lorlalor.birdata.spatial.UTM.Hemisphere
import au.org.lorlalor.birdata.util.ViewUtil

import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileProvider

import java.io.ByteArrayOutputStream

import kotlin.math.max
import kotlin.math.min

class UTMGridTileProvider(private val ctx: Context): TileProvider {

  val gridSize = 1_000
  val majorGridSize = 10_000
  val lineColour = Color.parseColor("#AA000000")
  val lineWidth = 0.5f // dp
  val majorLineWidth = 1.5f // dp
  val minZoom = 12
  /**
   * Tile edge in pixels is 256 dp capped at 512; at density 3, 256 dp is 768 px, so 512 is used.
   */
  private val size = min(ViewUtil.dp(ctx, 256f), 512f).toInt()
  private val lineStroke = stroke(lineWidth)
  private val majorLineStroke = stroke(majorLineWidth)
  /**
   * Built once and reused for every zoomed-out request; a new ARGB_8888 bitmap starts transparent,
   * so the tile draws nothing.
   */
  private val emptyTile = generateEmptyTile()

  companion object {
    private fun generateEmptyTile(): Tile {
      val bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
      val out = ByteArrayOutputStream()
      bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
      return Tile(1, 1, out.toByteArray())
    }
  }

  private fun stroke(width: Float) = Paint().also { p ->
    p.color = lineColour
    p.style = Paint.Style.STROKE
    // Never thinner than 1 px, whatever the screen density.
    p.strokeWidth = max(ViewUtil.dp(ctx, width), 1f)
    p.isAntiAlias = true
  }

  /**
   * Generates a tile image to replace the requested tile
   */
  override fun getTile(x: Int, y: Int, z: Int): Tile? {

    // Get the boundaries
    val tileInfo = TileInfo(x, y, z)
    if (z < minZoom) return emptyTile // Don't render the grid when zoomed out past min zoom level

    // Create blank bitmap of tile-size and a Canvas object for painting on to
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888 )
    val canvas = Canvas(bmp)

    // Retrieve points and draw
    val lines = getLines(tileInfo)
    drawLines(lines, canvas, tileInfo)

    // Create a Tile object holding a byte array containing the data for our tile
    val stream = ByteArrayOutputStream()
    bmp.compress(Bitmap.CompressFormat.PNG, 100, stream)
    return Tile(size, size, stream.toByteArray())
  }

  private fun Coord.pixelOffset(tileInfo: TileInfo): PointF {
    // Linear interpolation between the tile's edges; a longitude halfway between wLon and eLon
    // gives size/2.
    val px = size * (lon - tileInfo.wLon) / (tileInfo.eLon - tileInfo.wLon)
    // Divides by sLat − nLat, so y is 0 at the north edge and grows southward to size at the south
    // edge.
    val py = size * (lat - tileInfo.nLat) / (tileInfo.sLat - tileInfo.nLat)
    return PointF(px.toFloat(), py.toFloat())
  }

  private fun drawLines(lines: List<Line>, canvas: Canvas, tileInfo: TileInfo) {
    lines.forEach { line ->
      val path = Path()
      val p0 = line.p0.pixelOffset(tileInfo)
      val p1 = line.p1.pixelOffset(tileInfo)
      path.moveTo(p0.x, p0.y)
      path.lineTo(p1.x, p1.y)
      if (line.major) canvas.drawPath(path, majorLineStroke)
      else canvas.drawPath(path, lineStroke)
    }
  }

  data class Line(
    val p0: Coord,
    val p1: Coord,
    val major: Boolean
  )

  private fun getLines(tile: TileInfo): List<Line> {
    /**
     * 2 shl (z − 2) equals 2^(z−1), the middle row of the 2^z tile rows; at z = 12 that is 2048,
     * so rows 0–2047 are treated as north.
     */
    val hemisphere = if (tile.y < (2 shl (tile.z - 2))) Hemisphere.NORTH else Hemisphere.SOUTH
    val zones = zonesForTile(tile)
    val lines = mutableListOf<Line>()
    zones.forEach { zoneNum ->
      val eastings = tileCornersUTM(tile, zoneNum).filterNotNull().map { it.easting }
      val eMin = eastings.min().toInt()
      // Pads one cell beyond the corners; eMin 345678 gives 344000, and eMax 351234 gives (351 +
      // 1) × 1000 = 352000.
      val wLimit = (eMin / gridSize - 1) * gridSize
      val eMax = eastings.max().toInt()
      val eLimit = (eMax / gridSize + 1) * gridSize

      val northings = tileCornersUTM(tile, zoneNum).filterNotNull().map { it.northing }
      val nMin = northings.min().toInt()
      val sLimit = (nMin / gridSize - 1) * gridSize
      val nMax = northings.max().toInt()
      val nLimit = (nMax / gridSize + 1) * gridSize

      // Vertical lines
      for (e in wLimit..eLimit step gridSize) {
        // 350000 is a major line; 351000 is not.
        val major = e % majorGridSize == 0
        var n0 = sLimit
        var n1 = nLimit
        // Moves each end inward, one cell at a time, until it touches a cell in this zone. The
        // line is kept only if the ends have not met, so it stops at the zone boundary.
        while (!isValidCellCorner(e, n0, zoneNum, hemisphere) && n0<nLimit) n0 += gridSize
        while (!isValidCellCorner(e, n1, zoneNum, hemisphere) && n0<n1) n1 -= gridSize
        if (n0<n1) {
          UTM.INSTANCE.toLatLon(e.toDouble(), n0.toDouble(), zoneNum, hemisphere)?.let{ p0 ->
            UTM.INSTANCE.toLatLon(e.toDouble(),n1.toDouble(), zoneNum, hemisphere)?.let{ p1 ->
              lines.add(Line(p0, p1, major))
            }
          }
        }
      }

      // Horizontal lines
      for (n in sLimit..nLimit step gridSize) {
        val major = n % majorGridSize == 0
        var w0 = wLimit
        var w1 = eLimit
        while (!isValidCellCorner(w0, n, zoneNum, hemisphere) && w0<eLimit) w0 += gridSize
        while (!isValidCellCorner(w1, n, zoneNum, hemisphere) && w0<w1) w1 -= gridSize
        if (w0<w1) {
          UTM.INSTANCE.toLatLon(w0.toDouble(), n.toDouble(), zoneNum, hemisphere)?.let{ p0 ->
            UTM.INSTANCE.toLatLon(w1.toDouble(), n.toDouble(), zoneNum, hemisphere)?.let { p1 ->
              lines.add(Line(p0, p1, major))
            }
          }
        }
      }
    }

    return lines
  }

  private fun isValidCellCorner(easting: Int, northing: Int, zoneNum: Int, hemisphere: Hemisphere): Boolean{
    // The four diagonal neighbours one grid cell away from the point.
    val offsets = listOf(
      -gridSize to -gridSize,
      -gridSize to gridSize,
      gridSize to gridSize,
      gridSize to -gridSize
    )
    offsets.forEach { (eOffset, nOffset) ->
      if (isInDefaultZone(easting + eOffset, northing + nOffset, zoneNum, hemisphere)) return true
    }
    return false
  }

  private fun isInDefaultZone(easting: Int, northing: Int, zoneNum: Int, hemisphere: Hemisphere): Boolean {
    val zone = defaultZone(easting.toDouble(), northing.toDouble(), zoneNum, hemisphere)
    if (zone != null && zone == zoneNum) return true
    return false
  }

  private fun tileCornersUTM(
    tile: TileInfo,
    forceZoneNum: Int? = null
  ): List<UTM.Coordinate?> {
    // Generate UTM coords for the tile corners
    return listOf(
      Coord(tile.nLat, tile.wLon),
      Coord(tile.nLat, tile.eLon),
      Coord(tile.sLat, tile.eLon),
      Coord(tile.sLat, tile.wLon)
    ).map{ UTM.INSTANCE.utmCoordinate(it.lat,it.lon, forceZoneNum) }
  }

  // Get a list of the UTM zones required to cover the tile without any glaring overlaps
  private fun zonesForTile(tile: TileInfo) =
    tileCornersUTM(tile).zip(
      listOf(
        -gridSize to -gridSize,
        -gridSize to gridSize,
        gridSize to gridSize,
        gridSize to -gridSize
      )
    ).mapNotNull{ (corner, offset) -> corner?.let {
      val (eOffset, nOffset) = offset
      defaultZone(
        it.easting + eOffset,
        it.northing + nOffset,
        it.zoneNumber,
        it.hemisphere
      )
    }
  }.toSet()

  /**
   * Round-trips through lat/lon without a forced zone to find the zone a point naturally belongs
   * to. Returns null if either conversion returns null.
   */
  private fun defaultZone(easting: Double, northing: Double, zoneNum: Int, hemisphere: Hemisphere): Int? =
    UTM.INSTANCE.toLatLon(easting, northing, zoneNum, hemisphere)?.let{ coord ->
      UTM.INSTANCE.utmCoordinate(coord.lat, coord.lon)?.zoneNumber
    }

}
