/*
 * Shows a search field and a single ranked list of places the user can pick to steer the
 * survey-recording screen. Each change of the search text starts six searches (survey points,
 * shared sites, server locations, two kinds of place autocomplete, and grid cells). Each search
 * fills its own observable list, a computed list joins and sorts them, and the list adapter
 * redraws when that list changes. Tapping a row hands the result to the parent survey model, which
 * moves its map or sets its survey point, and then pops the navigation stack. The model is
 * serializable so it survives state saving, but its context and parent model are transient and are
 * set again by bind().
 */
package au.org.lorlalor.birdata.view.survey;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import au.org.lorlalor.birdata.BirdataAPI;
import au.org.lorlalor.birdata.R;
import au.org.lorlalor.birdata.extensions.Program;
import au.org.lorlalor.birdata.model.SurveyPoint;
import au.org.lorlalor.birdata.spatial.SharedSiteDatabase;
import au.org.lorlalor.birdata.spatial.UTM;
import au.org.lorlalor.birdata.util.GooglePlaces;
import au.org.lorlalor.birdata.util.L;
import au.org.lorlalor.birdata.util.Util;
import au.org.lorlalor.birdata.util.ViewUtil;
import au.org.lorlalor.birdata.view.SectionView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.renlevan.android.NavigationView;
import com.renlevan.bind.Bind;
import com.renlevan.bind.Computed;
import com.renlevan.bind.Obs;
import com.renlevan.bind.Subscriber;
import com.renlevan.promise.Promise;
import com.vividsolutions.jts.geom.Envelope;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exposes its search field so the search transition can animate it, and handles navigation
 * appearance so it can focus that field when shown.
 */
public class LocationSearchView extends FrameLayout implements SearchTransitionAnimator.SearchTransitionView, NavigationView.AppearanceHandler {

    public LocationSearchView(Context context) {
        super(context);
        init();
    }

    public LocationSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The state must be the Bundle built by onSaveInstanceState, with the framework state
        // nested under "super" and the model under "model".
        Parcelable superState = ((Bundle) state).getParcelable("super");
        super.onRestoreInstanceState(superState);
        model = (Model) ((Bundle) state).getSerializable("model");
        // Rebinding is required because ctx and parentModel are transient and come back null after
        // deserialization.
        bind(model);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle b = new Bundle();
        Parcelable superState = super.onSaveInstanceState();
        b.putParcelable("super", superState);
        b.putSerializable("model", model);
        return b;
    }

    /**
     * Null until create() or a state restore calls bind(); until then the adapter reports zero
     * rows.
     */
    public Model model;

    void init() {
        inflate(getContext(), R.layout.location_search, this);
        setId(R.id.record_survey_location_search_view);
        mainSection().setTitleText("Locations");
        mainSection().setTitleIcon(R.drawable.location_results_header);
        mainSection().setFrameColor(getResources().getColor(R.color.dark_blue));
        resultsList().setAdapter(new Adapter());
        // Touching the list moves focus to the root view; returning false leaves the touch to the
        // list, so scrolling and clicks still work.
        resultsList().setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ViewUtil.focusRoot(v);
                return false;
            }
        });
        resultsList().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row position indexes the same computed, sorted list the adapter draws from.
                Result result = model.results.get().get(i);
                model.selectResult(result);
                ViewUtil.root(LocationSearchView.this).pop(true);
            }
        });
    }

    /**
     * Starts a fresh search; the visible map bounds are kept in the model to bias the remote
     * searches.
     */
    void create(RecordSurveyViewModel parentModel, LatLngBounds visibleMapBounds) {
        Model model = new Model(visibleMapBounds);
        model.parentModel = parentModel;
        bind(model);
    }

    void bind(final Model model) {
        this.model = model;
        model.ctx = getContext();
        // After a state restore the parent model is null, so it is looked up from the
        // RecordSurveyView in the view tree.
        if (model.parentModel == null) {
            model.parentModel = findParentModel();
        }
        model.results.subscribe(new Subscriber<List<Result>>() {
            @Override
            public void changed(List<Result> results) {
                ((BaseAdapter)resultsList().getAdapter()).notifyDataSetChanged();
            }
        });

        // Ties the field's text to searchText, whose changes drive the searches once afterBind has
        // subscribed.
        Bind.textView(searchField(), model.searchText);

        // Must come after ctx and parentModel are set, because the searches it triggers use both.
        model.afterBind();
    }

    RecordSurveyViewModel findParentModel() {
        return ViewUtil.root(this).findView(RecordSurveyView.class).model;
    }

    @Override
    public View searchBarElement() {
        return searchField();
    }

    EditText searchField() {
        return (EditText) findViewById(R.id.search);
    }

    SectionView mainSection() {
        return (SectionView) findViewById(R.id.main);
    }

    ListView resultsList() {
        return (ListView) findViewById(R.id.results);
    }

    /**
     * Holds the query, the map bounds and one result list per source, and runs the searches and
     * the selection against the parent survey model.
     */
    public static class Model implements Serializable {

        public Model(LatLngBounds visibleBounds) {
            bounds = Util.boundsToArray(visibleBounds);
        }

        /**
         * Lost on serialization; bind() sets both again.
         */
        transient Context ctx;
        transient RecordSurveyViewModel parentModel;
        /**
         * Kept as a double array rather than as LatLngBounds and converted back for each remote
         * search.
         */
        final double[] bounds;

        final Obs<String> searchText = new Obs<>("");

        /**
         * One observable per source, so each search replaces only its own slice of the combined
         * list.
         */
        final Obs<List<Result>> surveyPointResults = Obs.of(Collections.<Result>emptyList());
        final Obs<List<Result>> sharedSiteResults = Obs.of(Collections.<Result>emptyList());
        final Obs<List<Result>> locationResults = Obs.of(Collections.<Result>emptyList());
        final Obs<List<Result>> googleLocalityResults = Obs.of(Collections.<Result>emptyList());
        final Obs<List<Result>> googleAddressResults = Obs.of(Collections.<Result>emptyList());
        final Obs<List<Result>> gridCellResults = Obs.of(Collections.<Result>emptyList());

        /**
         * Recomputed from all six sources and ordered by rank, then name; for example, a shared
         * site ranked -997 in site-based mode comes before a survey point ranked 0.
         */
        final Computed<List<Result>> results = new Computed<List<Result>>() {
            @Override
            protected List<Result> compute() {
                List<Result> results = new ArrayList<>();
                results.addAll(surveyPointResults.get());
                results.addAll(sharedSiteResults.get());
                results.addAll(locationResults.get());
                results.addAll(googleLocalityResults.get());
                results.addAll(googleAddressResults.get());
                results.addAll(gridCellResults.get());
                Collections.sort(results);
                return results;
            }
        };

        /**
         * Set the first time shared sites are found to be still loading, so only one callback is
         * registered to rerun the search.
         */
        private transient Promise<JSONArray> sharedSitePromise = null;

        void afterBind() {
            searchText.subscribe(new Subscriber<String>() {
                @Override
                public void changed(String value) {
                    performSearch(value);
                }
            });
        }

        // Move the RecordSurveyView into the correct state to have the appropriate location
        // selected by the result.

        void selectResult(Result result) {


            if (parentModel == null) {
                L.warn("Should never happen: parentModel = null in selectResult()");
                return;
            }

            switch (result.type) {
                case SURVEY_POINT:
                    // In site-based entry style, choosing a survey point changes nothing.
                    if (parentModel.locationEntryStyle() != RecordSurveyViewModel.LocationEntryStyle.SITE_BASED) {
                        SurveyPoint surveyPoint = (SurveyPoint) result.data;
                        parentModel.surveyPointInfo.set(new RecordSurveyViewModel.SurveyPointInfo(surveyPoint));
                    }
                    break;
                case SHARED_SITE:
                    try {
                        // The data is the site JSON as a string; its bounds object uses x for
                        // longitude and y for latitude.
                        JSONObject json = new JSONObject((String) result.data);
                        JSONObject bounds = json.getJSONObject("bounds");
                        LatLng sw = new LatLng(bounds.getDouble("miny"), bounds.getDouble("minx"));
                        LatLng ne = new LatLng(bounds.getDouble("maxy"), bounds.getDouble("maxx"));
                        LatLngBounds latLngBounds = new LatLngBounds(sw, ne);
                        // The map moves first, then the parent is told which site was chosen.
                        parentModel.mapBoundsEvent.send(latLngBounds);
                        parentModel.sharedSiteSearchResultSelected(json);
                    } catch (JSONException e) {
                        L.error(e);
                    }
                    break;
                case LOCATION:
                    try {
                        JSONObject json = new JSONObject((String) result.data);
                        // Server locations use xmin/ymin/xmax/ymax keys rather than the nested
                        // bounds object used by shared sites.
                        LatLng sw = new LatLng(json.getDouble("ymin"), json.getDouble("xmin"));
                        LatLng ne = new LatLng(json.getDouble("ymax"), json.getDouble("xmax"));
                        LatLngBounds bounds = new LatLngBounds(sw, ne);
                        parentModel.mapBoundsEvent.send(bounds);
                    } catch (JSONException e) {
                        L.error(e);
                    }
                    break;
                case GRID_CELL:
                    String gridCellID = (String) result.data;
                    // The cell ID becomes its envelope using the same 1000 value that the grid
                    // cell search checks with.
                    Envelope envelope = UTM.Companion.getINSTANCE().gridCellBounds(gridCellID, 1000d);
                    LatLngBounds bounds = new LatLngBounds(new LatLng(envelope.getMinY(), envelope.getMinX()), new LatLng(envelope.getMaxY(), envelope.getMaxX()));
                    parentModel.mapBoundsEvent.send(bounds);
                    break;
                case GOOGLE:
                    final String id = (String) result.data;
                    // Only a place ID is stored, so the details are fetched asynchronously and the
                    // map moves when they arrive; only the success path acts.
                    GooglePlaces.details(ctx, id).success(new Promise.Consumer<GooglePlaces.PlaceDetails>() {
                        @Override
                        public void call(GooglePlaces.PlaceDetails details) throws Exception {
                            // With no viewport, a box 0.001 degrees to each side of the point is
                            // used; for example, a latitude of -37.8 gives -37.801 to -37.799.
                            if (details.viewport != null) {
                                LatLngBounds bounds = Util.boundsFromArray(details.viewport);
                                parentModel.mapBoundsEvent.send(bounds);
                            } else {
                                // Assume it is a point
                                LatLng sw = new LatLng(details.lat - 0.001, details.lon - 0.001);
                                LatLng ne = new LatLng(details.lat + 0.001, details.lon + 0.001);
                                LatLngBounds latLngBounds = new LatLngBounds(sw, ne);
                                parentModel.mapBoundsEvent.send(latLngBounds);
                            }
                        }
                    });
            }
        }

        /**
         * Null counts as empty. The remote searches finish later, and each one drops its response
         * if the text has changed by then.
         */
        void performSearch(String s) {
            if (s == null) {
                s = "";
            }
            performSurveyPointSearch(s);
            performSharedSiteSearch(s);
            performLocationSearch(s);
            performGoogleLocalitySearch(s);
            performGoogleAddressSearch(s);
            performGridCellSearch(s);
        }

        // Only for the segbc program, check if text is a valid grid cell ID
        void performGridCellSearch(String searchText) {
            // Trimmed and upper-cased, so lowercase or padded input still matches a cell ID.
            String gridCellID = searchText.trim().toUpperCase();
            // Gives a single result only for the segbc program, and only when the text is a cell
            // ID with a resolvable south-west corner; otherwise the list is cleared.
            if (parentModel.program.is("segbc") &&
                UTM.Companion.getINSTANCE().isGridCellID(gridCellID) &&
                UTM.Companion.getINSTANCE().gridCellSWCorner(gridCellID, 1000d) != null) {

                Result result = new Result(gridCellID);
                result.type = ResultType.GRID_CELL;
                result.name = gridCellID;
                result.description = "Grid cell";
                // Rank 1 puts a cell after rank-0 results and before results ranked 2 or more.
                result.rank = 1;
                gridCellResults.set(Arrays.asList(result));
            } else {
                gridCellResults.set(Collections.<Result>emptyList());
            }

        }

        void performGoogleLocalitySearch(String searchText) {
            performGoogleSearch(searchText, GooglePlaces.Type.CITIES, googleLocalityResults);
        }

        void performGoogleAddressSearch(String searchText) {
            performGoogleSearch(searchText, GooglePlaces.Type.ADDRESS, googleAddressResults);
        }

        /**
         * Any other type gets an empty description.
         */
        static String googleResultDescription(GooglePlaces.Type type) {
            switch (type) {
                case ADDRESS:
                    return "Address";
                case CITIES:
                    return "Locality";
            }
            return "";
        }

        void performGoogleSearch(final String searchText, final GooglePlaces.Type type, final Obs<List<Result>> resultsObservable) {
            GooglePlaces.autocomplete(ctx, type, searchText, Util.boundsFromArray(bounds)).success(new Promise.Consumer<List<GooglePlaces.Prediction>>() {
                @Override
                public void call(final List<GooglePlaces.Prediction> value) throws Exception {
                    // The check compares against the model's current text, not the field, so even
                    // a reply for the same query typed again is accepted.
                    if (!searchText.equals(Model.this.searchText.get())) {
                        // Search text has changed while we were waiting for the search to return
                        return;
                    }
                    List<Result> results = new ArrayList<>(value.size());
                    for (GooglePlaces.Prediction p : value) {
                        Result result = new Result(p.id);
                        result.type = ResultType.GOOGLE;
                        result.name = p.name;
                        result.description = googleResultDescription(type);
                        // The rank is where the query first appears in the name, ignoring case:
                        // "mel" in "Melbourne" gives 0 and in "North Melbourne" gives 6; a name
                        // without it gets Integer.MAX_VALUE and sorts last.
                        result.rank = result.name.toLowerCase().indexOf(searchText.toLowerCase());
                        if (result.rank == -1) {
                            result.rank = Integer.MAX_VALUE;
                        }
                        results.add(result);
                    }
                    resultsObservable.set(results);
                }
            });
        }

        void performLocationSearch(final String searchText) {
            BirdataAPI.INSTANCE.locationsForSearchText(searchText, Util.boundsFromArray(bounds)).success(new Promise.Consumer<JSONArray>() {
                @Override
                public void call(JSONArray value) throws Exception {
                    if (!searchText.equals(Model.this.searchText.get())) {
                        // Search text has changed while we were waiting for the search to return
                        return;
                    }
                    List<Result> results = new ArrayList<>(value.length());
                    for (int i = 0; i < value.length(); i++) {
                        JSONObject location = value.getJSONObject(i);
                        Result result = new Result(location.toString());
                        result.type = ResultType.LOCATION;
                        result.name = location.getString("name");
                        result.description = location.getString("type");
                        // The rank keeps the server's order, so the third location gets rank 2.
                        result.rank = i;
                        if (result.rank == -1) {
                            result.rank = Integer.MAX_VALUE;
                        }
                        results.add(result);
                    }
                    locationResults.set(results);
                }
            });
        }

        void performSurveyPointSearch(final String searchText) {
            // Runs only when the survey points have loaded and entry is not site-based; otherwise
            // the previous survey-point results stay as they are.
            if (parentModel != null && parentModel.surveyPoints().isFulfilled() && parentModel.locationEntryStyle() != RecordSurveyViewModel.LocationEntryStyle.SITE_BASED) {
                List<SurveyPoint> sitePoints = parentModel.surveyPoints().getValue();
                List<Result> results = new ArrayList<>(sitePoints.size());
                // only include survey points that are visible by the program
                Program program = parentModel.program();
                for (SurveyPoint p : sitePoints) {
                    if (program == null || program.surveyPointVisible(p)) {
                        int rank = p.searchRank(searchText);
                        // A query of two characters or fewer keeps only rank-0 points; a longer
                        // query keeps any rank of zero or more.
                        if ((searchText.length() > 2 && rank >= 0) || rank == 0) {
                            Result result = new Result(p);
                            result.name = p.name;
                            result.rank = rank;
                            result.description = "Survey Point";
                            result.type = ResultType.SURVEY_POINT;
                            results.add(result);
                        }
                    }
                }
                // Sorting before the cut keeps the 20 best-ranked points.
                Collections.sort(results);
                if (results.size() > 20) {
                    // Copied, so the stored list is not a view over the full list.
                    results = new ArrayList<>(results.subList(0, 20));
                }
                surveyPointResults.set(results);
            }
        }

        void performSharedSiteSearch(String searchText) {
            if (parentModel == null) return;

            // If site-based, return all the sites
            // Otherwise, if searchText is empty then return immediately
            boolean siteBased = parentModel.locationEntryStyle() == RecordSurveyViewModel.LocationEntryStyle.SITE_BASED;
            // Outside site-based entry, an empty query returns without touching the previous
            // shared-site results.
            if (!siteBased && searchText.isEmpty()) {
                return;
            }

            // In site-based mode ranks shift down by 1000, so a database rank of 3 becomes -997
            // and sorts ahead of results ranked 0 or more; up to 1000 sites are listed instead of
            // 20.
            int rankOffset = siteBased ? -1000 : 0;
            int limit = siteBased ? 1000 : 20;

            SharedSiteDatabase database = parentModel.siteDatabase();
            if (database != null) {
                try {
                    List<Result> results = new ArrayList<>();
                    // The selected project is passed only while the project menu is shown;
                    // otherwise null is passed.
                    String project = parentModel.showProjectMenu.get() ? parentModel.selectedProject.get() : null;
                    for (JSONObject json : database.sitesMatchingSearch(searchText, project, limit)) {
                        Result result = new Result(json.toString());
                        result.type = ResultType.SHARED_SITE;
                        result.description = "Shared site";
                        result.name = json.getString("name");
                        result.rank = json.getInt("rank") + rankOffset;
                        results.add(result);
                    }
                    // A successful database query returns here; any exception is logged and falls
                    // through to the in-memory search.
                    sharedSiteResults.set(results);
                    return;
                } catch(Exception e) {
                    L.error(e);
                }
            }

            // fall back to in-memory search
            if (parentModel.sharedSites().isFulfilled()) {
                List<Result> results = new ArrayList<>();
                JSONArray sites = parentModel.sharedSites().getValue();
                String sharedSiteArea = parentModel.sharedSitesLayer.get();
                for (int i = 0; i < sites.length(); i++) {
                    try {
                        JSONObject site = sites.getJSONObject(i);
                        // A null layer keeps every site; otherwise only sites whose layer equals
                        // it are kept.
                        boolean insideArea = sharedSiteArea == null || sharedSiteArea.equals(site.getString("layer"));
                        if (insideArea) {
                            // Uses the same rule as survey points, with the rank being the query's
                            // position in the lower-cased name; "park" in "Oak Park" gives 4,
                            // which is kept only because the query is longer than two characters.
                            int rank = site.getString("name").toLowerCase().indexOf(searchText.toLowerCase());
							if ((searchText.length() > 2 && rank >= 0) || rank == 0) {
								Result result = new Result(site.toString());
								result.type = ResultType.SHARED_SITE;
								result.description = "Shared site";
								result.name = site.getString("name");
								result.rank = rank + rankOffset;
								results.add(result);
                                // Stops at the limit, taking sites in array order rather than best
                                // rank first.
                                if (results.size() >= limit) {
                                    break;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed site is logged and skipped, and the loop goes on.
                        L.error(e);
                    }
                }
                sharedSiteResults.set(results);
            } else if (sharedSitePromise == null) {
                // While the sites are loading, one callback reruns the search with whatever text
                // is current when they arrive; sharedSitePromise is only assigned here, so later
                // calls made before loading finishes register nothing more.
                sharedSitePromise = parentModel.sharedSites();
                sharedSitePromise.success(result -> {
                    String currentSearchText = Model.this.searchText.get();
                    if (currentSearchText != null) {
                        performSharedSiteSearch(currentSearchText);
                    }
                });
            }
        }
    }

    /**
     * Selects how selectResult reads a result's data.
     */
    static enum ResultType {
        SURVEY_POINT,
        SHARED_SITE,
        LOCATION,
        GOOGLE,
        GRID_CELL
    }

    /**
     * The data depends on the type: a SurveyPoint, a JSON string, a place ID or a cell ID.
     */
    static class Result<T extends Serializable> implements Serializable, Comparable<Result<T>>{
        Result(T data) {
            this.data = data;
        }

        ResultType type;
        String name;
        String description;
        int rank;
        T data;

        @Override
        public int compareTo(Result<T> another) {
            // Ties in rank fall back to the name; ObjectUtils.compare sorts a null name first.
            int diff = ObjectUtils.compare(rank, another.rank);
            if (diff == 0) {
                diff = ObjectUtils.compare(name, another.name);
            }
            return diff;
        }
    }

    /**
     * Reads rows directly from the model's computed list, so the notifyDataSetChanged call made by
     * the subscriber in bind() is what refreshes it.
     */
    class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return model != null ? model.results.get().size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Result result = model.results.get().get(position);
            // A recycled row can be cast safely because this adapter only ever creates
            // ResultViews.
            ResultView view = (ResultView) convertView;
            if (view == null) {
                view = new ResultView(getContext());
            }
            view.title().setText(result.name);
            view.subtitle().setText(result.description);
            return view;
        }
    }

    static class ResultView extends LinearLayout {
        ResultView(Context context) {
            super(context);
            inflate(context, R.layout.location_list_item, this);
        }

        TextView title() { return (TextView) findViewById(R.id.title); }
        TextView subtitle() { return (TextView) findViewById(R.id.subtitle); }
    }

    @Override
    public void willShow() {
        // The focus call is posted, so it runs after the current show step rather than during it.
        post(new Runnable() {
            @Override
            public void run() {
                ViewUtil.focus(searchField());
            }
        });
    }

    @Override
    public void didShow() {

    }

    @Override
    public void willHide() {

    }

    @Override
    public void didHide() {

    }
}
