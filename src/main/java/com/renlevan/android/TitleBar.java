package com.renlevan.android;

import android.content.Context;
import android.graphics.Insets;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.WindowInsetsCompat;

import au.org.lorlalor.birdata.R;
import au.org.lorlalor.birdata.util.Styler;

/**
 * A widget that presents a title bar for a view in a navigation view, with a title, an icon
 * and some application specific items.
 */
public class TitleBar extends FrameLayout {

    /**
     * Constructor
     *
     * @param context Context.
     */
    public TitleBar(Context context) {
        super(context);
        init();
    }

    /**
     * Constructor
     *
     * @param context Context.
     * @param attrs   Attributes.
     */
    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    void init() {
        // The layout is inflated into this FrameLayout. onApplyWindowInsets assumes its root is
        // child 0.
        inflate(getContext(), R.layout.title_bar, this);
    }

    public void setTitle(String title) {
        title().setText(title);
    }

    public TextView title() {
        return findViewById(R.id.title);
    }
    public ImageView icon() {
        return findViewById(R.id.icon);
    }

    public LinearLayout items() {
        return findViewById(R.id.items);
    }

    public Button createButton(String title) {
        final Button item = new Button(getContext());
        item.setText(title);
        // Both minimums are cleared, one on View and one on TextView, so short titles do not get
        // the default button width.
        item.setMinimumWidth(0);
        item.setMinWidth(0);
        Styler.style(item).
                textColor("#ffffff").
                bold().
                textSizeSp(14).
                paddingDp(12, 0);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        params.setMargins(
                0,
                0,
                0,
                0);

        // With the default button background removed, only the styled white text is visible on the
        // bar.
        item.setBackgroundDrawable(null);
        item.setAllCaps(true);

        return item;
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // Includes the display cutout so the content avoids notches as well as the status and
        // navigation bars.
        Insets windowInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout());

        // Apply the insets paddings to the view.

        getChildAt(0).setPadding(windowInsets.left, windowInsets.top,
                windowInsets.right, 0);

        // Return CONSUMED so the window insets are not passed down to descendant views.
        return WindowInsets.CONSUMED;
    }
}
