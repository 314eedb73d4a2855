/*
 * A titled, framed section: children declared inside it in XML are moved into the content area of
 * the inflated section layout, which also holds the title. The title text, icon and frame colour
 * are set through the setters, and setFrameColor tints the title background and draws a rounded
 * white frame around the whole section.
 */
package au.org.lorlalor.birdata.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.org.lorlalor.birdata.R;
import au.org.lorlalor.birdata.util.RoundedRectDrawable;
import au.org.lorlalor.birdata.util.ViewUtil;

public class SectionView extends LinearLayout {

    public LinearLayout contentView;
    public TextView titleView;
    private ShapeDrawable titleBackground;
    private ShapeDrawable frame;

    public SectionView(Context context) {
        super(context);
        init();
    }

    public SectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
    }

    /**
     * Always takes index 0 because each detach shifts the rest down, so the returned array keeps
     * the original order: three children come out as 0, 1, 2.
     */
    private View[] detachChildren() {
        int numChildren = getChildCount();
        View[] childViews = new View[numChildren];
        for (int i = 0; i < numChildren; i++) {
            childViews[i] = getChildAt(0);
            detachViewFromParent(0);
        }
        return childViews;
    }

    @Override
    protected void onFinishInflate() {
        // Children must be detached before the section layout is inflated, or they would end up
        // beside the title instead of inside the content area.
        View[] children = detachChildren();

        LayoutInflater.from(getContext()).inflate(R.layout.section, this, true);
        contentView = findViewById(R.id.content);
        titleView = findViewById(R.id.title);

        for (View child : children) {
            contentView.addView(child);
        }

        super.onFinishInflate();
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    public void setTitleIcon(int drawable) {
        titleView.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
    }

    public void setFrameColor(int color) {
        // Relies on the title view having a background from the layout; SRC_ATOP tints only its
        // drawn pixels.
        titleView.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        RoundedRectDrawable frame = new RoundedRectDrawable();
        frame.strokeColor = color;
        frame.fillColor = Color.WHITE;
        // A 2 dp stroke converted to pixels for this view's display density.
        frame.strokeWidth = ViewUtil.dp(this, 2.0f);
        frame.cornerRadius = getResources().getDimension(R.dimen.corner_radius);
        // Each call builds a new frame drawable, replacing any earlier one.
        setBackgroundDrawable(frame);
    }
}
