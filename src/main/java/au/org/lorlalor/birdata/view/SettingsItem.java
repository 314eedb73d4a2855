/*
 * A settings row that inflates a layout holding a title and a detail text view.
 */
package au.org.lorlalor.birdata.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.org.lorlalor.birdata.R;

public class SettingsItem  extends LinearLayout {

    public SettingsItem(Context context) {
        super(context);
        init();
    }

    public SettingsItem(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        init();
    }

    public void init() {
        inflate(getContext(), R.layout.settings_item, this);
    }

    /**
     * Looked up on each call rather than cached, so these work any time after init has inflated
     * the layout.
     */
    TextView titleView() { return findViewById(R.id.title);}
    TextView detailView() { return findViewById(R.id.detail);}
}
