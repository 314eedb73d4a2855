/*
 * Binds the field_text layout: an AutoCompleteTextView for input, a label and the LinearLayout
 * row. inflate builds the layout, optionally adds it to a parent and calls bind; bind also works
 * on a root inflated elsewhere. bind resolves field_edit_text before field_label and throws on the
 * first one missing, naming it.
 */
package au.org.lorlalor.birdata.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import au.org.lorlalor.birdata.R;

public final class FieldTextBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AutoCompleteTextView fieldEditText;

  @NonNull
  public final TextView fieldLabel;

  @NonNull
  public final LinearLayout fieldRow;

  private FieldTextBinding(@NonNull LinearLayout rootView,
      @NonNull AutoCompleteTextView fieldEditText, @NonNull TextView fieldLabel,
      @NonNull LinearLayout fieldRow) {
    this.rootView = rootView;
    this.fieldEditText = fieldEditText;
    this.fieldLabel = fieldLabel;
    this.fieldRow = fieldRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching, then adding by hand, keeps the parent's layout params while
    // leaving the choice to attachToParent. A true flag with no parent fails at addView.
    View root = inflater.inflate(R.layout.field_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldTextBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.field_edit_text;
      AutoCompleteTextView fieldEditText = ViewBindings.findChildViewById(rootView, id);
      if (fieldEditText == null) {
        break missingId;
      }

      id = R.id.field_label;
      TextView fieldLabel = ViewBindings.findChildViewById(rootView, id);
      if (fieldLabel == null) {
        break missingId;
      }

      // The row is the root cast to LinearLayout, taken only after both children are found, so a
      // missing child is reported before a wrong root type.
      LinearLayout fieldRow = (LinearLayout) rootView;

      return new FieldTextBinding((LinearLayout) rootView, fieldEditText, fieldLabel, fieldRow);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
