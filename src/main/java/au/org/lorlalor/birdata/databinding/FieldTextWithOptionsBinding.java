/*
 * Binds the field_text_with_options layout, which combines an EditText, a label, a value text and
 * the LinearLayout row. Every instance is built by bind, which inflate calls after creating the
 * layout and which callers can also use on an existing root. The lookups run in the order
 * field_edit_text, field_label, field_value. id always holds the one being searched, so the thrown
 * NullPointerException names the first view that is missing.
 */
package au.org.lorlalor.birdata.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import au.org.lorlalor.birdata.R;

public final class FieldTextWithOptionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText fieldEditText;

  @NonNull
  public final TextView fieldLabel;

  @NonNull
  public final LinearLayout fieldRow;

  @NonNull
  public final TextView fieldValue;

  private FieldTextWithOptionsBinding(@NonNull LinearLayout rootView,
      @NonNull EditText fieldEditText, @NonNull TextView fieldLabel,
      @NonNull LinearLayout fieldRow, @NonNull TextView fieldValue) {
    this.rootView = rootView;
    this.fieldEditText = fieldEditText;
    this.fieldLabel = fieldLabel;
    this.fieldRow = fieldRow;
    this.fieldValue = fieldValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldTextWithOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldTextWithOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. Adding the view is left to attachToParent,
    // which needs a non-null parent when true.
    View root = inflater.inflate(R.layout.field_text_with_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldTextWithOptionsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.field_edit_text;
      EditText fieldEditText = ViewBindings.findChildViewById(rootView, id);
      if (fieldEditText == null) {
        break missingId;
      }

      id = R.id.field_label;
      TextView fieldLabel = ViewBindings.findChildViewById(rootView, id);
      if (fieldLabel == null) {
        break missingId;
      }

      // The root doubles as fieldRow. If it is not a LinearLayout this cast throws
      // ClassCastException, but only once the edit text and label have been found.
      LinearLayout fieldRow = (LinearLayout) rootView;

      id = R.id.field_value;
      TextView fieldValue = ViewBindings.findChildViewById(rootView, id);
      if (fieldValue == null) {
        break missingId;
      }

      return new FieldTextWithOptionsBinding((LinearLayout) rootView, fieldEditText, fieldLabel,
          fieldRow, fieldValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
