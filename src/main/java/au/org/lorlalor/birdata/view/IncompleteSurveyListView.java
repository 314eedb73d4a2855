/*
 * Shows the surveys saved in the "incomplete-surveys" file store, newest first, and reopens one
 * for recording when its row is tapped. Model.load reads every stored JSON entry, builds a Survey
 * from its "survey" object and skips entries that fail to parse, logging and reporting them.
 * refresh reloads the model, switches between the list and an empty message, and runs at
 * construction and again on each willShow, so the list reflects changes made while another view
 * was on top. A tap re-reads the full stored JSON by the survey's uuid and pushes a
 * RecordSurveyView bound to a model built from it. The adapter slides and fades in the rows laid
 * out in the first pass, staggered by position.
 */
package au.org.lorlalor.birdata.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import au.org.lorlalor.birdata.R;
import au.org.lorlalor.birdata.model.Survey;
import au.org.lorlalor.birdata.util.FileStore;
import au.org.lorlalor.birdata.util.L;
import au.org.lorlalor.birdata.util.LocalDate;
import au.org.lorlalor.birdata.util.LocalTime;
import au.org.lorlalor.birdata.util.NetworkLoadingView;
import au.org.lorlalor.birdata.util.ViewUtil;
import au.org.lorlalor.birdata.view.survey.RecordSurveyView;
import au.org.lorlalor.birdata.view.survey.RecordSurveyViewModel;

import com.renlevan.android.NavigationView;
import com.renlevan.android.TitleBar;

import io.sentry.Sentry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class IncompleteSurveyListView extends RelativeLayout implements NavigationView.AppearanceHandler, NavigationView.HasTitleBar {

    /**
     * Assigned by bind; the adapter and click handler read model.surveys, so row positions always
     * match the list built by the last load.
     */
    Model model;
    TitleBar titleBar;

    public IncompleteSurveyListView(Context context) {
        super(context);
        // create must run before init, because init ends in refresh, which casts the list's
        // adapter; without the adapter set here that cast would hit null.
        create();
        init();
    }

    private void create() {
        inflate(getContext(), R.layout.survey_list, this);
        setId(R.id.survey_list_view);
        listView().setAdapter(new Adapter());
        listView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // The position indexes model.surveys directly, which is valid because getCount
                // reports the size of the same list.
                Survey survey = model.surveys.get(pos);
                FileStore store = FileStore.withName(getContext(), "incomplete-surveys");
                // Keyed by the survey's uuid string, the same keys load iterates; the row only
                // holds the "survey" part, so the full JSON is fetched again here.
                String surveyJson = store.get(survey.uuid.toString());
                try {
                    JSONObject jsonObject = new JSONObject(surveyJson);
                    RecordSurveyViewModel viewModel = new RecordSurveyViewModel(jsonObject);
                    RecordSurveyView recordSurveyView = new RecordSurveyView(getContext());
                    recordSurveyView.bind(viewModel);
                    ViewUtil.root(IncompleteSurveyListView.this).push(recordSurveyView, true);
                } catch (Exception e) {
                    L.error(e);
                    Sentry.captureException(e);
                }
            }
        });
        titleBar = new TitleBar(getContext());
        titleBar.setTitle("My Incomplete Surveys");
        titleBar.icon().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The title bar icon pops this view off the root navigation stack.
                ViewUtil.root(view).pop(true);
            }
        });
    }

    public void init() {
        bind(new Model());
    }

    void bind(Model model) {
        this.model = model;
        this.model.ctx = getContext();
        refresh();
    }

    private ListView listView() {
        return findViewById(R.id.list);
    }

    private NetworkLoadingView loadingView() {
        return findViewById(R.id.loading);
    }

    private void refresh() {
        model.load();
        if (model.surveys.isEmpty()) {
            loadingView().setVisibility(VISIBLE);
            loadingView().setEmpty("No incomplete surveys to show.");
            listView().setVisibility(GONE);
        } else {
            loadingView().setVisibility(GONE);
            listView().setVisibility(VISIBLE);
        }
        ((BaseAdapter) listView().getAdapter()).notifyDataSetChanged();

    }

    @Override
    public void willShow() {
        refresh();
    }

    @Override
    public TitleBar getTitleBar() {
        return titleBar;
    }

    @Override
    public void willHide() {

    }

    @Override
    public void didShow() {

    }

    @Override
    public void didHide() {

    }

    private class Adapter extends BaseAdapter {
        /**
         * firstLoad stays true until the first layout pass finishes; animatedViewCount counts rows
         * animated so far and sets each one's start delay.
         */
        boolean firstLoad = true;
        int animatedViewCount = 0;

        @Override
        public int getCount() {
            // Reports zero rows before a model or list exists, so layout before load is harmless.
            return model != null && model.surveys != null ? model.surveys.size() : 0;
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
        public View getView(int position, View view, ViewGroup parent) {
            // On the first row of the first pass, posts a task that clears firstLoad after the
            // current pass, so only rows built in that pass animate and rows scrolled in later
            // appear at once.
            if (firstLoad && animatedViewCount == 0) {
                parent.post(new Runnable() {
                    @Override
                    public void run() {
                        firstLoad = false;
                    }
                });
            }

            // Recycled rows are cast back, which holds because this adapter only ever returns
            // SurveyListItem rows.
            SurveyListView.SurveyListItem item = (SurveyListView.SurveyListItem) view;
            if (item == null) {
                item = new SurveyListView.SurveyListItem(getContext());
            }
            item.setSurvey(model.surveys.get(position), null);
            // Even rows get a faint grey tint, odd rows a faint white one, both at alpha 25 of
            // 255.
            item.setBackgroundColor(position % 2 == 0 ? Color.argb(25, 115, 115, 117) : Color.argb(25, 255, 255, 255));
            if (firstLoad) {
                // Integer division happens before the float conversion: a width of 720 gives a 120
                // pixel starting offset.
                float distance = parent.getWidth() / 6;
                item.setTranslationX(distance);
                item.setAlpha(0);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(item, "translationX", distance, 0),
                        ObjectAnimator.ofFloat(item, "alpha", 0, 1)
                );
                animatorSet.setInterpolator(new DecelerateInterpolator());
                animatorSet.setDuration(200);
                // Each row starts 30 ms after the previous one: the fifth animated row (count 4)
                // starts after 120 ms.
                animatorSet.setStartDelay(animatedViewCount * 30);
                animatorSet.start();
                animatedViewCount += 1;
            }
            return item;
        }
    }

    /**
     * ctx is transient, so after deserialization it is null until bind sets it again; load needs
     * it to open the store.
     */
    static class Model implements Serializable {
        transient Context ctx;
        List<Survey> surveys;

        void load() {
            FileStore store = FileStore.withName(ctx, "incomplete-surveys");

            // A fresh list on each load replaces the old one rather than appending, so repeated
            // refreshes never duplicate rows.
            surveys = new ArrayList<>();
            for (String uuid : store.keySet()) {
                String json = store.get(uuid);
                try {
                    JSONObject object = new JSONObject(json);
                    Survey survey = new Survey(object.getJSONObject("survey"));
                    surveys.add(survey);
                } catch (Exception e) {
                    L.error(e);
                    Sentry.captureException(e);
                }
            }

            // Compares start dates and, only when they are equal, start times; negating the result
            // puts a later start before an earlier one.
            Collections.sort(surveys, (survey1, survey2) -> {
                int dateResult = LocalDate.compare(survey1.startDate, survey2.startDate);
                int result = dateResult == 0 ? LocalTime.compare(survey1.startTime, survey2.startTime) : dateResult;
                // Reverse so most recent first
                return -result;
            });
        }
    }
}
