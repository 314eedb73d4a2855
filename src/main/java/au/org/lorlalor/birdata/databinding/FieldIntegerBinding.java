/*
 * Binds the field_integer layout: a LinearLayout row with an EditText field_edit_text, a TextView
 * field_label and an ImageButton help_button. Both inflate overloads end in bind, which finds the
 * children in that order, takes the row itself as fieldRow, and returns a holder of final
 * references. A missing child stops the lookups and raises NullPointerException with that child's
 * resource name.
 */
package au.org.lorlalor.birdata.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import au.org.lorlalor.birdata.R;

public final class FieldIntegerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText fieldEditText;

  @NonNull
  public final TextView fieldLabel;

  @NonNull
  public final LinearLayout fieldRow;

  @NonNull
  public final ImageButton helpButton;

  private FieldIntegerBinding(@NonNull final LinearLayout rootView,
      @NonNull final EditText fieldEditText, @NonNull final TextView fieldLabel,
      @NonNull final LinearLayout fieldRow, @NonNull final ImageButton helpButton) {
    this.rootView = rootView;
    this.fieldEditText = fieldEditText;
    this.fieldLabel = fieldLabel;
    this.fieldRow = fieldRow;
    this.helpButton = helpButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldIntegerBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldIntegerBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // Inflating without attaching keeps the return value as this layout's root; when
    // attachToParent is true, the parent must be non-null for addView.
    final View root = inflater.inflate(R.layout.field_integer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldIntegerBinding bind(@NonNull final View rootView) {
    // A missing view breaks out of the block and is reported by its ID.
    int id;
    missingId: {
      id = R.id.field_edit_text;
      final EditText fieldEditText = ViewBindings.findChildViewById(rootView, id);
      if (fieldEditText == null) {
        break missingId;
      }

      id = R.id.field_label;
      final TextView fieldLabel = ViewBindings.findChildViewById(rootView, id);
      if (fieldLabel == null) {
        break missingId;
      }

      // The row is the root itself, cast rather than searched for, so it needs no ID check and
      // never appears in the error message.
      final LinearLayout fieldRow = (LinearLayout) rootView;

      // help_button is checked last; if only it is missing, both text views were already found and
      // the message names help_button.
      id = R.id.help_button;
      final ImageButton helpButton = ViewBindings.findChildViewById(rootView, id);
      if (helpButton == null) {
        break missingId;
      }

      return new FieldIntegerBinding((LinearLayout) rootView, fieldEditText, fieldLabel, fieldRow,
          helpButton);
    }
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
