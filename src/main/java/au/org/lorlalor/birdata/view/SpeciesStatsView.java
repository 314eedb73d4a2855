/*
 * Inflates the species_stats layout and exposes its icon, title and three sighting labels through
 * package-private accessors, so callers in this package fill in the stats. Both constructors
 * inflate the layout, so the view works when built in code or from XML.
 */
package au.org.lorlalor.birdata.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.org.lorlalor.birdata.R;

public class SpeciesStatsView extends LinearLayout {

    public SpeciesStatsView(Context context) {
        super(context);
        init();
    }

    public SpeciesStatsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    void init() {
        inflate(getContext(), R.layout.species_stats, this);
    }

    /**
     * Each accessor looks its view up on every call instead of caching it.
     */
    ImageView icon() {
        return (ImageView)findViewById(R.id.icon);
    }
    TextView titleLabel() {
        return (TextView)findViewById(R.id.title);
    }

    TextView sightingsCountLabel() {
        return (TextView)findViewById(R.id.sighting_count);
    }

    TextView sightingsCountThisYearLabel() {
        return (TextView)findViewById(R.id.sighting_count_this_year);
    }

    TextView sightingStatesLabel() {
        return (TextView)findViewById(R.id.sighting_states);
    }

}
