/*
 * Holds typed references to the views of the field_toggle layout: a label and a radio group with
 * yes, no and null buttons, all under a LinearLayout root. Callers either inflate the layout
 * through one of the inflate overloads or pass an already inflated view to bind. Both paths end in
 * bind, which looks up every required child by id and throws a NullPointerException naming the
 * first one that is absent. All references are final, so one binding stays tied to the single view
 * tree it was built from.
 */
package au.org.lorlalor.birdata.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import au.org.lorlalor.birdata.R;

/**
 * A view binding class for the field_toggle.xml layout file.
 */
public final class FieldToggleBinding implements ViewBinding {

    /**
     * Root of the bound tree, returned by getRoot; it is the same object as fieldRow.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView fieldLabel;

    /**
     * Not looked up by id: bind fills it with the root view cast to LinearLayout, so it always
     * equals getRoot().
     */
    @NonNull
    public final LinearLayout fieldRow;

    @NonNull
    public final RadioButton noButton;

    @NonNull
    public final RadioButton nullButton;

    @NonNull
    public final RadioButton yesButton;

    @NonNull
    public final RadioGroup yesNoRadioGroup;

    private FieldToggleBinding(@NonNull LinearLayout rootView, @NonNull TextView fieldLabel,
                               @NonNull LinearLayout fieldRow, @NonNull RadioButton noButton,
                               @NonNull RadioButton nullButton, @NonNull RadioButton yesButton,
                               @NonNull RadioGroup yesNoRadioGroup) {
        this.rootView = rootView;
        this.fieldLabel = fieldLabel;
        this.fieldRow = fieldRow;
        this.noButton = noButton;
        this.nullButton = nullButton;
        this.yesButton = yesButton;
        this.yesNoRadioGroup = yesNoRadioGroup;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FieldToggleBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attaching, so the root gets no layout params from a
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FieldToggleBinding inflate(@NonNull LayoutInflater inflater,
                                             @Nullable ViewGroup parent, boolean attachToRoot) {
        // Passes parent so the inflater can build layout params for the root, but always with
        // attach false; attaching is done below by addView, so the returned view is the layout
        // root rather than the parent. attachToRoot true therefore needs a non-null parent.
        View root = inflater.inflate(R.layout.field_toggle, parent, false);
        if (attachToRoot) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FieldToggleBinding bind(@NonNull View rootView) {
        int id;
        // The labeled block lets each failed lookup break out while id still holds the id that was
        // not found, so the single throw after the block can name it; a full success returns from
        // inside the block and never reaches the throw.
        missingId: {
            id = R.id.field_label;
            TextView fieldLabel = ViewBindings.findChildViewById(rootView, id);
            if (fieldLabel == null) {
                break missingId;
            }

            // The root layout itself is the field row.
            LinearLayout fieldRow = (LinearLayout) rootView;

            // fieldRow has already been cast at this point, so a root that is not a LinearLayout
            // fails with ClassCastException before any button lookup runs.
            id = R.id.no_button;
            RadioButton noButton = ViewBindings.findChildViewById(rootView, id);
            if (noButton == null) {
                break missingId;
            }

            id = R.id.null_button;
            RadioButton nullButton = ViewBindings.findChildViewById(rootView, id);
            if (nullButton == null) {
                break missingId;
            }

            id = R.id.yes_button;
            RadioButton yesButton = ViewBindings.findChildViewById(rootView, id);
            if (yesButton == null) {
                break missingId;
            }

            id = R.id.yes_no_radio_group;
            RadioGroup yesNoRadioGroup = ViewBindings.findChildViewById(rootView, id);
            if (yesNoRadioGroup == null) {
                break missingId;
            }

            return new FieldToggleBinding((LinearLayout) rootView, fieldLabel, fieldRow, noButton,
                    nullButton, yesButton, yesNoRadioGroup);
        }
        // Reached only through a break; the numeric id is turned into its resource name so the
        // message shows which view the layout lacks.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
