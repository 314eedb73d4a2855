/*
 * Binds the location_info_window layout: a LinearLayout root with four text views, namely a title,
 * a subtitle and two shared-site texts, one of them about fire. inflate and bind work as in the
 * other bindings. The tree is inflated detached, optionally added to a parent, and then every
 * child is looked up by id. A missing child stops the lookups and raises a NullPointerException
 * naming it, so a binding either has all four views or is never created.
 */
package au.org.lorlalor.birdata.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import au.org.lorlalor.birdata.R;

/**
 * A view binding class for the location_info_window.xml layout file.
 */
public final class LocationInfoWindowBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    /**
     * bind treats both shared-site texts as required, the same as title and subtitle, so the
     * layout must contain them even when they are not shown.
     */
    @NonNull
    public final TextView sharedSiteFireAffected;

    @NonNull
    public final TextView sharedSiteInfo;

    @NonNull
    public final TextView subtitle;

    @NonNull
    public final TextView title;

    /**
     * Private; bind calls it only after all four lookups have returned non-null.
     */
    private LocationInfoWindowBinding(@NonNull LinearLayout rootView,
                                      @NonNull TextView sharedSiteFireAffected,
                                      @NonNull TextView sharedSiteInfo, @NonNull TextView subtitle,
                                      @NonNull TextView title) {
        this.rootView = rootView;
        this.sharedSiteFireAffected = sharedSiteFireAffected;
        this.sharedSiteInfo = sharedSiteInfo;
        this.subtitle = subtitle;
        this.title = title;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LocationInfoWindowBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LocationInfoWindowBinding inflate(@NonNull LayoutInflater inflater,
                                                    @Nullable ViewGroup parent,
                                                    boolean attachToRoot) {
        // Inflated detached so the root is what gets bound; it is attached afterwards when asked,
        // which then requires a non-null parent.
        View root = inflater.inflate(R.layout.location_info_window, parent, false);
        if (attachToRoot) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LocationInfoWindowBinding bind(@NonNull View rootView) {
        int id;
        // The lookups run in the order shared_site_fire_affected, shared_site_info, subtitle,
        // title. The first one missing is the one reported, because id still holds its value when
        // the block is left by break.
        missingId: {
            id = R.id.shared_site_fire_affected;
            TextView sharedSiteFireAffected = ViewBindings.findChildViewById(rootView, id);
            if (sharedSiteFireAffected == null) {
                break missingId;
            }

            id = R.id.shared_site_info;
            TextView sharedSiteInfo = ViewBindings.findChildViewById(rootView, id);
            if (sharedSiteInfo == null) {
                break missingId;
            }

            id = R.id.subtitle;
            TextView subtitle = ViewBindings.findChildViewById(rootView, id);
            if (subtitle == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // The LinearLayout cast runs only after every lookup succeeds, so a wrong root type
            // surfaces as ClassCastException, not as a missing-view error.
            return new LocationInfoWindowBinding((LinearLayout) rootView, sharedSiteFireAffected,
                    sharedSiteInfo, subtitle, title);
        }
        // Reached only by break; the resource name of the failed id goes into the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
