/*
 * Runs sign-in, Home, token refresh and sign-out against a local server that Stub starts. Each
 * test begins with a new BirdataAPI for the current application and a fresh MainActivity, whose
 * root view holds the screens. The After method logs out and points the site URL back at Stub's
 * port, because one test moves it elsewhere. Helpers drive the login WebView by reading its last
 * loaded URL and calling its WebViewClient directly, as page navigation would. The tests cover the
 * welcome text and stats, a stored session, a failed code exchange with retry, which load errors
 * count, a 401 refresh and a confirmed sign-out.
 */
package au.org.lorlalor.birdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.TextView;

import au.org.lorlalor.birdata.view.HomeView;
import au.org.lorlalor.birdata.view.LoginView;
import au.org.lorlalor.birdata.view.RootView;
import au.org.lorlalor.birdata.view.SettingsView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** J2 sign-in, J3 Home and J8's sign-out, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private RootView root;

    @Before
    public void start() throws Exception {
        Stub.ensureServer();
        // Robolectric keeps the app's statics from test to test: each test starts with the API
        // of its own Application, as a new process would.
        BirdataAPI.INSTANCE = new BirdataAPI(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = activity.findViewById(R.id.root);
    }

    @After
    public void signOutOfTheApi() {
        BirdataAPI.INSTANCE.logout();
        // Restores Stub's port, because anExpiredAccessTokenIsRefreshedOnA401 points the site URL
        // at port 8766 for its own server.
        System.setProperty("birdata.site.url", "http://127.0.0.1:" + Stub.PORT);
    }

    private LoginView loginView() {
        return root.findView(LoginView.class);
    }

    /** The redirect that the sign-in page sends the login WebView to. */
    private String callbackFromTheSignInPage() throws Exception {
        // Waits for the authorize URL, signs in as demo outside the WebView, and returns the
        // redirect that would come back to the app.
        Stub.idleUntil(() -> shadowOf(loginWebView()).getLastLoadedUrl() != null
                && shadowOf(loginWebView()).getLastLoadedUrl().contains("/oidc/authorize"));
        return Stub.signInInBrowser(shadowOf(loginWebView()).getLastLoadedUrl(), "demo", "demo");
    }

    private WebView loginWebView() {
        return loginView().findViewById(R.id.webview);
    }

    private void followInWebView(String url) {
        // Passing the URL to the client's shouldOverrideUrlLoading is how the WebView reports a
        // navigation, so the app handles the callback as if the page had redirected to it.
        shadowOf(loginWebView()).getWebViewClient().shouldOverrideUrlLoading(loginWebView(), url);
    }

    private static String stateOf(String url) {
        // The state parameter changes with each new authorization request; comparing it shows that
        // retry started over.
        return android.net.Uri.parse(url).getQueryParameter("state");
    }

    private void signIn() throws Exception {
        Stub.signIn((MainActivity) root.activity, "demo");
    }

    @Test
    public void signingInShowsHomeWithTheServersWelcomeAndStats() throws Exception {
        signIn();
        assertTrue(BirdataAPI.INSTANCE.loggedIn.get());
        HomeView home = (HomeView) root.currentView();
        // Home asks for the user and the stats together; the welcome takes the name when the
        // stats arrive, so it shows at the latest when Home shows again.
        Stub.idleUntil(() -> "Demo".equals(BirdataAPI.INSTANCE.userDisplayName()));
        home.findViewById(R.id.settings_button).performClick();
        Stub.idleUntil(() -> root.currentView() instanceof SettingsView);
        root.back(false);
        TextView welcome = home.findViewById(R.id.welcome);
        Stub.idleUntil(() -> welcome.getText().toString().equals("Welcome, Demo"));
        TextView surveys = home.findViewById(R.id.stat_survey_count).findViewById(R.id.stat_value);
        Stub.idleUntil(() -> surveys.getText().toString().equals("2"));
        assertNotNull(BirdataAPI.INSTANCE.cookieburra);

        // The session is stored: a new start of the API finds it.
        BirdataAPI restarted = new BirdataAPI(RuntimeEnvironment.getApplication());
        // A new BirdataAPI built from the same application finds the stored cookieburra, so it
        // reports logged in with the same value.
        assertTrue(restarted.loggedIn.get());
        assertEquals(BirdataAPI.INSTANCE.cookieburra, restarted.cookieburra);
    }

    @Test
    public void aFailedTokenExchangeShowsLoginFailedAndRetryStartsOver() throws Exception {
        String callback = callbackFromTheSignInPage();
        String firstPage = shadowOf(loginWebView()).getLastLoadedUrl();
        // Only the code parameter is changed; the rest of the callback, state included, is kept,
        // so the failure comes from the token exchange.
        followInWebView(callback.replaceFirst("code=[^&]+", "code=not-a-code"));
        Stub.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Login Failed", shadowOf(dialog).getTitle().toString());
        assertFalse(BirdataAPI.INSTANCE.loggedIn.get());

        // Retry loads the sign-in page again, for a new session.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both conditions are needed: the URL must be an authorize URL and its state must differ
        // from the first page's, so simply staying on the old page would not pass.
        Stub.idleUntil(() -> shadowOf(loginWebView()).getLastLoadedUrl().contains("/oidc/authorize")
                && !stateOf(shadowOf(loginWebView()).getLastLoadedUrl()).equals(stateOf(firstPage)));
    }

    /** A failed load of the page itself, or of one of its images or scripts. */
    private static android.webkit.WebResourceRequest request(boolean mainFrame) {
        // Only isForMainFrame varies between the two requests; the other members return fixed
        // values for the client to read.
        return new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse("http://127.0.0.1/logo.png"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void onlyAFailedPageIsALoginErrorAndTheFinishedPageCheckKeepsIt() throws Exception {
        callbackFromTheSignInPage();
        android.webkit.WebResourceError error = new android.webkit.WebResourceError() {
            public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // A failed image or script leaves the state at LOADING_WEB_VIEW; only the main-frame
        // failure below changes it to ERROR.
        shadowOf(loginWebView()).getWebViewClient().onReceivedError(loginWebView(), request(false), error);
        assertEquals(LoginView.State.LOADING_WEB_VIEW, loginView().state.get());
        shadowOf(loginWebView()).getWebViewClient().onReceivedError(loginWebView(), request(true), error);
        assertEquals(LoginView.State.ERROR, loginView().state.get());
        // The check for the page's sign-in form answers after the error.
        shadowOf(loginWebView()).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        // An always-true condition idles once, so any work the callback posted runs before the
        // state is read.
        Stub.idleUntil(() -> true);
        assertEquals(LoginView.State.ERROR, loginView().state.get());
    }

    @Test
    public void anExpiredAccessTokenIsRefreshedOnA401() throws Exception {
        // Starts a second server process on port 8766 with BIRDATA_STUB_TOKEN_LIFETIME set to "1";
        // the site URL is then pointed at that server.
        Process shortLived = Stub.startServer(8766, Map.of("BIRDATA_STUB_TOKEN_LIFETIME", "1"));
        try {
            System.setProperty("birdata.site.url", "http://127.0.0.1:8766");
            // Resetting and reloading makes the login view fetch the sign-in page from the new
            // site URL.
            loginView().reset();
            loginView().load();
            signIn();
            // Sleeping 1.5 seconds lets the access token expire, so the stats call goes out with
            // an expired token and has to recover from the 401.
            Thread.sleep(1500);
            Object[] stats = new Object[1];
            // Success stores the JSON and failure stores the error, so the wait ends either way
            // and the assertion prints whatever came back.
            BirdataAPI.INSTANCE.userStats().success(json -> stats[0] = json).fail(e -> stats[0] = e);
            Stub.idleUntil(() -> stats[0] != null);
            assertTrue(String.valueOf(stats[0]), stats[0] instanceof org.json.JSONObject);
        } finally {
            // The extra server is stopped even when an assertion fails.
            shortLived.destroy();
        }
    }

    @Test
    public void signingOutFromSettingsAsksThenReturnsToSignIn() throws Exception {
        signIn();
        HomeView home = (HomeView) root.currentView();
        root.currentView().findViewById(R.id.settings_button).performClick();
        Stub.idleUntil(() -> root.currentView() instanceof SettingsView);
        root.currentView().findViewById(R.id.logout).performClick();
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stub.idleUntil(() -> root.currentView() instanceof LoginView);
        assertFalse(BirdataAPI.INSTANCE.loggedIn.get());
        // Sign-out clears cookieburra as well as the loggedIn flag.
        assertNull(BirdataAPI.INSTANCE.cookieburra);
        // Home, between Settings and sign-in, left the screen too.
        assertNull(home.getParent());
    }
}
