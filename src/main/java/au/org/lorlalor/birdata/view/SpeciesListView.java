/*
 * Shows the user's species as a network-loaded list, slides rows in on first display, and pushes a
 * details view when a row is tapped. A serializable Model holds the sorted species and an
 * observable load state. bind attaches the view to a model and reacts to each state change by
 * switching between the list and the loading view and refreshing the adapter. init or
 * onRestoreInstanceState must run bind before didShow, because didShow calls model.loadIfNecessary
 * and a null model would throw. The adapter reads model.species directly, so rows appear only once
 * a load has stored a list.
 */
package au.org.lorlalor.birdata.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.org.lorlalor.birdata.BirdataAPI;
import au.org.lorlalor.birdata.R;
import au.org.lorlalor.birdata.model.Species;
import au.org.lorlalor.birdata.util.L;
import au.org.lorlalor.birdata.util.LoadState;
import au.org.lorlalor.birdata.util.NetworkLoadingView;
import au.org.lorlalor.birdata.util.ViewUtil;

import com.renlevan.android.NavigationView;
import com.renlevan.android.TitleBar;
import com.renlevan.bind.Obs;
import com.renlevan.bind.Subscriber;
import com.renlevan.promise.Promise;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class SpeciesListView extends RelativeLayout implements NavigationView.AppearanceHandler, NavigationView.HasTitleBar {

    Model model;
    View selectedImageView;

    public SpeciesListView(Context context) {
        super(context);
        create();
    }

    /**
     * Stores the model beside the superclass state; Model's ctx is transient, so it is not
     * written, and bind sets it again from this view's context.
     */
    public Parcelable onSaveInstanceState() {
        Bundle instanceState = new Bundle();
        instanceState.putParcelable("super", super.onSaveInstanceState());
        instanceState.putSerializable("model", model);
        return instanceState;
    }

    /**
     * Expects the Bundle written by onSaveInstanceState. bind subscribes to the restored model's
     * load state, and didShow then reloads only if that state does not report loaded.
     */
    public void onRestoreInstanceState(Parcelable state) {
        Bundle instanceState = (Bundle) state;
        super.onRestoreInstanceState(instanceState.getParcelable("super"));
        bind(model = (Model) instanceState.getSerializable("model"));
    }

    private void create() {
        inflate(getContext(), R.layout.species_list, this);
        setId(R.id.species_list_view);

        listView().setAdapter(new Adapter());
        // A tap keeps the row's image view in selectedImageView and pushes a SpeciesDetailsView
        // for that row's species onto the root navigation view.
        listView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectedImageView = view.findViewById(R.id.image);
                SpeciesDetailsView detailsView = new SpeciesDetailsView(getContext());
                // The cast holds because the adapter returns only SpeciesListItem rows.
                SpeciesListItem item = (SpeciesListItem) view;
                detailsView.setSpecies(item.species);
                ViewUtil.root(SpeciesListView.this).push(detailsView, true);
            }
        });

        // Retry goes through the current model, so it relies on bind having set one.
        loadingView().tapToRetryView().setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                model.load();
            }
        });

        // The title bar is not added to this layout; it is handed out through getTitleBar, and its
        // icon pops this view.
        titleBar = new TitleBar(getContext());
        titleBar.setTitle("My Species List");
        titleBar.icon().setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                ViewUtil.root(v).pop(true);
            }
        });
    }

    /**
     * A fresh model starts in LOADING, but no request runs until didShow calls loadIfNecessary.
     */
    public void init() {
        bind(new Model());
    }

    void bind(Model model) {
        this.model = model;
        // ctx is transient and null after deserialization, so it is set here for both fresh and
        // restored models.
        model.ctx = getContext();

        // The list is visible only when the state reports loaded; otherwise the loading view
        // shows, in spinner mode for LOADING and error mode for ERROR.
        model.loadState.subscribe(new Subscriber<LoadState>() {
            @Override
            public void changed(LoadState value) {
                listView().setVisibility(value.isLoaded() ? VISIBLE : GONE);
                loadingView().setVisibility(value.isLoaded() ? GONE : VISIBLE);

                switch (value) {
                    case LOADED:
                        ((BaseAdapter) listView().getAdapter()).notifyDataSetChanged();
                        break;
                    case LOADING:
                        loadingView().setLoading();
                        break;
                    case ERROR:
                        loadingView().setError();
                        break;
                }
            }
        });
    }

    TitleBar titleBar;
    @Override
    public TitleBar getTitleBar() {
        return titleBar;
    }

    private ListView listView() {
        return (ListView)findViewById(R.id.list);
    }
    private NetworkLoadingView loadingView() {
        return (NetworkLoadingView)findViewById(R.id.loading);
    }

    /**
     * Serializable so it can be stored in the instance-state Bundle; the load state starts at
     * LOADING.
     */
    static class Model implements Serializable {
        transient Context ctx;
        List<Species> species;
        Obs<LoadState> loadState = new Obs<LoadState>(LoadState.LOADING);
        void load() {
            // Setting LOADING first brings the spinner back, including on a retry after an error.
            loadState.set(LoadState.LOADING);
            BirdataAPI.INSTANCE.userSpecies().success(new Promise.Consumer<List<Species>>() {
                @Override
                public void call(List<Species> result) throws Exception {
                    // The result is copied before sorting, so the list from the API is left
                    // untouched. ObjectUtils.compare orders a null commonName before any non-null
                    // name.
                    List<Species> sortedSpecies = new ArrayList<Species>(result);
                    Collections.sort(sortedSpecies, new Comparator<Species>() {
                        @Override
                        public int compare(Species lhs, Species rhs) {
                            return ObjectUtils.compare(lhs.commonName, rhs.commonName);
                        }
                    });
                    // species is assigned before LOADED is set, so the subscriber's refresh sees
                    // the new list.
                    species = sortedSpecies;
                    loadState.set(LoadState.LOADED);
                }
            }).fail(new Promise.Consumer<Exception>() {
                @Override
                public void call(Exception value) throws Exception {
                    // ERROR shows tap-to-retry; any earlier species list stays in place.
                    loadState.set(LoadState.ERROR);
                    L.error(value);
                }
            });
        }


        /**
         * Each call on a model whose state does not report loaded starts a new request.
         */
        void loadIfNecessary() {
            if (!loadState.get().isLoaded()) {
                load();
            }
        }
    }

    /**
     * Only didShow does work; the other navigation callbacks are empty.
     */
    public void willShow() {

    }

    public void didShow() {
        model.loadIfNecessary();
    }

    public void willHide() {

    }

    public void didHide() {

    }

    /**
     * getItem returns null and getItemId returns 0, so the click listener takes the species from
     * the row view instead.
     */
    private class Adapter extends BaseAdapter {

        boolean firstLoad = true;
        int animatedViewCount = 0;

        public int getCount() {
            // Zero while no model is bound or nothing has loaded.
            return model != null && model.species != null ? model.species.size() : 0;
        }

        public Object getItem(int i) {
            return null;
        }

        public long getItemId(int i) {
            return 0;
        }

        public View getView(int i, View view, ViewGroup viewGroup) {

            // The first getView call posts a task to the list's handler that clears firstLoad once
            // the current message finishes. Only rows built in that first pass animate; later
            // rebinds and scrolled-in rows appear at once.
            if(firstLoad && animatedViewCount == 0) {
                viewGroup.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        firstLoad = false;
                    }
                });
            }

            // A recycled row is reused when the list passes one; otherwise a new item is inflated.
            SpeciesListItem item = (SpeciesListItem)view;
            if(item == null) {
                item = new SpeciesListItem(getContext());
            }
            item.setSpecies(model.species.get(i));

            // Alpha 25 of 255 gives roughly 10% opacity: even rows are tinted grey, odd rows
            // white.
            int alpha = 25;
            item.setBackgroundColor(i % 2 == 0 ? Color.argb(alpha, 115, 115, 117) : Color.argb(alpha, 255, 255, 255));

            if(firstLoad) {
                // The division is integer: a 725-pixel-wide list gives 120, not 120.8, because the
                // remainder is dropped before widening to float.
                float startOffsetX = viewGroup.getWidth()/6;

                item.setTranslationX(startOffsetX);
                item.setAlpha(0f);

                AnimatorSet animatorSet = new AnimatorSet();
                ObjectAnimator translationX = ObjectAnimator.ofFloat(item, "translationX", startOffsetX, 0f);
                ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(item, "alpha", 0f, 1f);
                animatorSet.playTogether(translationX, alphaAnimator);
                animatorSet.setInterpolator(new DecelerateInterpolator());
                animatorSet.setDuration(200);
                // Rows start 30 ms apart: row 0 at once, row 5 after 150 ms. Each runs 200 ms, so
                // the sixth row finishes at 350 ms.
                animatorSet.setStartDelay(animatedViewCount * 30);
                animatorSet.start();
                animatedViewCount ++;
            }
            return item;
        }
    }

    /**
     * Keeps the Species it shows so the click listener can read it back from the row.
     */
    private static class SpeciesListItem extends LinearLayout {

        SpeciesListItem(Context context) {
            super(context);
            init();
        }

        public void init() {
            inflate(getContext(), R.layout.species_list_item, this);
        }

        Species species;

        public void setSpecies(Species species) {
            this.species = species;
            ((TextView)findViewById(R.id.common_name)).setText(species.commonName);
            ((TextView)findViewById(R.id.scientific_name)).setText(species.scientificName);
            // Picasso fetches the small image asynchronously and shows the placeholder meanwhile;
            // loading into the same ImageView cancels that view's earlier request when a recycled
            // row is rebound.
            Picasso.with(getContext())
                    .load(species.smallImageURL())
                    .placeholder(R.drawable.placeholder)
                    .into(imageView());
        }

        ImageView imageView() {
            return (ImageView)findViewById(R.id.image);
        }
    }
}
