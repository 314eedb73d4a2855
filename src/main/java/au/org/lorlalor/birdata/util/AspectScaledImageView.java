/*
 * Sizes the image by building its own image matrix. The constructors switch the view to
 * ScaleType.MATRIX, and updateMatrix rebuilds the matrix whenever the view's size or its drawable
 * changes. The matrix scales the image evenly by the larger of the width and height ratios, so it
 * covers the padded area and overflows on at most one axis. It then shifts the image to the chosen
 * horizontal anchor and centres it vertically.
 */
package au.org.lorlalor.birdata.util;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Scales its image to fill the view while keeping the aspect ratio, like CENTER_CROP, but with the
 * horizontal anchor chosen by horizontalPosition. Vertically the image stays centred.
 */
public class AspectScaledImageView extends AppCompatImageView {
    public enum HorizontalPosition {
        LEFT,
        CENTER,
        RIGHT
    }

    /**
     * Read when the image is laid out, so it should be set before the view is first laid out.
     */
    public HorizontalPosition horizontalPosition = HorizontalPosition.CENTER;

    public AspectScaledImageView(Context context) {
        super(context);
        init();
    }

    public AspectScaledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The base ImageView applies setImageMatrix only under ScaleType.MATRIX; with any other scale
     * type the matrix built here would be ignored.
     */
    void init() {
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        updateMatrix();
    }

    private void updateMatrix() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Before layout, or when the drawable reports no intrinsic size, the previous matrix is
        // left as it was.
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0) return;
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        if (drawableWidth <= 0 || drawableHeight <= 0) return;

        // Example: a 200x400 view with a 100x100 image gives scale max(2, 4) = 4 and a 400x400
        // image. LEFT gives dx 0, RIGHT gives dx -200 and CENTER gives dx -100. dy is 0.
        float scale = Math.max((float) viewWidth / drawableWidth, (float) viewHeight / drawableHeight);
        float scaledWidth = drawableWidth * scale;
        float scaledHeight = drawableHeight * scale;

        float dx;
        switch (horizontalPosition) {
            case LEFT:
                dx = 0;
                break;
            case RIGHT:
                dx = viewWidth - scaledWidth;
                break;
            default:
                dx = (viewWidth - scaledWidth) / 2;
                break;
        }
        float dy = (viewHeight - scaledHeight) / 2;

        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // Only the offsets are rounded to whole pixels; the scale is used as computed.
        matrix.postTranslate(Math.round(dx), Math.round(dy));
        setImageMatrix(matrix);
    }
}
