/*
 * Draws the shared-site map marker: a filled diamond with a white, round-joined outline on a
 * transparent square bitmap of the requested size.
 */
package au.org.lorlalor.birdata.spatial

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path

class MarkerIcons {
    companion object {
        fun sharedSiteIcon(size: Int): Bitmap {
            // creates a bitmap with a purple diamond in it
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            val drawCanvas = Canvas(bitmap)

            val drawDiamond = Path()

            val strokeWidth = size.toFloat() / 8.0f

            val center = size.toFloat() / 2.0f

            // The radius is inset by half the stroke width so the outline stays inside the bitmap;
            // for size 32, stroke is 4, center 16 and radius 14.
            val radius = (size.toFloat() - strokeWidth) / 2.0f

            val startX = center - radius
            val startY = center
            val endX = center + radius
            val endY = center

            // Points run top, right, bottom, left; startX and endX double as the top and bottom y
            // values, giving (16,2), (30,16), (16,30), (2,16) for size 32.
            drawDiamond.moveTo(center, startX)
            drawDiamond.lineTo(endX, endY)
            drawDiamond.lineTo(center, endX)
            drawDiamond.lineTo(startX, startY)
            drawDiamond.close()

            val drawFill = Paint()
            drawFill.color = Color.parseColor("#800080")
            drawFill.style = Paint.Style.FILL

            val drawStroke = Paint()
            drawStroke.color = Color.WHITE
            drawStroke.style = Paint.Style.STROKE
            drawStroke.strokeWidth = strokeWidth
            drawStroke.strokeJoin = Paint.Join.ROUND
            drawStroke.isAntiAlias = true

            // The fill is drawn first so the outline is painted over its edge.
            drawCanvas.drawPath(drawDiamond, drawFill)
            drawCanvas.drawPath(drawDiamond, drawStroke)

            return bitmap
        }
    }
}
