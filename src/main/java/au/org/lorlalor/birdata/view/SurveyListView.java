/*
 * Shows the user's surveys as a list that comes from the Birdata API, adds any surveys still
 * waiting to upload, and sorts them newest first. The view binds to a serializable Model whose
 * observable load state switches between the list and a loading or error view. The model fetches
 * on a shared single-thread executor and reports the result by setting that state. Showing the
 * view starts a load if none has finished and schedules pending uploads, and tapping a row pushes
 * a details view. init() or state restore must run bind() before didShow or the retry tap, since
 * both use model.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.org.lorlalor.birdata.BirdataAPI;
import au.org.lorlalor.birdata.R;
import au.org.lorlalor.birdata.UploadSurveyManager;
import au.org.lorlalor.birdata.model.Survey;
import au.org.lorlalor.birdata.util.L;
import au.org.lorlalor.birdata.util.LoadState;
import au.org.lorlalor.birdata.util.LocalDate;
import au.org.lorlalor.birdata.util.LocalTime;
import au.org.lorlalor.birdata.util.NetworkLoadingView;
import au.org.lorlalor.birdata.util.Util;
import au.org.lorlalor.birdata.util.ViewUtil;

import com.renlevan.android.NavigationView;
import com.renlevan.android.TitleBar;
import com.renlevan.bind.Obs;
import com.renlevan.bind.Subscriber;
import com.renlevan.promise.Promise;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SurveyListView extends RelativeLayout implements NavigationView.AppearanceHandler, NavigationView.HasTitleBar {
    TitleBar titleBar;
    /**
     * Set only by bind(), so it stays null until init() or restore.
     */
    Model model;

    public SurveyListView(Context context) {
        super(context);
        create();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("super", super.onSaveInstanceState());
        // Only the model is saved. Its context is transient and its executor static, and the view
        // subscriptions are rebuilt by bind() on restore.
        bundle.putSerializable("model", model);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("super"));
        // bind() subscribes again to the restored load state, and a later loadIfNecessary fetches
        // again only if that state is not loaded.
        model = (Model) bundle.getSerializable("model");
        bind(model);
    }

    private void create() {
        inflate(getContext(), R.layout.survey_list, this);
        setId(R.id.survey_list_view);

        // The adapter reads the model field each time it is asked, so getCount returns 0 until a
        // model with surveys is bound.
        listView().setAdapter(new Adapter());
        listView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SurveyDetailsView surveyDetailsView = new SurveyDetailsView(getContext());
                // The adapter only ever builds SurveyListItem rows, so the cast holds and the row
                // itself carries the survey's id and uuid.
                SurveyListItem item = (SurveyListItem) view;
                surveyDetailsView.init(item.survey.id, item.survey.uuid);
                ViewUtil.root(SurveyListView.this).push(surveyDetailsView, true /* animated */);
            }
        });

        loadingView().tapToRetryView().setOnClickListener(new OnClickListener() {
            @Override public void onClick(View view) {
                // Retry goes through load(), which first sets LOADING so the loading view shows
                // again.
                model.load();
            }
        });


        titleBar = new TitleBar(getContext());
        titleBar.setTitle("My Surveys");
        titleBar.icon().setOnClickListener(new OnClickListener() {
            @Override public void onClick(View view) {
                ViewUtil.root(view).pop(true /* animated */);
            }
        });
    }

    public void init() {
        bind(new Model());
    }

    /**
     * Gives the model this view's context, which is lost on restore because it is transient. It
     * then makes the view follow load-state changes.
     */
    void bind(final Model model) {
        this.model = model;
        model.ctx = getContext();
        model.loadState.subscribe(new Subscriber<LoadState>() {
            @Override public void changed(LoadState loadState) {
                listView().setVisibility(loadState.isLoaded() ? VISIBLE : GONE);
                loadingView().setVisibility(loadState.isLoaded() ? GONE : VISIBLE);

                switch (loadState) {
                    case LOADED:
                        // Makes the list read model.surveys again, which load() assigns just
                        // before setting LOADED.
                        BaseAdapter adapter = (BaseAdapter) listView().getAdapter();
                        adapter.notifyDataSetChanged();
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

    @Override public TitleBar getTitleBar() {
        return titleBar;
    }

    private ListView listView() {
        return (ListView) findViewById(R.id.list);
    }

    private NetworkLoadingView loadingView() {
        return (NetworkLoadingView) findViewById(R.id.loading);
    }

    @Override
    public void didHide() {

    }

    @Override
    public void didShow() {
        // Fetches only if the state is not yet loaded, so coming back to this view keeps the list
        // already shown, while uploads are scheduled on every show.
        model.loadIfNecessary();
        UploadSurveyManager.INSTANCE.schedule();
    }

    @Override
    public void willHide() {

    }

    @Override
    public void willShow() {

    }

    /**
     * getItem and getItemId return null and 0, so the click handler reads the survey from the row
     * view instead.
     */
    private class Adapter extends BaseAdapter {
        /**
         * While true, each row built slides and fades in, and it is cleared on the frame after the
         * first getView call.
         */
        boolean firstLoad = true;
        /**
         * Counts the rows animated so far and sets how long each one waits to start.
         */
        int animatedViewCount = 0;

        @Override public int getCount() {
            return model != null && model.surveys != null ? model.surveys.size() : 0;
        }

        @Override public Object getItem(int position) {
            return null;
        }

        @Override public long getItemId(int position) {
            return 0;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            // Only the first call queues the reset, so rows built in the same layout pass animate,
            // while rows built later, after scrolling or a reload, appear at once.
            if (firstLoad && animatedViewCount == 0) {
                parent.post(new Runnable() {
                    @Override public void run() {
                        firstLoad = false;
                    }
                });
            }

            // A recycled row is reused and refilled, so every field set below must be set on each
            // call.
            SurveyListItem item = (SurveyListItem) convertView;
            if (item == null) {
                item = new SurveyListItem(getContext());
            }

            Survey survey = model.surveys.get(position);
            item.setSurvey(survey, model.status(survey));

            // Rows alternate: even positions get a faint grey, odd ones a faint white, both at
            // alpha 25 of 255.
            int color = (position % 2) == 0 ? Color.argb(25, 115, 115, 117) : Color.argb(25, 255, 255, 255);
            item.setBackgroundColor(color);

            if (firstLoad) {
                // Integer division: in a list 600 pixels wide, each row starts 100 pixels to the
                // right.
                float translation = parent.getWidth() / 6;

                item.setTranslationX(translation);
                item.setAlpha(0f);

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(item, "translationX", translation, 0),
                        ObjectAnimator.ofFloat(item, "alpha", 0f, 1f)
                );
                animatorSet.setInterpolator(new DecelerateInterpolator() );
                animatorSet.setDuration(200);
                // Each row starts 30 ms after the one before, so the fifth animated row, with a
                // count of 4, waits 120 ms and then moves for 200 ms.
                animatorSet.setStartDelay(animatedViewCount * 30);
                animatorSet.start();

                animatedViewCount += 1;
            }

            return item;
        }
    }

    /**
     * Keeps the survey it shows so that a tap can open the details for that survey.
     */
    public static class SurveyListItem extends LinearLayout {
        Survey survey;

        SurveyListItem(Context context) {
            super(context);
            init();
        }

        public void init() {
            inflate(getContext(), R.layout.survey_list_item, this);
        }

        public void setSurvey(Survey survey, String status) {
            this.survey = survey;
            ((TextView) findViewById(R.id.date)).setText(dateString(survey, status));
            ((TextView) findViewById(R.id.name)).setText(survey.safeSurveyPointName());
            ((TextView) findViewById(R.id.details)).setText(detailsString(survey));
        }
    }

    /**
     * A missing start date reads "Unknown Date". Any non-null status is added after a space, for
     * example "Unknown Date (Waiting to upload)".
     */
    private static String dateString(Survey survey, String status) {
        String date;
        if (survey.startDate == null) {
            date = "Unknown Date";
        } else {
            date = survey.startDate.formatted();
        }

        return status != null ? date + " " + status : date;
    }

    /**
     * If the formatted duration is empty, only the count shows, such as "12 species sighted".
     * Otherwise the duration comes first, followed by a comma.
     */
    private static String detailsString(Survey survey) {
        String duration = Util.formatDurationInMinutes(survey.durationInMinutes);
        String speciesCount = String.format("%d species sighted", survey.speciesCount);

        return duration.isEmpty() ? speciesCount : String.format("%s, %s", duration, speciesCount);
    }

    /**
     * Serializable so that the saved view state keeps the survey list and the load state when the
     * view is recreated.
     */
    static class Model implements Serializable {
        transient Context ctx;
        // Static, so a restored model has it too and every model shares its one thread.
        static final ExecutorService executorService = Executors.newSingleThreadExecutor();
        List<Survey> surveys;
        /**
         * Starts as LOADING so that the loading view shows until the first result arrives.
         */
        Obs<LoadState> loadState = new Obs<>(LoadState.LOADING);

        /**
         * The fetched list is merged and sorted on the executor. surveys is assigned before LOADED
         * is set, so the LOADED subscriber sees the new list. A failure reported to fail() sets
         * ERROR and is logged.
         */
        void load() {
            loadState.set(LoadState.LOADING);

            BirdataAPI.INSTANCE.surveys()
                    .thenAsync(executorService, new Promise.Function<List<Survey>, List<Survey>>() {
                        @Override public Promise<List<Survey>> call(List<Survey> remoteSurveys) throws Exception {
                            List<Survey> surveys = mergePendingSurveys(remoteSurveys);
                            // Compares by start date, then by start time when the dates are equal,
                            // and negates the result so the newest survey sorts first.
                            Collections.sort(surveys, new Comparator<Survey>() {
                                @Override public int compare(Survey lhs, Survey rhs) {
                                    int dateComparison = LocalDate.compare(lhs.startDate, rhs.startDate);
                                    int comparison = dateComparison == 0 ? LocalTime.compare(lhs.startTime, rhs.startTime) : dateComparison;
                                    return -comparison;
                                }
                            });

                            return Promise.with(surveys);
                        }
                    })
                    .success(new Promise.Consumer<List<Survey>>() {
                        @Override
                        public void call(List<Survey> data) throws Exception {
                            surveys = data;
                            loadState.set(LoadState.LOADED);
                        }
                    })
                    .fail(new Promise.Consumer<Exception>() {
                        @Override
                        public void call(Exception exception) throws Exception {
                            loadState.set(LoadState.ERROR);
                            L.error(exception);
                        }
                    });
        }

        /**
         * Pending uploads are keyed by uuid. A pending survey that the server already returns is
         * dropped here and from the upload manager. Example: with A and B pending and B and C from
         * the server, the result holds the server's B and C, then A.
         */
        private List<Survey> mergePendingSurveys(List<Survey> remoteSurveys) {
            Map<Object, Survey> pendingSurveys = new HashMap<>();

            for (Survey pending : UploadSurveyManager.INSTANCE.surveys()) {
                pendingSurveys.put(pending.uuid, pending);
            }

            for (Survey server : remoteSurveys) {
                if (pendingSurveys.containsKey(server.uuid)) {
                    pendingSurveys.remove(server.uuid);
                    UploadSurveyManager.INSTANCE.remove(server.uuid);
                }
            }

            // Server copies go first and pending ones after, in the map's order, and the sort in
            // load() sets the final order.
            List<Survey> surveys = new ArrayList<>(remoteSurveys);
            surveys.addAll(pendingSurveys.values());
            return surveys;
        }

        void loadIfNecessary() {
            if (!loadState.get().isLoaded()) {
                load();
            }
        }

        /**
         * Turns the upload manager's status for this uuid into a label. No status, or any status
         * other than PENDING or FAILED, gives an empty string.
         */
        String status(Survey survey) {
            UploadSurveyManager.Status status = UploadSurveyManager.INSTANCE.getStatus(survey.uuid);

            if (status != null) {
                switch (status) {
                    case PENDING:
                        return "(Waiting to upload)";
                    case FAILED:
                        return "(Upload failed - will retry later)";
                    default:
                        break;
                }
            }

            return "";
        }
    }
}
