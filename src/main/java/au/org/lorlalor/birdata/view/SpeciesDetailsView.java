/*
 * Shows one species: its large image, its common name and two statistics panels, one for the
 * signed-in user and one for all of Birdata, each filled from its own BirdataAPI promise.
 * setSpecies drives the loading. It shows the loading view, requests both sets of statistics, lets
 * each panel slide in once its own request settles, and hides the loading view once both have
 * settled. The species is written into the saved instance state, and restoring that state calls
 * setSpecies again, which requests the statistics again. As an appearance handler it fades both
 * panels out when it is about to be hidden.
 */
package au.org.lorlalor.birdata.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import au.org.lorlalor.birdata.BirdataAPI;
import au.org.lorlalor.birdata.R;
import au.org.lorlalor.birdata.model.Species;
import au.org.lorlalor.birdata.util.JSONUtil;
import au.org.lorlalor.birdata.util.LoadingView;
import au.org.lorlalor.birdata.util.Util;
import au.org.lorlalor.birdata.util.ViewUtil;

import com.renlevan.android.NavigationView;
import com.renlevan.android.TitleBar;
import com.renlevan.promise.Promise;
import com.squareup.picasso.Picasso;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class SpeciesDetailsView extends FrameLayout implements NavigationView.AppearanceHandler, NavigationView.HasTitleBar {
    /**
     * Set by setSpecies and written into the saved state.
     */
    Species species;
    TitleBar titleBar;

    public SpeciesDetailsView(Context context) {
        super(context);
        init();
    }

    @Override public Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        // The parent's state is nested under "super" so onRestoreInstanceState can hand it back to
        // FrameLayout before restoring the species.
        bundle.putParcelable("super", super.onSaveInstanceState());
        bundle.putSerializable("species", species);
        return bundle;
    }

    @Override public void onRestoreInstanceState(Parcelable state) {
        // Assumes the state is the Bundle built by onSaveInstanceState.
        final Bundle bundle = (Bundle)state;
        super.onRestoreInstanceState(bundle.getParcelable("super"));
        setSpecies(species = (Species)bundle.getSerializable("species"));
    }

    private void init() {
        inflate(getContext(), R.layout.species_details, this);
        setId(R.id.species_details_view);

        // Placeholder text until setSpecies sets the common name.
        speciesLabel().setText("Species Name");

        youStatsView().icon().setImageResource(R.drawable.you_stats);
        youStatsView().titleLabel().setText("You");

        birdataStatsView().icon().setImageResource(R.drawable.birdata_stats);
        birdataStatsView().titleLabel().setText("Birdata");

        titleBar = new TitleBar(getContext());
        titleBar.setTitle("Species Details");
        titleBar.icon().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtil.root(view).pop(true);
            }
        });
    }

    @Override
    public TitleBar getTitleBar() {
        return titleBar;
    }

    public void setSpecies(Species species) {
        this.species = species;
        // Picasso shows the placeholder drawable until the large image has loaded into the image
        // view.
        Picasso.with(getContext()).load(species.largeImageURL()).placeholder(R.drawable.placeholder).into(this.imageView());
        speciesLabel().setText(species.commonName);

        final BirdataAPI api = BirdataAPI.INSTANCE;

        loadingView().setVisibility(VISIBLE);
        // Both requests are made before either result is handled.
        final Promise<JSONObject> userStatsPromise = api.userStatsForSpeciesID(species.id);
        final Promise<JSONObject> globalStatsPromise = api.globalStatsForSpeciesID(species.id);
        updateStats(youStatsView(), userStatsPromise);
        updateStats(birdataStatsView(), globalStatsPromise);
        // The loading view is hidden from the always callback of the combined promise of both
        // requests.
        Promise.all(userStatsPromise, globalStatsPromise).always(new Runnable() {
            @Override
            public void run() {
                loadingView().setVisibility(GONE);
            }
        });
    }

    void updateStats(final SpeciesStatsView statsView, Promise<JSONObject> promise) {
        // The panel stays hidden until its promise settles, then animateEntryUp shows it.
        statsView.setVisibility(GONE);

        promise.
            success(new Promise.Consumer<JSONObject>() {
                @Override
                public void call(JSONObject json) throws Exception {
                    statsView.sightingsCountLabel().setText(recordedTimes(json.getInt("sighting_count")));
                    statsView.sightingsCountThisYearLabel().setText(recordedTimes(json.getInt("sighting_count_this_year")) + " this year");

                    // The state names are joined with ", ", so ["VIC", "NSW"] gives "Sighted in
                    // VIC, NSW".
                    String states = StringUtils.join(JSONUtil.listOfStrings(json.getJSONArray("sighted_in_states")), ", ");
                    statsView.sightingStatesLabel().setText("Sighted in " + states);
                }
            }).
            fail(new Promise.Consumer<Exception>() {
                @Override
                public void call(Exception ex) throws Exception {
                    // On failure the panel still slides in. The middle label shows an error
                    // message and the other two labels are cleared.
                    statsView.sightingsCountLabel().setText("");
                    statsView.sightingsCountThisYearLabel().setText("Unable to load statistics");
                    statsView.sightingStatesLabel().setText("");
                }
            }).always(new Runnable() {
                @Override
                public void run() {
                    // Runs after either outcome, so each panel appears as soon as its own request
                    // is done.
                    animateEntryUp(statsView);
                }
            }
        );
    }

    /**
     * 0 gives "Not recorded yet" and 1 gives "Recorded once". Any other value, negatives included,
     * gives "Recorded N times", with N formatted by the shared integer format; for example 2 gives
     * "Recorded 2 times".
     */
    String recordedTimes(int count) {
        if (count == 0) {
            return "Not recorded yet";
        } else if (count == 1) {
            return "Recorded once";
        } else {
            return "Recorded " + Util.INTEGER_NUMBER_FORMAT.format(count) + " times";
        }
    }

    /**
     * Each accessor looks its child up on every call rather than caching it.
     */
    ImageView imageView() { return (ImageView)findViewById(R.id.image); }
    TextView speciesLabel() { return (TextView)findViewById(R.id.species_label); }
    SpeciesStatsView youStatsView() { return (SpeciesStatsView)findViewById(R.id.you_stats); }
    SpeciesStatsView birdataStatsView() { return (SpeciesStatsView)findViewById(R.id.birdata_stats); }
    LoadingView loadingView() { return (LoadingView)findViewById(R.id.loading); }

    private void animateEntryUp(View view) {
        AnimatorSet animation = new AnimatorSet();
        animation.setDuration(400);
        animation.setInterpolator(new DecelerateInterpolator());

        // The start state is set before the view becomes visible, so it never flashes at its final
        // position. It then rises 200 dp while fading in over 400 ms.
        view.setAlpha(0);
        view.setTranslationY(ViewUtil.dp(this, 200.0f));
        view.setVisibility(VISIBLE);

        animation.play(ObjectAnimator.ofFloat(view, "translationY", ViewUtil.dp(this, 200.0f), 0))
                .with(ObjectAnimator.ofFloat(view, "alpha", 0, 1));

        animation.start();
    }

    @Override
    public void willShow() {}

    @Override
    public void didShow() {}

    @Override
    public void willHide() {
        AnimatorSet animation = new AnimatorSet();
        animation.setDuration(400);
        animation.setInterpolator(new DecelerateInterpolator());

        // Both panels are forced visible so each fades out, even one still hidden because its
        // statistics had not arrived.
        for (View view : Arrays.asList(youStatsView(), birdataStatsView())) {
            view.setVisibility(VISIBLE);
            animation.play(ObjectAnimator.ofFloat(view, "alpha", 1, 0));
        }

        animation.start();
    }

    @Override
    public void didHide() {}
}
