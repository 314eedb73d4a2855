/*
 * Binds the item_list_item layout, a LinearLayout root with a single title text view. The inflate
 * overloads create the tree and pass it to bind, which fails with a NullPointerException when the
 * title is absent.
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
 * A view binding class for the item_list_item.xml layout file.
 */
public final class ItemListItemBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView title;

    /**
     * Private, so bind is the only way to obtain an instance.
     */
    private ItemListItemBinding(@NonNull LinearLayout rootView, @NonNull TextView title) {
        this.rootView = rootView;
        this.title = title;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemListItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemListItemBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent, boolean attachToRoot) {
        // Inflates with attach false and adds the root to parent afterwards if requested;
        // attachToRoot true needs a non-null parent.
        View root = inflater.inflate(R.layout.item_list_item, parent, false);
        if (attachToRoot) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemListItemBinding bind(@NonNull View rootView) {
        // With only one required view there is no labeled block: the check throws directly and
        // names the title id.
        int id = R.id.title;
        TextView title = ViewBindings.findChildViewById(rootView, id);
        if (title == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        // The root is cast to LinearLayout only after the title is found; any other root type
        // throws ClassCastException here.
        return new ItemListItemBinding((LinearLayout) rootView, title);
    }
}
