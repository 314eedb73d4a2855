/*
 * A settings row that inflates a layout holding a title and an on/off switch.
 */
package au.org.lorlalor.birdata.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import au.org.lorlalor.birdata.R;

public class SettingsToggleItem extends LinearLayout {
    public SettingsToggleItem(Context context) {
        super(context);
        init();
    }

    public SettingsToggleItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.settings_toggle_item, this);
    }


    TextView titleView() { return findViewById(R.id.title);}
    /**
     * Looked up on each call; valid once the constructor has run init, since the views come from
     * the inflated layout.
     */
    Switch toggleView() { return findViewById(R.id.toggle);}
}
