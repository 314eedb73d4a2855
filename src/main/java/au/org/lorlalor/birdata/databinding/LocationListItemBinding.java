/*
 * Binds the location_list_item layout, a LinearLayout root with a title and a subtitle text. The
 * inflate overloads inflate the layout detached, optionally add it to a parent, and pass it to
 * bind. bind requires both texts and throws a NullPointerException naming the first one missing,
 * so callers never get a binding with an absent view.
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
 * A view binding class for the location_list_item.xml layout file.
 */
public final class LocationListItemBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView subtitle;

    @NonNull
    public final TextView title;

    /**
     * Private; only bind constructs instances, after both lookups succeed.
     */
    private LocationListItemBinding(@NonNull LinearLayout rootView, @NonNull TextView subtitle,
                                    @NonNull TextView title) {
        this.rootView = rootView;
        this.subtitle = subtitle;
        this.title = title;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LocationListItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LocationListItemBinding inflate(@NonNull LayoutInflater inflater,
                                                  @Nullable ViewGroup parent,
                                                  boolean attachToRoot) {
        // attach is always false here, so the returned view is the item root; attachToRoot true
        // adds it to parent by hand and so needs a non-null parent.
        View root = inflater.inflate(R.layout.location_list_item, parent, false);
        if (attachToRoot) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LocationListItemBinding bind(@NonNull View rootView) {
        int id;
        // Only two ids are checked, subtitle before title; if both are absent the error names
        // subtitle, because the block is left at the first failure.
        missingId: {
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

            // The root is cast to LinearLayout last, after both lookups pass.
            return new LocationListItemBinding((LinearLayout) rootView, subtitle, title);
        }
        // Reached only by break, with id still holding the failed lookup's id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
