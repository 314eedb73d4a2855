/*
 * Paints a padded rounded rectangle with a fill and an outline, styled by the public fields plus
 * the alpha and color filter set through the Drawable API. Both paints are rebuilt on each draw,
 * so field changes show after the next redraw, while the shadow outline is a rounded rect over the
 * full unpadded bounds.
 */
package au.org.lorlalor.birdata.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class RoundedRectDrawable extends Drawable {
    public int fillColor = Color.WHITE;
    public int strokeColor = Color.BLACK;
    public float strokeWidth = 0;
    public float cornerRadius = 0;
    public float verticalPadding = 0;
    public float horizontalPadding = 0;

    private ColorFilter cf;
    private int alpha = 255;


    @Override
    public void draw(Canvas canvas) {
        RectF r = new RectF(getBounds());
        // The stroke is centred on the path, so pulling in by half its width keeps it inside the
        // padded area; width 4 with horizontal padding 2 insets each side by 4.
        r.inset(horizontalPadding + strokeWidth / 2, verticalPadding + strokeWidth / 2);

        canvas.drawRoundRect(r, cornerRadius, cornerRadius, fillPaint());
        // Drawn after the fill so the outline sits on top of it.
        canvas.drawRoundRect(r, cornerRadius, cornerRadius, strokePaint());
    }

    private Paint strokePaint() {
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(strokeWidth);
        p.setColor(strokeColor);
        // Replaces the alpha channel of strokeColor, since it is applied after setColor; the fill
        // paint does the same to fillColor.
        p.setAlpha(alpha);
        if(cf != null) p.setColorFilter(cf);
        return p;
    }

    private Paint fillPaint() {
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(fillColor);
        p.setAlpha(alpha);
        if(cf != null) p.setColorFilter(cf);
        return p;
    }


    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        this.cf = cf;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void getOutline(Outline outline) {
        outline.setRoundRect(getBounds(), cornerRadius);
    }
}
