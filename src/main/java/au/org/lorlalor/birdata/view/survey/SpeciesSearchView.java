/*
 * A species picker used while recording a survey. Text typed into the search field drives a
 * serializable Model, which computes a ranked list of matching species and a title for the results
 * section; an inner adapter draws each result in the ListView. Picking a row, by tapping it or by
 * pressing the keyboard's "next" action (which picks the first row), may first warn that the
 * species lies outside its estimated range. It then pushes a sighting details view onto the root
 * navigation stack, adding any number typed at the start of the search as a count. The Model's
 * parentModel must be set before its results or title are read, either by create or by bind
 * finding it on the navigation stack.
 */
package au.org.lorlalor.birdata.view.survey;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import au.org.lorlalor.birdata.R;
import au.org.lorlalor.birdata.extensions.Program;
import au.org.lorlalor.birdata.extensions.mortality.MortalityExtension;
import au.org.lorlalor.birdata.model.Species;
import au.org.lorlalor.birdata.util.L;
import au.org.lorlalor.birdata.util.ViewUtil;
import au.org.lorlalor.birdata.view.SectionView;

import com.renlevan.android.NavigationView;
import com.renlevan.bind.Bind;
import com.renlevan.bind.Computed;
import com.renlevan.bind.Obs;
import com.renlevan.bind.Subscriber;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class SpeciesSearchView extends FrameLayout implements SearchTransitionAnimator.SearchTransitionView, NavigationView.AppearanceHandler {

    /**
     * Holds the search state; the two Computed values are both derived from searchText alone, so
     * the list and the title stay in step with the field once bind links them.
     */
    public static class Model implements Serializable {
        final Obs<String> searchText = new Obs<>("");

        final Computed<List<Result>> results = new Computed<List<Result>>() {
            @Override protected List<Result> compute() {
                return speciesMatchingSearch(searchText.get());
            }
        };
        
        final Computed<String> resultsTitle = new Computed<String>() {
            @Override protected String compute() {
                return resultsTitleForSearch(searchText.get());
            }
        };

        /**
         * These are not serialized, so a restored Model has both null until bind sets ctx and
         * looks up the parent model again.
         */
        transient Context ctx;
        transient RecordSurveyViewModel parentModel;

        /**
         * With no parent model every avian species counts as out of range; call sites still treat
         * non-avian species as in range.
         */
        Set<Integer> inRangeSpeciesIDs() {
            if (parentModel == null) {
                return Collections.emptySet();
            }
            else {
                return parentModel.inRangeSpeciesIDs();
            }
        }

        /**
         * Lets the user type a count before the name, as in "3 magpie".
         */
        Pattern countPrefix = Pattern.compile("^[0-9]+");

        /**
         * Example: " 12 wren" trims to "12 wren", the pattern finds "12" and 12 is returned;
         * "wren" gives 0. A digit run beyond int range makes Integer.valueOf throw
         * NumberFormatException.
         */
        int countPrefix(String s) {
            s = s.trim();

            Matcher m = countPrefix.matcher(s);

            if (m.find()) {
                return Integer.valueOf(m.group());
            }
            else {
                return 0;
            }
        }

        /**
         * For a blank search, a title from the program wins when it gives one; otherwise the title
         * reflects whether locally common species are listed. Any non-blank text gives "Matching
         * species". parentModel is dereferenced directly here.
         */
        String resultsTitleForSearch(String search) {
            if (StringUtils.isBlank(search)) {
                //show special species or locally common species
                Program program = parentModel.program();
                if (program != null) {
                    String title = program.speciesResultsTitleForBlankSearch(parentModel);
                    if (title != null) {
                        return title;
                    }
                }
                if (!parentModel.locallyCommonSpeciesIds.isEmpty() && parentModel.showLocallyCommonSpecies()) {
                    return "Common local species";
                } else {
                    return "Species";
                }
            } else {
                return "Matching species";
            }
        }

        /**
         * Builds the species pool, then either a blank-search list or a ranked filter of the pool,
         * and logs how long that took.
         */
        List<Result> speciesMatchingSearch(String search) {
            long start = System.nanoTime();

            Set<Integer> inRangeSpeciesIDs = inRangeSpeciesIDs();
            List<Result> results = new ArrayList<Result>();
            Program program = parentModel.program();

            List<Species> species;

            if (program == null) {
                species = Species.avian();
            } else {
                species = program.availableSpecies(parentModel);
            }

            // "birdata" is the code used to ask the mortality extension when no program is set.
            String programCode = program == null ? "birdata" : program.getCode();

            if (MortalityExtension.Companion.supportsProgram(programCode)) {
                // Copies first so the added entry goes into a new list rather than the one
                // returned by Species.avian() or the program.
                species = new ArrayList<>(species);
                species.add(MortalityExtension.Companion.getUnidentifiableDeadBirdSpecies());
            }

            if (StringUtils.isBlank(search)) {
                //show special species or locally common species
                List<Species> special = null;

                if (program != null) {
                    special = program.speciesForBlankSearch(parentModel);
                }

                // Every special species gets rank 0, so after sorting only range status and common
                // name decide the order.
                if (special != null) {
                    for (Species s : special) {
                        results.add(new Result(s, 0, inRangeSpeciesIDs.contains(s.id) || !s.isAvian()));
                    }

                    Collections.sort(results);
                } else {
                    // Rank 0 places the powerful owl ahead of the rank-1 entries that share its
                    // range status.
                    if (parentModel.program.is("powl")) {
                        results.add(new Result(Species.withID(Species.POWERFUL_OWL), 0, inRangeSpeciesIDs.contains(Species.POWERFUL_OWL)));
                    }

                    if (parentModel.showLocallyCommonSpecies()) {
                        for (Integer speciesId : parentModel.locallyCommonSpeciesIds) {
                            Species s = Species.withID(speciesId);
                            if (s != null) {
                                results.add(new Result(s, 1, inRangeSpeciesIDs.contains(speciesId) || !s.isAvian()));
                            }
                        }
                    }
                    else {
                        for (Species s : species) {
                            results.add(new Result(s, 1, inRangeSpeciesIDs.contains(s.id) || !s.isAvian()));
                        }
                    }
                    // For "biby" the list keeps insertion order, meaning the locally common ID
                    // order or the pool order.
                    if (!parentModel.program.is("biby")) {
                        Collections.sort(results);
                    }
                }
            } else {
                // Strips a leading count and the spaces after it, so "3 magpie" searches "magpie".
                // A search of only digits, such as "12", becomes "" here, and every species then
                // ranks 0 and is listed.
                search = search.trim().replaceFirst("^[0-9]+\\s*", "");

                // Species that rank returns as -1 (no match) are left out.
                for (Species s : species) {
                    int rank = rank(s, search);
                    if (rank != -1) {
                        results.add(new Result(s, rank, inRangeSpeciesIDs.contains(s.id) || !s.isAvian()));
                    }
                }

                Collections.sort(results);
            }

            long elapsed = System.nanoTime() - start;
            // Integer division reports whole milliseconds; the logged search is the stripped text.
            L.debug(search + ": " + elapsed / 1000000 + "ms");
            return results;
        }

        /**
         * Expects search already lowercased; 1000 is the no-match sentinel that rank tests for.
         */
        private static int searchIndex(String name, String search) {
            int idx = name.toLowerCase().indexOf(search);
            return idx==-1 ? 1000 : idx;
        }


        /**
         * Rank is 1 plus the earliest match position in the common name (with hyphens read as
         * spaces) or in the scientific name, so a match at the very start ranks 1. A banding code
         * that starts with the search overrides this with 0. Example: "wren" on "Superb
         * Fairy-wren" looks in "superb fairy wren", finds it at 13 and ranks 14. A species
         * matching neither name reaches 1001 and becomes -1.
         */
        public int rank(Species species, String search) {
            //make search case and hyphen insensitive
            String lowerSearch = search.toLowerCase().replace('-', ' ');
            String commonNameWithoutHyphens = species.commonName.replace('-', ' ');
            int rank = 1 + Math.min(searchIndex(commonNameWithoutHyphens,lowerSearch), searchIndex(species.scientificName,lowerSearch));
            //prefer banding code matches
            if (species.bandingCode().toLowerCase().startsWith(lowerSearch)) {
                rank = 0;
            }

            return rank >= 1000 ? -1 : rank;
        }
    }



    /**
     * One row of the results list, ordered for display by compareTo.
     */
    static class Result implements Comparable<Result> {
        final Species species;
        final int rank;
        /**
         * Marks whether the species falls in the parent model's range set, or is non-avian;
         * itemSelected reads it to decide on the warning.
         */
        boolean inRange;

        Result(Species species, int rank, boolean inRange) {
            this.species = species;
            this.rank = rank;
            this.inRange = inRange;
        }

        /**
         * Boolean false sorts before true, so negating puts in-range results first. Ties fall to
         * the lower rank, then to alphabetical common name. Example: in-range rank 14 precedes
         * out-of-range rank 1.
         */
        public int compareTo(Result other) {
            int ret = -ObjectUtils.compare(inRange, other.inRange);

            if (ret == 0) {
                ret = ObjectUtils.compare(rank, other.rank);
            }

            if (ret == 0) {
                ret = ObjectUtils.compare(species.commonName, other.species.commonName);
            }

            return ret;
        }
    }



    static class ResultView extends LinearLayout {
        ResultView(Context ctx) {
            super(ctx);
            inflate(ctx, R.layout.species_search_list_item, this);
        }

        /**
         * Blue marks an in-range species and red an out-of-range one; Picasso shows the
         * placeholder until the small image loads.
         */
        void setSpecies(Species s, boolean inRange, boolean showCode) {
            title().setTextColor(getResources().getColor(inRange ? R.color.blue : R.color.red));
            title().setText(s.commonName);
            subtitle().setText(s.scientificName);
            code().setVisibility(showCode ? View.VISIBLE : View.GONE);
            code().setText(s.bandingCode());
            Picasso.with(getContext()).load(s.smallImageURL()).placeholder(R.drawable.placeholder).into(imageView());
        }

        TextView title() { return (TextView) findViewById(R.id.title); }
        TextView subtitle() { return (TextView) findViewById(R.id.subtitle); }
        TextView code() { return (TextView) findViewById(R.id.code); }
        ImageView imageView() { return (ImageView) findViewById(R.id.image); }
    }



    public Model model;

    public SpeciesSearchView(Context ctx) {
        super(ctx);
        init();
    }

    public SpeciesSearchView(Context ctx, AttributeSet a) {
        super(ctx, a);
        init();
    }

    /**
     * Expects the Bundle built by onSaveInstanceState, with the framework state under "super" and
     * the Model under "model". Rebinding refills the transient fields.
     */
    @Override protected void onRestoreInstanceState(Parcelable state) {
        Bundle b = (Bundle) state;
        super.onRestoreInstanceState(b.getParcelable("super"));
        bind(model = (Model) b.getSerializable("model"));
    }

    @Override protected Parcelable onSaveInstanceState() {
        Bundle b = new Bundle();
        b.putParcelable("super", super.onSaveInstanceState());
        b.putSerializable("model", model);
        return b;
    }

    void init() {
        inflate(getContext(), R.layout.species_search, this);
        setId(R.id.record_survey_species_search_view);

        mainSection().setTitleText("Species");
        mainSection().setTitleIcon(R.drawable.survey_details);
        mainSection().setFrameColor(getResources().getColor(R.color.dark_blue));

        resultsList().setAdapter(new Adapter());

        // Returning false lets the ListView still handle the touch for scrolling and clicks.
        resultsList().setOnTouchListener(new OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent event) {
                ViewUtil.focusRoot(view);
                return false;
            }
        });

        resultsList().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemSelected(position);
            }
        });

        searchField().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView tv, int actionId,  KeyEvent event) {
                // The keyboard's "next" action picks the top result; itemSelected ignores it when
                // the list is empty.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    itemSelected(0);
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Positions at or beyond the current result count are ignored. The range warning appears only
     * when a parent model with survey point info exists; Cancel dismisses it without opening
     * details.
     */
    void itemSelected(int position) {
        List<Result> results = model.results.get();

        if (position >= results.size())
            return;

        final Result result = results.get(position);
        final Species species = result.species;

        if (!result.inRange && model.parentModel != null && model.parentModel.surveyPointInfo.get() != null) {
            //make sure they're not making a misidentification if a species is out of range
            AlertDialog.Builder b = new AlertDialog.Builder(getContext());
            b.setTitle(species.commonName);
            b.setMessage("The current estimated range of this species does not include your location. Make sure you have made a correct identification.");
            b.setPositiveButton("I'm sure", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dlg, int btn) {
                    showSightingDetailsView(species);
                }
            });

            b.setNegativeButton("Cancel", null);
            b.show();
        }
        else {
            showSightingDetailsView(species);
        }
    }

    /**
     * Starts a fresh search state for the given survey, with empty search text.
     */
    void create(RecordSurveyViewModel parentModel) {
        Model model = new Model();
        model.parentModel = parentModel;
        bind(model);
    }

    /**
     * Used both by create and after state restore; in the restore case parentModel is null and is
     * found on the navigation stack. The subscriptions refresh the list and the section title, and
     * Bind.textView links the field to searchText.
     */
    void bind(Model model) {
        this.model = model;
        model.ctx = getContext();

        if (model.parentModel == null) {
            model.parentModel = findParentModel();
        }

        model.results.subscribe(new Subscriber<List<Result>>() {
            @Override public void changed(List<Result> results) {
                ((BaseAdapter)resultsList().getAdapter()).notifyDataSetChanged();
            }
        });

        model.resultsTitle.subscribe(new Subscriber<String>() {
            @Override public void changed(String title) {
                mainSection().setTitleText(title);
            }
        });

        Bind.textView(searchField(), model.searchText);
    }

    /**
     * Returns the model of the first RecordSurveyView on the root's stack, or null when none is
     * there.
     */
    RecordSurveyViewModel findParentModel() {
        for (View view : ViewUtil.root(this).stack) {
            if (view instanceof RecordSurveyView) {
                RecordSurveyView recordSurveyView = (RecordSurveyView) view;
                return recordSurveyView.model;
            }
        }

        return null;
    }

    /**
     * The count comes from the field's current text, not the stripped search, and is added only
     * when positive. An identity comparison with the unidentifiable dead bird species chooses the
     * mortality view.
     */
    void showSightingDetailsView(Species s) {
        SightingModel sightingModel = model.parentModel.getSightingModel(s.id);
        int prefixCount = model.countPrefix(searchField().getText().toString());

        if (prefixCount > 0) {
            sightingModel.getCount().add(prefixCount);
        }

        if (s == MortalityExtension.Companion.getUnidentifiableDeadBirdSpecies()) {
            SightingMortalityDetailsView view = new SightingMortalityDetailsView(getContext());
            view.bind(sightingModel);
            ViewUtil.root(this).push(view, true);
        }
        else {
            SightingDetailsView newView = new SightingDetailsView(getContext());
            newView.bind(sightingModel);
            ViewUtil.root(this).push(newView, true);
        }
    }

    @Override public View searchBarElement() { return searchField(); }

    EditText searchField() { return (EditText) findViewById(R.id.search); }
    SectionView mainSection() { return (SectionView) findViewById(R.id.main); }
    ListView resultsList() { return (ListView) findViewById(R.id.results); }

    /**
     * Posted so the clear and focus run later on the view's message queue rather than during the
     * show callback.
     */
    public void willShow() {
        post(new Runnable() { @Override public void run() {
            searchField().setText("");
            ViewUtil.focus(searchField());
        }});
    }

    public void willHide() { }

    public void didShow() { }
    public void didHide() { }

    /**
     * Reads model.results on each call, so a data change only needs notifyDataSetChanged. getItem
     * and getItemId are placeholders, since itemSelected indexes the results directly.
     */
    class Adapter extends BaseAdapter {
        /**
         * Reports no rows until bind has set a model.
         */
        public int getCount() { return model != null ? model.results.get().size() : 0; }
        public Object getItem(int position) { return null; }
        public long getItemId(int position) { return 0;    }

        public View getView(int position, View reuseView, ViewGroup parent) {
            // Every row this adapter creates is a ResultView, so a recycled view can be cast and
            // refilled.
            ResultView view = (ResultView) reuseView;

            if (view == null) {
                view = new ResultView(getContext());
            }

            Result result = model.results.get().get(position);
            view.setSpecies(result.species, result.inRange, true);
            return view;
        }
    }
}
