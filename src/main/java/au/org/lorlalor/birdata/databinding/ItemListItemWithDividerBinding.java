/*
 * Binds the item_list_item_with_divider layout, a LinearLayout root with one title text view. It
 * has the same shape as the plain list item binding, but each class inflates its own layout, so
 * they are not interchangeable even though both look up R.id.title. No divider view is bound; bind
 * only checks for the title.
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
 * A view binding class for the item_list_item_with_divider.xml layout file.
 */
public final class ItemListItemWithDividerBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView title;

    /**
     * Private; instances come only from bind once the title has been found.
     */
    private ItemListItemWithDividerBinding(@NonNull LinearLayout rootView, @NonNull TextView title) {
        this.rootView = rootView;
        this.title = title;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemListItemWithDividerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemListItemWithDividerBinding inflate(@NonNull LayoutInflater inflater,
                                                         @Nullable ViewGroup parent,
                                                         boolean attachToRoot) {
        // Inflates with attach false so the root is returned rather than the parent; it is added
        // afterwards only when attachToRoot is true, which then needs a non-null parent.
        View root = inflater.inflate(R.layout.item_list_item_with_divider, parent, false);
        if (attachToRoot) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemListItemWithDividerBinding bind(@NonNull View rootView) {
        // A single lookup, so the missing-view error is thrown inline instead of through a labeled
        // block.
        int id = R.id.title;
        TextView title = ViewBindings.findChildViewById(rootView, id);
        if (title == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        // Cast to LinearLayout after the lookup; a root of another type fails here with
        // ClassCastException.
        return new ItemListItemWithDividerBinding((LinearLayout) rootView, title);
    }
}
