/*
 * Inflates the location info window layout into itself and returns its title, subtitle and two
 * shared-site text views by id lookup, so callers set their text directly. Each accessor searches
 * the view tree again on every call.
 */
package au.org.lorlalor.birdata.view.survey;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.org.lorlalor.birdata.R;

public class LocationInfoWindow extends LinearLayout {

    public LocationInfoWindow(Context context) {
        super(context);
        init();
    }

    public void init() {
        inflate(getContext(), R.layout.location_info_window, this);
    }

    public TextView titleView() {
        return (TextView) findViewById(R.id.title);
    }

    public TextView subtitleView() {
        return (TextView) findViewById(R.id.subtitle);
    }

    public TextView sharedSitesView() {
        return (TextView) findViewById(R.id.shared_site_info);
    }

    public TextView sharedSiteFireAffectedView() {
        return (TextView) findViewById(R.id.shared_site_fire_affected);
    }
}
