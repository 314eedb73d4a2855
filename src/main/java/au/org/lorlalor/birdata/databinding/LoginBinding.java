/*
 * Binds the login layout: a FrameLayout root with a scaled background image, a loading view, a
 * logo, a progress bar and a WebView. The inflate overloads inflate the layout detached,
 * optionally attach it to a parent, and hand it to bind. bind checks all five children in order
 * and throws a NullPointerException naming the first one missing. A returned binding therefore
 * holds a non-null reference for every field.
 */
package au.org.lorlalor.birdata.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import au.org.lorlalor.birdata.R;
import au.org.lorlalor.birdata.util.AspectScaledImageView;
import au.org.lorlalor.birdata.util.LoadingView;

/**
 * A view binding class for the login.xml layout file.
 */
public final class LoginBinding implements ViewBinding {

    @NonNull
    private final FrameLayout rootView;

    /**
     * background and loading use custom view classes from the util package, and each must be
     * present for bind to succeed.
     */
    @NonNull
    public final AspectScaledImageView background;

    @NonNull
    public final LoadingView loading;

    @NonNull
    public final ImageView logo;

    @NonNull
    public final ProgressBar progressBar;

    /**
     * The WebView is required like the rest, so the layout cannot be bound without it.
     */
    @NonNull
    public final WebView webview;

    /**
     * Private; only bind creates instances, after all five lookups have succeeded.
     */
    private LoginBinding(@NonNull FrameLayout rootView,
                         @NonNull AspectScaledImageView background, @NonNull LoadingView loading,
                         @NonNull ImageView logo, @NonNull ProgressBar progressBar,
                         @NonNull WebView webview) {
        this.rootView = rootView;
        this.background = background;
        this.loading = loading;
        this.logo = logo;
        this.progressBar = progressBar;
        this.webview = webview;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LoginBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LoginBinding inflate(@NonNull LayoutInflater inflater,
                                       @Nullable ViewGroup parent, boolean attachToRoot) {
        // Always inflates with attach false, so the login root itself is what gets bound;
        // attachToRoot true adds it to parent afterwards and requires parent to be non-null.
        View root = inflater.inflate(R.layout.login, parent, false);
        if (attachToRoot) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LoginBinding bind(@NonNull View rootView) {
        int id;
        // The lookups run in the order background, loading, logo, progress_bar, webview and stop
        // at the first failure. For example, with logo and webview both absent, the error names
        // logo.
        missingId: {
            id = R.id.background;
            AspectScaledImageView background = ViewBindings.findChildViewById(rootView, id);
            if (background == null) {
                break missingId;
            }

            id = R.id.loading;
            LoadingView loading = ViewBindings.findChildViewById(rootView, id);
            if (loading == null) {
                break missingId;
            }

            id = R.id.logo;
            ImageView logo = ViewBindings.findChildViewById(rootView, id);
            if (logo == null) {
                break missingId;
            }

            id = R.id.progress_bar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.webview;
            WebView webview = ViewBindings.findChildViewById(rootView, id);
            if (webview == null) {
                break missingId;
            }

            // The root is cast to FrameLayout only after all five views are found; a different
            // root type fails here with ClassCastException.
            return new LoginBinding((FrameLayout) rootView, background, loading, logo, progressBar,
                    webview);
        }
        // Reached only by break; the message carries the resource name of the id that was not
        // found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
