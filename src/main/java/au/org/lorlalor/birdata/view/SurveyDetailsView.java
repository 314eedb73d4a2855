/*
 * Shows one bird survey as a scrolling list: a header with its date and place, a small map of its
 * location and track, a species heading, then one row per sighting. A Model holds the survey's IDs
 * and the load results in observable values. bind attaches the view to a model, subscribes to its
 * loadState to switch between the list and a loading/error view, and builds the title-bar menu,
 * whose share items follow the same observables. didShow calls Model.load, which fetches by
 * numeric ID from the remote API or, when the ID is not positive, reads a locally held survey by
 * UUID. The model is serialized into the saved state and bound again on restore.
 */
package au.org.lorlalor.birdata.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.ShareActionProvider;

import au.org.lorlalor.birdata.BirdataAPI;
import au.org.lorlalor.birdata.R;
import au.org.lorlalor.birdata.UploadSurveyManager;
import au.org.lorlalor.birdata.model.Coord;
import au.org.lorlalor.birdata.model.Lookup;
import au.org.lorlalor.birdata.model.Sighting;
import au.org.lorlalor.birdata.model.Species;
import au.org.lorlalor.birdata.model.Survey;
import au.org.lorlalor.birdata.util.FormattedStringBuilder;
import au.org.lorlalor.birdata.util.L;
import au.org.lorlalor.birdata.util.LoadState;
import au.org.lorlalor.birdata.util.NetworkLoadingView;
import au.org.lorlalor.birdata.util.ViewUtil;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.renlevan.android.NavigationView;
import com.renlevan.android.TitleBar;
import com.renlevan.bind.Obs;
import com.renlevan.bind.Subscriber;
import com.renlevan.promise.Promise;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class SurveyDetailsView extends RelativeLayout implements NavigationView.HasTitleBar, NavigationView.AppearanceHandler  {

    /**
     * Set only through bind, by init or by state restore; the retry button, didShow and the
     * adapter all read it, so one of those must run before the view is shown.
     */
    Model model;
    TitleBar titleBar;
    /**
     * Built lazily on the first request for the map row and then reused, so the map and its camera
     * reflect the survey as it was loaded at that moment.
     */
    MapView mapView;
    ActionMenuView menuView;
    ShareActionProvider shareActionProvider;

    public SurveyDetailsView(Context context) {
        super(context);
        create();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // The superclass state goes under its own key so that onRestoreInstanceState can hand
        // exactly that parcel back to RelativeLayout.
        bundle.putParcelable("super", super.onSaveInstanceState());
        bundle.putSerializable("model", model);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle)state;
        super.onRestoreInstanceState(bundle.getParcelable("super"));
        // The model comes back without its transient Context, so bind is called to set ctx again
        // and to reattach the visibility and menu subscribers.
        model = (Model)bundle.getSerializable("model");
        bind(model);
    }

    private void create() {
        inflate(getContext(), R.layout.survey_details, this);
        setId(R.id.survey_details_view);

        listView().setAdapter(new Adapter());
        // Retrying just reruns Model.load; the loadState subscriber set up in bind then switches
        // the loading view back to its spinner.
        loadingView().tapToRetryView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                model.load();
            }
        });

        titleBar = new TitleBar(getContext());
        titleBar.setTitle("Survey Details");
        titleBar.icon().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtil.root(v).pop(true);
            }
        });
    }

    /**
     * Must run after this.model is set, because the visibility of the share items is driven by the
     * model's observables rather than set here once.
     */
    void setupMenu() {

        menuView = new ActionMenuView(getContext());
        ((Activity)getContext()).getMenuInflater().inflate(R.menu.menu_survey_details, menuView.getMenu());

        model.shareURL.subscribe(new Subscriber<String>() {
            @Override
            public void changed(String value) {
                // The link item appears only once a share URL has arrived; a local survey never
                // sets one, so for it this item stays hidden.
                menuView.getMenu().findItem(R.id.share_link).setVisible(value != null);
            }
        });

        model.loadState.subscribe(new Subscriber<LoadState>() {
            @Override
            public void changed(LoadState state) {
                // The summary share needs a loaded survey, so the whole share menu is visible only
                // in the LOADED state.
                menuView.getMenu().findItem(R.id.menu_item_share).setVisible(state == LoadState.LOADED);
            }
        });

        menuView.getMenu().findItem(R.id.share_link).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showShareMenu(true);
                return true;
            }
        });

        menuView.getMenu().findItem(R.id.share_summary).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showShareMenu(false);
                return true;
            }
        });

        menuView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        titleBar.items().addView(menuView);
    }

    void showShareMenu(boolean linkOnly) {

        if (linkOnly && model.shareURL == null)
            return;

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        // The link option sends only the URL. The summary option sends the multi-line text from
        // getShareText, which also starts with the URL when one is known.
        if (linkOnly)
            sendIntent.putExtra(Intent.EXTRA_TEXT, model.shareURL.get());
        else
            sendIntent.putExtra(Intent.EXTRA_TEXT, model.getShareText());

        String title = linkOnly ? "Share survey link" : "Share survey summary";

        getContext().startActivity(Intent.createChooser(sendIntent, title));

    }

    void init(long surveyID, UUID uuid) {
        bind(new Model(surveyID, uuid));
    }

    /**
     * Each call adds new subscribers to the given model and calls setupMenu, which builds another
     * ActionMenuView and adds it to the title bar.
     */
    void bind(Model model) {
        this.model = model;

        model.ctx = getContext();

        model.loadState.subscribe(new Subscriber<LoadState>() {
            @Override
            public void changed(LoadState value) {
                // Anything other than LOADED, whether LOADING or ERROR, hides the list and shows
                // the loading view, which then displays either a spinner or an error with
                // tap-to-retry.
                listView().setVisibility(value.isLoaded() ? VISIBLE : GONE);
                loadingView().setVisibility(value.isLoaded() ? GONE : VISIBLE);

                switch (value) {
                    case LOADED:
                        ((BaseAdapter)listView().getAdapter()).notifyDataSetChanged();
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

        setupMenu();
    }

    /**
     * Reads model.survey without a null check, so it is only reached from the adapter, which
     * reports zero rows until the state is loaded.
     */
    private MapView mapView() {
        if (mapView == null) {

            Survey survey = model.survey;
            LatLng latLng = survey.safeLocation().toLatLng();
            List<Coord> coords = survey.trackCoordinates(getContext());

            // Lite mode draws a static map image; the camera starts centred on the survey location
            // at zoom 12, and this applies when there is no track.
            GoogleMapOptions options = new GoogleMapOptions().liteMode(true).camera(CameraPosition.fromLatLngZoom(latLng, 12));

            mapView = new MapView(getContext(), options);
            mapView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)ViewUtil.dp(this, 200)));
            mapView.getMapAsync(map -> {
                map.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker)));

                // With a track the camera is refitted to the track's bounds with 10 px padding,
                // which replaces the zoom-12 view set in the options.
                if (coords != null && !coords.isEmpty()) {
                    map.addPolyline(trackPolylineOptions(coords));
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(Coord.Companion.latLngBounds(coords), 10));
                }
            });

            // MapView needs its onCreate lifecycle call before it can draw; it is given no saved
            // state because the map is rebuilt from the survey each time.
            mapView.onCreate(null);
        }
        return mapView;
    }

    private static PolylineOptions trackPolylineOptions(List<Coord> coords) {

        List<LatLng> latLngs = coords.stream().map(Coord::toLatLng).collect(Collectors.toList());

        return new PolylineOptions().addAll(latLngs)
                .color(Color.RED)
                .width(8)
                .clickable(false);
    }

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

    @Override
    public void didShow() {
        model.load();
    }

    @Override
    public void didHide() {

    }

    @Override
    public void willHide() {

    }

    @Override
    public void willShow() {

    }

    /**
     * Row layout: position 0 is the date/name header, 1 is the map, 2 is the species heading, and
     * position p from 3 on shows sighting p - 3. For example, 2 sightings give 5 rows, and
     * positions 3 and 4 show sightings 0 and 1.
     */
    private class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            // No rows are reported until loaded, so getView never touches a null survey.
            if (model == null || !model.loadState.get().isLoaded())
                return 0;

            return model.sightingsCount() + 3; // title, map, species title, then sightings
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Each of the three fixed rows gets its own type and all sightings share the fourth,
            // so ListView only recycles a row into a slot of the same kind; the casts in getView
            // depend on this.
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            switch (position) {
                case 0:
                    return 0;
                case 1:
                    return 1;
                case 2:
                    return 2;
                default:
                    return 3;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            switch (position) {
                case 0:
                    return getTitleView(convertView);

                case 1:
                    // The map row ignores convertView and always returns the single cached
                    // MapView.
                    return mapView();

                case 2:
                    return getSpeciesTitleView(convertView, model.sightingsCount() > 0);

                default:
                    SightingListItem listItem = (SightingListItem)convertView;
                    if (listItem == null)
                        listItem = new SightingListItem(getContext());
                    listItem.setSighting(model.survey.sightings.get(position - 3));
                    // The stripe alternates by position: position 3 is odd and gets the faint
                    // white tint, position 4 is even and gets the faint grey tint, both at alpha
                    // 25.
                    listItem.setBackgroundColor(position % 2 == 0 ? Color.argb(25, 115, 115, 117) : Color.argb(25, 255, 255, 255));

                    return listItem;
            }
        }

        View getTitleView(View convertView) {

            View rowView;

            if (convertView == null) {
                // The layout is inflated into a new LinearLayout and that wrapper becomes the row,
                // so the text views are looked up inside it.
                rowView = View.inflate(getContext(), R.layout.survey_title_item, new LinearLayout(getContext()));
            }
            else
                rowView = convertView;

            ((TextView)rowView.findViewById(R.id.date_time)).setText(dateTimeString());
            ((TextView)rowView.findViewById(R.id.name)).setText(model.survey.safeSurveyPointName());

            return rowView;
        }

        View getSpeciesTitleView(View convertView, boolean hasSpecies) {

            TextView rowView = (TextView) convertView;

            // The row is made once; its text and style follow the survey on every call, so a
            // recycled row shows the current count.
            if (rowView == null) {
                rowView = new TextView(getContext());
                rowView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                rowView.setPadding((int) getResources().getDimension(R.dimen.std_horizontal_margin),
                                    (int) getResources().getDimension(R.dimen.compact_vertical_margin),
                                    (int) getResources().getDimension(R.dimen.std_horizontal_margin),
                                    (int) getResources().getDimension(R.dimen.compact_vertical_margin));
            }

            // The two cases set every style property, not just the text, because a recycled row
            // may still carry the other case's size and weight.
            if (hasSpecies) {
                rowView.setText("Species Recorded");
                rowView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                rowView.setTextColor(getResources().getColor(R.color.dark_blue));
                rowView.setTypeface(null, Typeface.BOLD);
            }
            else {
                rowView.setText("No Species Recorded");
                rowView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                rowView.setTextColor(getResources().getColor(R.color.dark_blue));
                rowView.setTypeface(null, Typeface.NORMAL);
            }
            return rowView;
        }
    }

    /**
     * Falls back from date and time, to date only, to a fixed "Unknown date"; a time without a
     * date is never shown.
     */
    String dateTimeString() {

        Survey survey = model.survey;

        if (survey.startDate != null && survey.startTime != null) {
            return survey.startDate.formattedWithTime(survey.startTime);
        }
        else if (survey.startDate != null)
            return survey.startDate.formatted();
        else
            return "Unknown date";
    }

    private static class SightingListItem extends LinearLayout {

        Sighting sighting;

        SightingListItem(Context context) {
            super(context);

            init();
        }

        public void init() {
            inflate(getContext(), R.layout.survey_sighting_list_item, this);
        }

        public void setSighting(Sighting sighting) {

            this.sighting = sighting;

            // Species are resolved locally by ID; an ID with no match shows as "Unknown" with the
            // placeholder image.
            Species species = Species.withID(sighting.speciesID);

            ((TextView)findViewById(R.id.common_name)).setText(species != null ? species.commonName : "Unknown");
            ((TextView)findViewById(R.id.details)).setText("Count: " + sighting.longCountString());

            if (species != null) {
                Picasso.with(getContext()).load(species.smallImageURL()).placeholder(R.drawable.placeholder).into(imageView());
            }
            else {
                // Cancelling matters for recycled rows: a Picasso load begun for the row's
                // previous species could otherwise finish later and replace the placeholder.
                Picasso.with(getContext()).cancelRequest(imageView());
                imageView().setImageResource(R.drawable.placeholder);
            }
        }

        ImageView imageView() {
            return (ImageView)findViewById(R.id.image);
        }
    }

    static class Model implements Serializable {

        Survey survey;
        long surveyID;
        UUID uuid;
        /**
         * Transient because a Context cannot be serialized; bind sets it again after every
         * restore.
         */
        transient Context ctx;
        /**
         * Starts as LOADING, so a freshly bound view shows the spinner until load reports a
         * result.
         */
        Obs<LoadState> loadState = new Obs<>(LoadState.LOADING);
        Obs<String> shareURL = new Obs<>(null);

        Model(long surveyID, UUID uuid) {

            this.surveyID = surveyID;
            this.uuid = uuid;
        }

        /**
         * A positive surveyID means an uploaded survey fetched from the server; otherwise the
         * survey is looked up by UUID in UploadSurveyManager, without any network call, and
         * settles at once as LOADED or ERROR.
         */
        void load() {

            if (surveyID > 0) {

                loadState.set(LoadState.LOADING);

                BirdataAPI.INSTANCE.surveyByID(surveyID).success(new Promise.Consumer<Survey>() {
                    @Override
                    public void call(Survey s) throws Exception {
                        survey = s;
                        loadState.set(LoadState.LOADED);
                    }
                }).fail(new Promise.Consumer<Exception>() {
                    @Override
                    public void call(Exception e) throws Exception {
                        loadState.set(LoadState.ERROR);
                        L.error(e);
                    }
                });

                // The share URL is requested alongside the survey and has no failure handler, so
                // if it fails shareURL keeps its previous value and the link item stays as it was.
                BirdataAPI.INSTANCE.surveyShareURLByID(surveyID).success(new Promise.Consumer<String>() {
                    @Override
                    public void call(String url) throws Exception {
                        shareURL.set(url);

                    }
                });
            }
            else {
                Survey survey = UploadSurveyManager.INSTANCE.getSurvey(uuid);
                if (survey == null)
                    loadState.set(LoadState.ERROR);
                else {
                    this.survey = survey;
                    loadState.set(LoadState.LOADED);
                }
            }
        }

        int sightingsCount() {
            return survey == null || survey.sightings == null ? 0 : survey.sightings.size();
        }

        /**
         * Builds plain text, for example "Full survey details at: URL", a blank line, then Date,
         * Time if present, Location, Coordinates if a survey point exists, Survey type and Notes,
         * a blank line, then one line per sighting.
         */
        public String getShareText() {
            if (survey == null)
                return "";

            FormattedStringBuilder text = new FormattedStringBuilder();

            if (shareURL.get() != null)
                text.append("Full survey details at: %s\n\n", shareURL.get());

            text.append("Date: %s\n", survey.startDate != null ? survey.startDate.formatted() : "Unknown date");

            if (survey.startTime != null)
                text.append("Time: %s\n", survey.startTime.formatted());

            text.append("Location: %s\n", survey.safeSurveyPointName());

            if (survey.surveyPoint != null)
                text.append("Coordinates: %.6f, %.6f\n", survey.surveyPoint.lat, survey.surveyPoint.lon);

            text.append("Survey type: %s\n", Lookup.SURVEY_TYPE.name(survey.surveyTypeCode));

            String notes = StringUtils.isBlank(survey.notes) ? "(None)" : survey.notes;

            text.append("Notes: %s\n", notes);
            text.append("\n");

            for (Sighting sighting : survey.sightings != null ? survey.sightings : Collections.<Sighting>emptyList()) {
                Species species = Species.withID(sighting.speciesID);
                // A sighting whose species ID is unknown is logged and left out of the summary
                // rather than stopping the whole text.
                if (species == null) {
                    L.warn("Species was null for ID: " + sighting.speciesID);
                    continue;
                }

                // A count of 0 is written as "P", so a sighting line reads like "Magpie (P,
                // <breeding activity name>)", followed by " – notes" when notes are not blank.
                String countString = sighting.count == 0 ? "P" : String.valueOf(sighting.count);
                text.append("%s (%s, %s)", species.commonName, countString, Lookup.BREEDING_ACTIVITY.name(sighting.breedingActivityCode));

                if (!StringUtils.isBlank(sighting.notes))
                    text.append(" \u2013 %s", sighting.notes);

                text.append("\n");
            }

            return text.toString();
        }
    }
}
