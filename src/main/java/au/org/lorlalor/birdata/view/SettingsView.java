/*
 * Builds the settings and about screen from the settings layout, filling each row by its id and
 * wiring what a tap on it does. Toggle rows read and write booleans in the "birdata" shared
 * preferences file. About rows either show fixed detail text or push a StaticContentView of a
 * bundled HTML page onto the root navigation stack. The logout, delete-account, diagnostic and
 * version rows start their own actions. The title bar is built here and handed to the navigation
 * view through getTitleBar, and its icon pops this screen.
 */
package au.org.lorlalor.birdata.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import au.org.lorlalor.birdata.BirdataAPI;
import au.org.lorlalor.birdata.R;
import au.org.lorlalor.birdata.UploadSurveyManager;
import au.org.lorlalor.birdata.util.DiagnosticReport;
import au.org.lorlalor.birdata.util.Util;
import au.org.lorlalor.birdata.util.ViewUtil;

import com.renlevan.android.NavigationView;
import com.renlevan.android.TitleBar;

import io.sentry.Sentry;

public class SettingsView extends RelativeLayout implements NavigationView.HasTitleBar {
    TitleBar titleBar;
    /**
     * Set while the logout confirmation is on screen, so repeated taps on the logout row cannot
     * open a second dialog on top of the first.
     */
    boolean showingLogoutDialog = false;

    public SettingsView(Context context) {
        super(context);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.settings, this);
        setId(R.id.settings_view);

        setupToggleItem(R.id.adjust_brightness, "Adjust brightness when recording survey", "adjust_brightness");

        setupAboutItem(R.id.about_this_app, "About this app", null, "about_app.html");
        setupAboutItem(R.id.about_birdata, "What is Birdata?", null, "about_birdata.html");
        setupAboutItem(R.id.acknowledgements, "Who's behind the app?", null, "acknowledgements.html");
        setupAboutItem(R.id.privacy_policy, "Privacy policy", null, "privacy.html");

        setupAboutItem(R.id.version, "Version", "2026.01.2", null);
        // The pending count is read once, when the view is built, so the row shows the number as
        // it was at that moment.
        setupAboutItem(R.id.pending_survey_count, "Surveys pending upload", ""+UploadSurveyManager.INSTANCE.pendingSurveyCount(), null);
        // Passing no content file leaves this row without the HTML click handler, so the listener
        // set further down is its only action.
        setupAboutItem(R.id.share_diagnostic_report, "Share diagnostic report", null, null);

        findViewById(R.id.logout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmAndLogout();
            }
        });

        findViewById(R.id.delete_account).setOnClickListener(view -> Util.openURL(getContext(), BirdataAPI.INSTANCE.deleteAccountURL()));

        findViewById(R.id.version).setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on the version row only sends a message to Sentry and shows a
                // toast, and returning true consumes the press so it does not also act as a click.
                Sentry.captureMessage("User long-pressed version");
                Toast.makeText(getContext(), "Diagnostic report logged", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        findViewById(R.id.share_diagnostic_report).setOnClickListener(view -> DiagnosticReport.INSTANCE.createAndShare(getContext()));

        titleBar = new TitleBar(getContext());
        titleBar.setTitle("Settings & About");
        titleBar.icon().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops this screen off the root navigation view with animation.
                ViewUtil.root(view).pop(true);
            }
        });
    }

    void setupToggleItem(int viewId, final String title, final String key) {
        SettingsToggleItem item = findViewById(viewId);
        item.titleView().setText(title);
        final SharedPreferences prefs = getContext().getSharedPreferences("birdata", Context.MODE_PRIVATE);
        // An unset key reads as false, so a toggle starts off until the user first turns it on.
        item.toggleView().setChecked(prefs.getBoolean(key, false));
        item.toggleView().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // commit writes synchronously, so the new value is stored before the listener
                // returns.
                prefs.edit().putBoolean(key, checked).commit();
            }
        });
    }

    void setupAboutItem(int viewId, final String title, String detail, final String contentFile) {
        SettingsItem item = findViewById(viewId);
        item.titleView().setText(title);
        // detail is null for rows that open a page, and it is passed to setText as given.
        item.detailView().setText(detail);

        // Only rows given a content file get a click handler here; the others are display-only or
        // wired elsewhere in init.
        if (null != contentFile) {
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    StaticContentView view = new StaticContentView(getContext());
                    view.setTitle(title);
                    view.contentView().loadUrl("file:///android_asset/html/" + contentFile);
                    // Any link the page tries to follow is handed to an ACTION_VIEW intent
                    // instead. Returning true stops the WebView from loading that link itself.
                    view.contentView().setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            getContext().startActivity(intent);
                            return true;
                        }
                    });
                    // Pushed with animation onto the root navigation view found from this settings
                    // view.
                    ViewUtil.root(SettingsView.this).push(view, true);
                }
            });
        }
    }

    void confirmAndLogout() {
        if (!showingLogoutDialog) {
            showingLogoutDialog = true;
            // Yes logs out through the root view, and No only closes the dialog. Either choice, or
            // a cancel, runs the dismiss listener that clears the flag, so the dialog can be
            // opened again.
            new AlertDialog.Builder(getContext())
                    .setTitle("Logout")
                    .setMessage("Do you want to log out?")
                    .setPositiveButton(android.R.string.yes, (dialog, whichButton) -> ViewUtil.root(SettingsView.this).logout())
                    .setNegativeButton(android.R.string.no, null).setOnDismissListener(dialog -> showingLogoutDialog = false).show();
        }
    }

    @Override
    public TitleBar getTitleBar() {
        return titleBar;
    }
}
