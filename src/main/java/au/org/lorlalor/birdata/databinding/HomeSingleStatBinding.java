/*
 * Binds the home_single_stat layout, a ConstraintLayout root with an icon, a label text and a
 * value text. Both inflate overloads end in bind, which requires all three children. It throws a
 * NullPointerException naming the first one missing, checking in the order icon, stat_label,
 * stat_value.
 */
package au.org.lorlalor.birdata.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import au.org.lorlalor.birdata.R;

/**
 * A view binding class for the home_single_stat.xml layout file.
 */
public final class HomeSingleStatBinding implements ViewBinding {

    /**
     * Same object as the view passed to bind, cast to ConstraintLayout and exposed through
     * getRoot.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView icon;

    @NonNull
    public final TextView statLabel;

    @NonNull
    public final TextView statValue;

    /**
     * Only bind calls this, and only after every child has been found.
     */
    private HomeSingleStatBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView icon,
                                  @NonNull TextView statLabel, @NonNull TextView statValue) {
        this.rootView = rootView;
        this.icon = icon;
        this.statLabel = statLabel;
        this.statValue = statValue;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static HomeSingleStatBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static HomeSingleStatBinding inflate(@NonNull LayoutInflater inflater,
                                                @Nullable ViewGroup parent, boolean attachToRoot) {
        // Inflates detached, using parent only for layout params, then attaches by hand if asked;
        // attachToRoot true needs a non-null parent.
        View root = inflater.inflate(R.layout.home_single_stat, parent, false);
        if (attachToRoot) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static HomeSingleStatBinding bind(@NonNull View rootView) {
        int id;
        // A break from this block keeps the missing id in id for the error built after it; success
        // returns from inside.
        missingId: {
            id = R.id.icon;
            ImageView icon = ViewBindings.findChildViewById(rootView, id);
            if (icon == null) {
                break missingId;
            }

            id = R.id.stat_label;
            TextView statLabel = ViewBindings.findChildViewById(rootView, id);
            if (statLabel == null) {
                break missingId;
            }

            id = R.id.stat_value;
            TextView statValue = ViewBindings.findChildViewById(rootView, id);
            if (statValue == null) {
                break missingId;
            }

            // The ConstraintLayout cast comes last, so a root of another type throws
            // ClassCastException only after all three lookups pass.
            return new HomeSingleStatBinding((ConstraintLayout) rootView, icon, statLabel,
                    statValue);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
