/*
 * Sets up process-wide services at app start. It publishes itself as instance, starts Sentry and
 * the download manager, then touches BirdataAPI.INSTANCE, whose constructor reads instance. Next
 * it forces a logout when no cookieburra is stored and runs version migration. It also calls
 * logAndDeleteEmpty on the incomplete-surveys store and restarts survey and media uploads. Finally
 * it links downloads to login state. trackScreenView separately reports views to Firebase
 * Analytics.
 */
package au.org.lorlalor.birdata;

import android.app.Application;
import android.os.Bundle;
import android.view.View;

import au.org.lorlalor.birdata.extensions.s2020.S2020Program;
import au.org.lorlalor.birdata.util.FileStore;
import au.org.lorlalor.birdata.util.L;
import au.org.lorlalor.birdata.util.NotificationUtil;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.sentry.android.core.SentryAndroid;

public class BirdataApplication extends Application {

    public static BirdataApplication instance;
    public BirdataDownloadManager downloadManager;

    @Override
    public void onCreate() {
        // Must come first, because BirdataAPI's static initializer builds its instance from this
        // field.
        instance = this;
        super.onCreate();

        // The before-send hook returns each event unchanged.
        SentryAndroid.init(this, options -> options.setBeforeSend((event, hint) -> event));

        downloadManager = new BirdataDownloadManager(this);
        downloadManager.updateAll();

        if (BirdataAPI.INSTANCE.cookieburra == null) {
            BirdataAPI.INSTANCE.logout();
        }

        migrate();
        FileStore.withName(this, "incomplete-surveys").logAndDeleteEmpty();
        // Upload startup failures are caught so they cannot stop the rest of onCreate.
        try {
            UploadSurveyManager.INSTANCE.schedule();
            UploadMediaManager.INSTANCE.uploadPending();
        } catch (Exception e) {
            L.error(e);
        }

        // Logging in starts downloads; logging out cancels running ones and deletes secure
        // downloads.
        BirdataAPI.INSTANCE.loggedIn.subscribe(loggedIn -> {
            if (loggedIn) {
                this.downloadManager.updateAll();
            } else {
                this.downloadManager.cancelCurrentDownloads();
                this.downloadManager.deleteSecureDownloads(this);
            }
        });

        NotificationUtil.INSTANCE.createNotificationChannel(this);
    }

    public static void trackScreenView(View v) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, v.getClass().getSimpleName());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, v.getClass().getSimpleName());
        FirebaseAnalytics.getInstance(v.getContext()).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }

    /**
     * Migrates only when a previous version is recorded and differs from the current one. The
     * current version is recorded on every run where it changed, the first run included.
     */
    private void migrate() {
        String version = Settings.prefs(this).getString("last_run_version", null);
        if (!BuildConfig.VERSION_NAME.equals(version)) {
            // The new version is recorded before migrating, so a migration that throws is not
            // attempted again on the next launch.
            Settings.prefs(this).edit().putString("last_run_version", BuildConfig.VERSION_NAME).apply();
            if (version != null) migrate(version, BuildConfig.VERSION_NAME);
        }
    }
    private void migrate(String version, String newVersion) {
        // Plain string comparison: "2025.12.3" sorts before "2026.01" and migrates, while
        // "2026.01.1" sorts after it and does not.
        if (version.compareTo("2026.01") < 0) {
            S2020Program.migrate202601(this, version, newVersion);
        }
    }
}
