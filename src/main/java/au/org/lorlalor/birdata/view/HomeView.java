/*
 * Home screen view: it inflates the layout, sets up four stat tiles, and wires buttons that push
 * list, survey, settings and incomplete-survey views onto the enclosing RootView. A serializable
 * Model holds the stats, and its observable load state and incomplete-survey count drive the
 * tiles, loading indicator and incomplete-surveys button through subscriptions made in bind. bind
 * must run, through init or onRestoreInstanceState, before willShow or a retry tap, since both use
 * the model. Each willShow refreshes user info, reloads stats and recounts incomplete surveys.
 */
package au.org.lorlalor.birdata.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.WindowInsetsCompat;

import au.org.lorlalor.birdata.BirdataAPI;
import au.org.lorlalor.birdata.R;
import au.org.lorlalor.birdata.Settings;
import au.org.lorlalor.birdata.UploadSurveyManager;
import au.org.lorlalor.birdata.util.FileStore;
import au.org.lorlalor.birdata.util.L;
import au.org.lorlalor.birdata.util.LoadState;
import au.org.lorlalor.birdata.util.NetworkLoadingView;
import au.org.lorlalor.birdata.util.Styler;
import au.org.lorlalor.birdata.util.Util;
import au.org.lorlalor.birdata.util.ViewUtil;
import au.org.lorlalor.birdata.view.survey.ProgramSelectionView;

import com.renlevan.android.NavigationView;
import com.renlevan.android.TitleBar;
import com.renlevan.bind.Obs;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Home screen: shows the current user's stats and the entry point for recording a survey.
 */

public class HomeView extends LinearLayout implements NavigationView.AppearanceHandler {

    /**
     * Assigned only in bind, so it stays null until init or state restore.
     */
    Model model;

    public HomeView(Context ctx) {
        super(ctx);
        create();
    }

    /**
     * The layout must contain every id looked up by the getters at the bottom, because they are
     * used here without null checks.
     */
    private void create() {
        inflate(getContext(), R.layout.home, this);
        this.setId(R.id.home_view);

        stdSurveyCountStatView().binding.icon.setImageResource(R.drawable.std_survey_count_icon);
        stdSurveyCountStatView().setLabelText("Standardised\nSurveys", false);
        surveyCountStatView().binding.icon.setImageResource(R.drawable.survey_count_icon);
        surveyCountStatView().setLabelText("Surveys", true);
        speciesCountStatView().binding.icon.setImageResource(R.drawable.species_count_icon);
        speciesCountStatView().setLabelText("Species", true);
        individualCountStatView().binding.icon.setImageResource(R.drawable.individual_count_icon);
        individualCountStatView().setLabelText("Birds Counted", false);


        // Both tile listeners assume this view sits under a RootView, because the result of root()
        // is not checked before push.
        surveyCountStatView().setOnClickListener(v -> {
            SurveyListView listView = new SurveyListView(getContext());
            listView.init();
            ViewUtil.root(this).push(listView, true);
        });
        speciesCountStatView().setOnClickListener(v -> {
            SpeciesListView listView = new SpeciesListView(getContext());
            listView.init();
            ViewUtil.root(this).push(listView, true);
        });

        // A retry reruns updateStats, which first switches the indicator back to loading.
        statsLoadingIndicator().tapToRetryView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View _v) {
                model.updateStats();
            }
        });

        recordSurveyButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProgramSelectionView pv = new ProgramSelectionView(getContext());
                ViewUtil.root(v).push(pv, true);
            }
        });

        settingsButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtil.root(v).push(new SettingsView(getContext()), true);
            }
        });

        incompleteSurveysButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtil.root(view).push(new IncompleteSurveyListView(getContext()), true);
            }
        });

        // The title bar is built here but placed by whatever calls getTitleBar. Icon and title are
        // both shifted by 3 dp so they stay aligned.
        titleBar = new TitleBar(getContext());
        titleBar.icon().setImageResource(R.drawable.icon);
        titleBar.icon().setTranslationX(Styler.dp(this, 3));
        titleBar.title().setTranslationX(Styler.dp(this, 3));
        titleBar.setTitle("Birdata");
    }

    /**
     * Shows alerts for messages fetched from the public "/messages" endpoint.
     */
    private void showAppMessages() {
        // Sends the platform and the Android OS release string as query parameters.
        Map<String, String> params = new HashMap<>();
        params.put("platform", "android");
        params.put("version", Build.VERSION.RELEASE);

        SharedPreferences prefs = Settings.prefs(getContext());

        BirdataAPI.INSTANCE.getPublic("/messages", params).success(msgsJSON -> {
            try {
                JSONArray msgs = new JSONArray(msgsJSON);
                for (int j = 0; j < msgs.length(); j++) {
                    JSONObject msg = msgs.getJSONObject(j);
                    // Only show the message if it has not been viewed previously
                    String key = msg.optString("key");
                    // A message with a key is recorded in preferences before it is shown, so it
                    // appears only once. optString returns "" for an absent key, so such messages
                    // are shown on every call.
                    if (!key.isEmpty()) {
                        if (prefs.contains("message-" + key))
                            continue;
                        else
                            prefs.edit().putBoolean("message-" + key, true).apply();
                    }
                    String text = msg.getString("message");
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                            .setMessage(text);
                    // A missing "message" or "actions" field throws, and the catch below handles
                    // it, so no dialog appears for that message.
                    JSONArray buttons = msg.getJSONArray("actions");
                    for (int k = 0; k < buttons.length(); k++) {
                        String button = buttons.getString(k);
                        // Unrecognised action names add no button, so a message whose actions
                        // match none has a dialog without buttons.
                        switch (button) {
                            case "ok":
                                builder.setPositiveButton("OK", null);
                                break;
                            case "update":
                                builder.setNeutralButton("Update app", (dialog, which) -> {
                                    try {
                                        String packageName = getContext().getPackageName();
                                        // Opens this package's store listing through a market URI.
                                        // Exceptions are caught so that a device without a store
                                        // app does not crash on the click.
                                        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                                    } catch (Exception e) {
                                        L.error(e);
                                    }
                                });
                                break;
                        }
                    }
                    builder.show();
                    // Leaves the loop after the first dialog, so one call shows at most one
                    // message. Later unseen messages keep their keys unrecorded until a later call
                    // reaches them.
                    break;
                }
            } catch (Exception e) {
                L.error(e);
            }
        });
    }

    /**
     * Gives the model this view's context, which its transient ctx field needs for FileStore
     * access. Each call subscribes again, so binding one model twice adds a second set of
     * listeners.
     */
    public void bind(Model model) {
        this.model = model;
        model.ctx = getContext();

        welcomeTextView().setText(model.welcomeText());

        // On LOADED the tiles are filled through formatNumberAbbreviated, so 1500 surveys shows as
        // "1.5k", and the welcome text is recomputed from the current display name.
        model.loadState.subscribe(loadState -> {
            switch (loadState) {
                case LOADED:
                    statsLoadingIndicator().setVisibility(GONE);
                    stdSurveyCountStatView().binding.statValue.setText(Util.formatNumberAbbreviated(model.standardizedSurveys));
                    surveyCountStatView().binding.statValue.setText(Util.formatNumberAbbreviated(model.surveysSubmitted));
                    speciesCountStatView().binding.statValue.setText(Util.formatNumberAbbreviated(model.speciesSighted));
                    individualCountStatView().binding.statValue.setText(Util.formatNumberAbbreviated(model.individualsCounted));
                    welcomeTextView().setText(model.welcomeText());
                    break;
                case LOADING:
                    statsLoadingIndicator().setLoading();
                    statsLoadingIndicator().setVisibility(VISIBLE);
                    break;
                case ERROR:
                    statsLoadingIndicator().setError();
                    statsLoadingIndicator().setVisibility(VISIBLE);
                    break;
            }
        });
        // A count of 0 hides the button; any other count appears in its label, as in "Incomplete
        // Surveys (3)".
        model.incompleteSurveyCount.subscribe(count -> {
            if (count == 0) {
                incompleteSurveysButton().setVisibility(GONE);
            } else {
                incompleteSurveysButton().setText("Incomplete Surveys (" + count + ")");
                incompleteSurveysButton().setVisibility(VISIBLE);
            }
        });
    }

    public void init() {
        bind(new Model());
    }

    TitleBar titleBar;

    public TitleBar getTitleBar() {
        return titleBar;
    }

    /**
     * Stats and the incomplete count are reloaded on every appearance, so the screen picks up
     * surveys submitted or saved on other screens.
     */
    @Override
    public void willShow() {
        BirdataAPI.INSTANCE.refreshUserInfo();
        model.updateStats();
        model.updateIncompleteSurveyCount();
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


    /**
     * plural("survey", 1) gives "1 survey" and 0 gives "0 surveys"; 1200 gives "1,200 surveys"
     * where the locale groups with commas.
     */
    static String plural(String word, int count) {
        return Util.INTEGER_NUMBER_FORMAT.format(count) + " " + word + (count == 1 ? "" : "s");
    }


    /**
     * These getters look the view up by id on every call instead of caching it.
     */
    private Button recordSurveyButton() { return findViewById(R.id.record_survey_button); }
    private Button incompleteSurveysButton() {
        return findViewById(R.id.incomplete_surveys_button);
    }
    private Button settingsButton() {
        return findViewById(R.id.settings_button);
    }
    private NetworkLoadingView statsLoadingIndicator() { return findViewById(R.id.stats_loading); }
    private HomeSingleStatView surveyCountStatView() { return findViewById(R.id.stat_survey_count); }
    private HomeSingleStatView speciesCountStatView() { return findViewById(R.id.stat_species_count); }
    private HomeSingleStatView individualCountStatView() { return findViewById(R.id.stat_individual_count); }
    private HomeSingleStatView stdSurveyCountStatView() { return findViewById(R.id.stat_std_survey_count); }
    private TextView welcomeTextView() {
        return findViewById(R.id.welcome);
    }


    @Override
    public Parcelable onSaveInstanceState() {
        // The parent state and the serialized Model share one Bundle under fixed keys that
        // onRestoreInstanceState reads back.
        Bundle b = new Bundle();
        b.putParcelable("super", super.onSaveInstanceState());
        b.putSerializable("model", model);
        return b;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Restoring assumes the state is the Bundle written by onSaveInstanceState. Rebinding
        // hands the restored model a fresh context, because ctx is transient, and subscribes the
        // views again.
        Bundle b = (Bundle)state;
        super.onRestoreInstanceState(b.getParcelable("super"));
        bind(this.model = (Model)b.getSerializable("model"));
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // The main container is padded left, right and bottom by the larger of the system-bar and
        // cutout insets. Returning CONSUMED keeps child views from applying the same insets a
        // second time.
        int insetType = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();
        Insets systemInsets = insets.getInsets(insetType);
        View mainContainer = findViewById(R.id.main_container);
        mainContainer.setPaddingRelative(systemInsets.left, 0, systemInsets.right, systemInsets.bottom);

        return WindowInsetsCompat.CONSUMED.toWindowInsets();
    }


    /**
     * Holds the stats last loaded from the server and is serialized into saved state; stat fields
     * start at 0 before the first load.
     */
    static class Model implements Serializable {
        /**
         * Transient, so it is null after deserialization until bind sets it again.
         */
        transient Context ctx;
        int surveysSubmitted;
        int speciesSighted;
        int standardizedSurveys;
        int ibaSurveys;
        int individualsCounted;

        /**
         * Starts in LOADING so the indicator shows progress before the first response arrives.
         */
        Obs<LoadState> loadState = new Obs<>(LoadState.LOADING);

        Obs<Integer> incompleteSurveyCount = new Obs<>(0);

        /**
         * The count is the number of keys in the "incomplete-surveys" store, and ctx must already
         * be set by bind.
         */
        void updateIncompleteSurveyCount() {
            FileStore store = FileStore.withName(ctx, "incomplete-surveys");
            this.incompleteSurveyCount.set(store.keySet().size());
        }

        void updateStats() {
            this.loadState.set(LoadState.LOADING);
            BirdataAPI.INSTANCE.userStats().success(json -> {
                // Adds the uploads still pending on the device to the server's survey count, so
                // queued surveys count right away. "individual_count" is read with optInt and
                // becomes 0 when absent, while the other keys are required.
                surveysSubmitted = json.getInt("survey_count") + UploadSurveyManager.INSTANCE.pendingSurveyCount();
                speciesSighted = json.getInt("species_count");
                standardizedSurveys = json.getInt("standard_survey_count");
                ibaSurveys = json.getInt("iba_survey_count");
                individualsCounted = json.optInt("individual_count");
                loadState.set(LoadState.LOADED);
            }).fail(e -> {
                loadState.set(LoadState.ERROR);
                L.error(e);
            });
        }

        /**
         * Without a display name the greeting is just "Welcome".
         */
        String welcomeText() {
            String displayName = BirdataAPI.INSTANCE.userDisplayName();
            return displayName == null ? "Welcome" : ("Welcome, " + displayName);
        }
    }
}
