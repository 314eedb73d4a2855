package au.org.lorlalor.birdata.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.view.WindowInsetsCompat;

import au.org.lorlalor.birdata.BirdataAPI;
import au.org.lorlalor.birdata.OIDCClient;
import au.org.lorlalor.birdata.R;
import au.org.lorlalor.birdata.util.AspectScaledImageView;
import au.org.lorlalor.birdata.util.L;

import com.renlevan.android.BackButtonHandler;
import com.renlevan.android.NavigationView;
import com.renlevan.bind.Obs;
import com.renlevan.promise.Promise;

import java.util.concurrent.TimeUnit;

public class LoginView extends FrameLayout implements BackButtonHandler, NavigationView.AppearanceHandler {
    
    /**
     * Every transition goes through set; the subscription made in bind reacts to each value by
     * switching visibility and starting work.
     */
    public Obs<State> state = new Obs<>(State.INIT);
    public enum State {
        INIT,
        LOADING_WEB_VIEW,
        LOADED_WEB_VIEW,
        FETCHING_TOKEN,
        ERROR,
    }
    
    View loadingView;
    AspectScaledImageView background;
    ImageView logo;
    WebView webView;
    ProgressBar progressBar;
    /**
     * Set when a reset load begins and consumed by the next onPageFinished, so Back cannot return
     * to pages from before the reset.
     */
    boolean clearHistory;
    /**
     * Created on INIT, then used both to build the authorization URL and to exchange the callback
     * for tokens, so both steps must see the same session.
     */
    public OIDCClient.AuthorizationSession session;
    
    public LoginView(Context ctx) {
        super(ctx);
        init();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("super", super.onSaveInstanceState());
        // Saves the observable object itself; restore casts it back to the same type.
        state.putSerializable("state", this.state);
        state.putParcelable("session", session);
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable inState) {
        Bundle state = (Bundle)inState;
        super.onRestoreInstanceState(state.getParcelable("super"));
        session = state.getParcelable("session");
        // The restored observable is a different object, so bind runs again to attach the web
        // clients and subscribe to it.
        this.state = (Obs<State>)state.getSerializable("state");
        bind();
    }

    private void init() {
        inflate(getContext(), R.layout.login, this);
        setId(R.id.login_view);
        loadingView = findViewById(R.id.loading);
        background = findViewById(R.id.background);
        logo = findViewById(R.id.logo);
        webView = findViewById(R.id.webview);
        progressBar = findViewById(R.id.progress_bar);
        
        // Anchors the background image to its left edge when scaled.
        background.horizontalPosition = AspectScaledImageView.HorizontalPosition.LEFT;
    }

    public void create() {
        bind();
    }
    
    private void bind() {
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Drop the navigation history once the page loaded after a reset has finished
                if (clearHistory) {
                    view.clearHistory();
                    clearHistory = false;
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError err) {
                L.error(err.getDescription().toString(), null);
                // A subresource that fails to load leaves the page as it is.
                if (request.isForMainFrame()) state.set(State.ERROR);
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String urlString) {
                L.debug("shouldOverrideUrlLoading: " + urlString);
                
                // Returning true below stops the WebView from trying to load the custom-scheme
                // callback itself.
                if (urlString.startsWith("birdata-auth://callback")) {
                    state.set(State.FETCHING_TOKEN);

                    OIDCClient.Companion.getINSTANCE().getToken(
                        session, 
                        Uri.parse(urlString)
                    )
                    .success(tokenResponse -> {
                        L.debug("Logging in");
                        // RootView watches BirdataAPI's loggedIn value to move on from this view,
                        // so nothing else is done here on success.
                        BirdataAPI.INSTANCE.login(tokenResponse);
                    })
                    .fail(err -> state.set(State.ERROR));
                    return true;
                }
                
                // Any other URL is loaded by the WebView as usual.
                return false;
            }
            
        });
        
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                int oldProgress = progressBar.getProgress();
                // The bar animates only when progress rises; a new page starting lower jumps back
                // without animation.
                progressBar.setProgress(newProgress, newProgress > oldProgress);
            }
        });
        
        state.subscribe((state) -> {
            switch(state) {
                case INIT:
                    updateWebViewVisibility(false);
                    // A new session on each INIT is what lets Retry, which calls reset before
                    // load, start the flow from scratch.
                    this.session = new OIDCClient.AuthorizationSession();
                    break;

                case LOADING_WEB_VIEW:
                    updateWebViewVisibility(false);
                    
                    Uri authorizationURL = OIDCClient.Companion.getINSTANCE().authorizationURL(session);
                    
                    CookieManager.getInstance().removeAllCookie();
                    // JavaScript must be on both for the sign-in page and for the polling script
                    // evaluated below.
                    webView.getSettings().setJavaScriptEnabled(true);

                    // Blank out the previous page
                    webView.loadUrl("about:blank");
                    clearHistory = true;

                    webView.loadUrl(authorizationURL.toString());

                    // Polls for up to 10 seconds. Whether the input is found, the deadline passes
                    // or polling throws (mapped to false), the state moves to LOADED_WEB_VIEW and
                    // the page is shown, unless an error or reset came meanwhile.
                    pollForLoginElement(webView, System.nanoTime() + TimeUnit.SECONDS.toNanos(10))
                            .caught(Exception.class, err -> {
                                L.error("Error polling for element", err);
                                return Promise.with(false);
                            })
                            .success(v -> {
                                if (this.state.get() == State.LOADING_WEB_VIEW) this.state.set(State.LOADED_WEB_VIEW);
                            });
                    break;

                case LOADED_WEB_VIEW:
                    updateWebViewVisibility(true);
                    break;
                    
                case FETCHING_TOKEN:
                    updateWebViewVisibility(false);
                    break;
                    
                case ERROR:
                    updateWebViewVisibility(false);
                    // Retry makes a new session, then loads the page again for it.
                    showErrorAlert("A problem occured during login");
                    break;
            }
        });
    }
    
    /**
     * Shown: ADJUST_RESIZE shrinks the window for the keyboard so form fields stay reachable;
     * hidden: ADJUST_PAN. The mode is only changed when the context is an Activity.
     */
    private void updateWebViewVisibility(boolean visibile) {
        if(visibile) {
            webView.setVisibility(VISIBLE);
            progressBar.setVisibility(VISIBLE);
            if(getContext() instanceof Activity) {
                ((Activity)getContext()).getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                );
            }
        } else {
            webView.setVisibility(INVISIBLE);
            progressBar.setVisibility(INVISIBLE);
            if(getContext() instanceof Activity) {
                ((Activity)getContext()).getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                );
            }
        }
    }

    /**
     * Yields true only when the first input exists and has an offsetParent, that is, it is
     * rendered rather than hidden with display none.
     */
    private static String checkLoginScript = "var el = document.getElementsByTagName('input')[0]; el && el.offsetParent != null";
    
    private Promise<Boolean> checkForLoginElement(WebView webView) {
        return new Promise<Boolean>() {{
            try {
                webView.evaluateJavascript(checkLoginScript, result -> {
                    // evaluateJavascript hands back a JSON-encoded result, so only the exact text
                    // "true" counts; "false", "null" or anything else fulfils false.
                    if (result.equals("true")) {
                        fulfill(true);
                    } else {
                        fulfill(false);
                    }
                });
            } catch (Exception err) {
                reject(err);
            }
        }};
    }

    /**
     * Checks, and if the input is absent and the deadline has not passed, waits 1000 ms and
     * recurses; with a ten second deadline that is roughly eleven checks before it resolves false.
     */
    private Promise<Boolean> pollForLoginElement(WebView webView, long deadlineNanos) {
        return checkForLoginElement(webView).then(loginElementPresent -> {
            if (loginElementPresent) return Promise.with(true);
            if (System.nanoTime() > deadlineNanos) return Promise.with(false);
            // Try again after a short delay
            return Promise.with(true, 1000).then(v -> pollForLoginElement(webView, deadlineNanos));
        });
    }

    public void reset() {
        this.state.set(State.INIT);
    }
    
    public void load() {
        this.state.set(State.LOADING_WEB_VIEW);
    }

    private void showErrorAlert(String message) { 
        // The dialog has only a Retry button, so the flow can only restart from INIT.
        new AlertDialog.Builder(getContext())
        .setTitle("Login Failed")
        .setMessage(message)
        .setPositiveButton("Retry", (dialog, which) -> { reset(); load(); })
        .show();
    }

    @Override
    public boolean handleBack() {
        // Back steps through the WebView's own history first and returns false to let navigation
        // handle it once there is none.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // Pads the first child by the top inset of the system bars and display cutout, and passes
        // on insets with that top part removed so it is not applied twice.
        Insets systemInsets = insets.getInsets(
            WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
        );
        getChildAt(0).setPadding(0, systemInsets.top, 0, 0);
        return super.onApplyWindowInsets(insets.inset(0, systemInsets.top, 0, 0));
    }
}
