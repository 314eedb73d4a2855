package au.org.lorlalor.birdata.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A button whose text and its left or right compound drawable are centred together, instead of
 * the drawable sitting at the edge of the button.
 */
public class CenteredButton extends AppCompatButton {

    public CenteredButton(Context context) {
        super(context);
        init();
    }

    public CenteredButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    void init() {
        Drawable[] drawables = getCompoundDrawables();
        Drawable left = drawables[0];
        Drawable right = drawables[2];
        // The text is laid out against the drawable's side, and onDraw shifts text and drawable
        // together to the middle.
        if (left != null && right == null) {
            setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        } else if (right != null && left == null) {
            setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable[] drawables = getCompoundDrawables();
        Drawable left = drawables[0];
        Drawable right = drawables[2];
        Layout layout = getLayout();
        if (layout == null || (left == null) == (right == null)) {
            super.onDraw(canvas);
            return;
        }

        float textWidth = 0;
        for (int i = 0; i < layout.getLineCount(); i++) {
            textWidth = Math.max(textWidth, layout.getLineWidth(i));
        }
        Drawable drawable = left != null ? left : right;
        float contentWidth = textWidth + drawable.getBounds().width() + getCompoundDrawablePadding();
        float available = getWidth() - getPaddingLeft() - getPaddingRight();
        float offset = Math.max(0, (available - contentWidth) / 2);

        canvas.save();
        canvas.translate(left != null ? offset : -offset, 0);
        super.onDraw(canvas);
        canvas.restore();
    }
}
