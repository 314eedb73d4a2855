/*
 * Binds the field_count layout, a LinearLayout row with an ImageButton add_to_count_button, an
 * EditText field_edit_text and a TextView field_label. inflate creates the row unattached, adds it
 * to a parent when asked, and passes it to bind. bind finds the three children in order and uses
 * the root itself as countRow. As a result, getRoot and countRow return the same LinearLayout.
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

public final class FieldCountBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton addToCountButton;

  /**
   * Always the same object as rootView, since bind sets it by casting the root.
   */
  @NonNull
  public final LinearLayout countRow;

  @NonNull
  public final EditText fieldEditText;

  @NonNull
  public final TextView fieldLabel;

  private FieldCountBinding(@NonNull final LinearLayout rootView,
      @NonNull final ImageButton addToCountButton, @NonNull final LinearLayout countRow,
      @NonNull final EditText fieldEditText, @NonNull final TextView fieldLabel) {
    this.rootView = rootView;
    this.addToCountButton = addToCountButton;
    this.countRow = countRow;
    this.fieldEditText = fieldEditText;
    this.fieldLabel = fieldLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldCountBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldCountBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    final View root = inflater.inflate(R.layout.field_count, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldCountBinding bind(@NonNull final View rootView) {
    // A missing view breaks out of the block and is reported by its ID.
    int id;
    missingId: {
      id = R.id.add_to_count_button;
      final ImageButton addToCountButton = ViewBindings.findChildViewById(rootView, id);
      if (addToCountButton == null) {
        break missingId;
      }

      // There is no lookup here because the row is the root view. ViewBindings.findChildViewById
      // would not match the root, as it searches only beneath it, so no ID is stored and a failure
      // can never name this row.
      final LinearLayout countRow = (LinearLayout) rootView;

      // If field_edit_text is missing, id is set to R.id.field_edit_text before the break, so the
      // message names it, not the button checked earlier.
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

      return new FieldCountBinding((LinearLayout) rootView, addToCountButton, countRow,
          fieldEditText, fieldLabel);
    }
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
