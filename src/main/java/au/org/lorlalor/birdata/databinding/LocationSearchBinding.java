/*
 * Binds the location_search layout: a FrameLayout root whose descendants include a custom
 * SectionView, a ListView of results and an EditText for the search text. Both inflate overloads
 * lead to bind, which looks up the three children in the order main, results, search. It throws a
 * NullPointerException naming the first one missing; otherwise it wraps the root and the views in
 * a new binding.
 */
package au.org.lorlalor.birdata.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import au.org.lorlalor.birdata.R;
import au.org.lorlalor.birdata.view.SectionView;

/**
 * A view binding class for the location_search.xml layout file.
 */
public final class LocationSearchBinding implements ViewBinding {

    @NonNull
    private final FrameLayout rootView;

    /**
     * Custom SectionView type; found by id and required exactly like the plain widgets.
     */
    @NonNull
    public final SectionView main;

    @NonNull
    public final ListView results;

    @NonNull
    public final EditText search;

    /**
     * Private; bind is the only caller, and it passes only views it has found.
     */
    private LocationSearchBinding(@NonNull FrameLayout rootView, @NonNull SectionView main,
                                  @NonNull ListView results, @NonNull EditText search) {
        this.rootView = rootView;
        this.main = main;
        this.results = results;
        this.search = search;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LocationSearchBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LocationSearchBinding inflate(@NonNull LayoutInflater inflater,
                                                @Nullable ViewGroup parent, boolean attachToRoot) {
        // Inflates with attach false and attaches afterwards when requested; attachToRoot true
        // needs a non-null parent.
        View root = inflater.inflate(R.layout.location_search, parent, false);
        if (attachToRoot) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LocationSearchBinding bind(@NonNull View rootView) {
        int id;
        // Setting id before each lookup means a break leaves the failed id in place, so the throw
        // after the block can name it.
        missingId: {
            id = R.id.main;
            SectionView main = ViewBindings.findChildViewById(rootView, id);
            if (main == null) {
                break missingId;
            }

            id = R.id.results;
            ListView results = ViewBindings.findChildViewById(rootView, id);
            if (results == null) {
                break missingId;
            }

            id = R.id.search;
            EditText search = ViewBindings.findChildViewById(rootView, id);
            if (search == null) {
                break missingId;
            }

            // The FrameLayout cast happens only after all three lookups succeed; another root type
            // throws ClassCastException here.
            return new LocationSearchBinding((FrameLayout) rootView, main, results, search);
        }
        // Only reached through a break; the message names the missing view's resource.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
