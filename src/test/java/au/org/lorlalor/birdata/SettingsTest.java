/*
 * Signs in to Home and exercises Settings. It covers the version and pending-upload rows, the four
 * static pages, the brightness toggle and its effect while recording, the shared diagnostic report
 * and the delete-account link. Surveys are queued through UploadSurveyManager, or written to the
 * incomplete-surveys store, to produce the counts and a survey that can be resumed. Started
 * intents are read from the activity's shadow, and the After method signs out so the next test
 * begins with no session.
 */
package au.org.lorlalor.birdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ListView;

import au.org.lorlalor.birdata.util.FileStore;
import au.org.lorlalor.birdata.util.Util;
import au.org.lorlalor.birdata.view.IncompleteSurveyListView;
import au.org.lorlalor.birdata.view.RootView;
import au.org.lorlalor.birdata.view.SettingsView;
import au.org.lorlalor.birdata.view.StaticContentView;
import au.org.lorlalor.birdata.view.survey.RecordSurveyView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/** J8 Settings: the brightness toggle, the static pages, version and pending count, the diagnostic report, delete account. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private RootView root;

    @After
    public void signOut() {
        SignedIn.signOut();
    }

    private View openSettings() throws Exception {
        root.currentView().findViewById(R.id.settings_button).performClick();
        Stub.idleUntil(() -> root.currentView() instanceof SettingsView);
        return root.currentView();
    }

    private Intent nextStarted() {
        // Returns the next intent the activity started and removes it from the shadow's queue, or
        // returns null if there is none.
        return shadowOf((Activity) root.getContext()).getNextStartedActivity();
    }

    private void queueASurvey() throws Exception {
        // A random uuid keeps each queued survey distinct; one call makes the pending count 1.
        UploadSurveyManager.INSTANCE.add(SignedIn.survey("{uuid: '" + UUID.randomUUID() + "', start_date: '2099-01-01',"
                + " survey_point: {name: 'Offline', lat: -33.9, lon: 151.23}, sightings: []}"));
    }

    @Test
    public void settingsShowsTheVersionAndPendingCountAndOpensEachStaticPage() throws Exception {
        root = SignedIn.home("demo");
        queueASurvey();
        View settings = openSettings();
        assertEquals(List.of("Version", "2026.01.2"), SignedIn.texts(settings.findViewById(R.id.version)));
        assertEquals(List.of("Surveys pending upload", "1"), SignedIn.texts(settings.findViewById(R.id.pending_survey_count)));

        // Map.of gives no fixed iteration order, so each page is checked on its own and the view
        // is popped back before the next one.
        Map<Integer, String> pages = Map.of(R.id.about_this_app, "about_app.html", R.id.about_birdata, "about_birdata.html",
                R.id.acknowledgements, "acknowledgements.html", R.id.privacy_policy, "privacy.html");
        for (Map.Entry<Integer, String> page : pages.entrySet()) {
            View item = settings.findViewById(page.getKey());
            item.performClick();
            Stub.idleUntil(() -> root.currentView() instanceof StaticContentView);
            StaticContentView content = (StaticContentView) root.currentView();
            // The page's title must equal the row's first text, and that same text must appear as
            // the asset's h3 heading.
            assertEquals(SignedIn.texts(item).get(0), content.getTitleBar().title().getText().toString());
            WebView web = content.contentView();
            assertEquals("file:///android_asset/html/" + page.getValue(), shadowOf(web).getLastLoadedUrl());
            String html = Util.loadAsset(root.getContext(), "html/" + page.getValue());
            assertTrue(html, html.contains("<h3>" + SignedIn.texts(item).get(0) + "</h3>"));
            // Goes back to Settings so the next row is clicked from Settings and not from the
            // static page.
            root.back(false);
        }
    }

    @Test
    public void theBrightnessToggleIsStoredAndRecordingASurveyUsesIt() throws Exception {
        root = SignedIn.home("demo");
        String uuid = UUID.randomUUID().toString();
        // The stored incomplete survey gives Home its Incomplete Surveys button, which the test
        // uses below to resume recording.
        FileStore.withName(root.getContext(), "incomplete-surveys").put(uuid, "{survey: {uuid: '" + uuid + "', start_date: '2099-01-01',"
                + " survey_point: {name: 'Dim forest', lat: -33.9, lon: 151.23}, sightings: []}}");
        CompoundButton toggle = openSettings().findViewById(R.id.adjust_brightness).findViewById(R.id.toggle);
        // The setting starts off; one click turns it on, and Settings.adjustBrightness reads the
        // stored value back.
        assertFalse(toggle.isChecked());
        toggle.performClick();
        assertTrue(Settings.adjustBrightness(root.getContext()));
        root.back(false);
        // Reopening Settings checks that the toggle shows the stored value when the screen is
        // shown again.
        assertTrue(((CompoundButton) openSettings().findViewById(R.id.toggle)).isChecked());
        root.back(false);

        // Resuming a survey in RecordSurveyView turns the screen to full brightness.
        root.currentView().findViewById(R.id.incomplete_surveys_button).performClick();
        Stub.idleUntil(() -> root.currentView() instanceof IncompleteSurveyListView);
        ListView list = root.currentView().findViewById(R.id.list);
        // Row 0 is the only survey that was stored.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Stub.idleUntil(() -> root.currentView() instanceof RecordSurveyView);
        // A screenBrightness of 1.0 is the window's full brightness, and the delta of 0 requires
        // that value exactly.
        assertEquals(1.0f, ((Activity) root.getContext()).getWindow().getAttributes().screenBrightness, 0);
    }

    @Test
    public void shareDiagnosticReportSendsTheAppsState() throws Exception {
        root = SignedIn.home("demo");
        queueASurvey();
        openSettings().findViewById(R.id.share_diagnostic_report).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual ACTION_SEND intent in its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String report = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(report, report.startsWith("Birdata diagnostic report\n"));
        assertTrue(report, report.contains("Version: 2026.01.2") && report.contains("Logged in: true"));
        // The single queued survey makes the count read 1 of 1 stored.
        assertTrue(report, report.contains("Surveys waiting to upload: 1 of 1 stored"));
    }

    @Test
    public void deleteAccountOpensTheSitesPageInTheBrowser() throws Exception {
        root = SignedIn.home("demo");
        openSettings().findViewById(R.id.delete_account).performClick();
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The account page opens outside the app, as a VIEW intent for the site address followed
        // by the delete path.
        assertEquals(SignedIn.SITE + "/delete-account", view.getDataString());
    }
}
