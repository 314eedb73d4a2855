/*
 * Binds the field_options_stacked layout, which has the same three references as the plain options
 * row: label, value and the row itself. Creation always goes through bind, either directly or
 * after inflate. bind looks up field_label, then treats the root as the row, then looks up
 * field_value. A missing child ends the labeled block, and the id held at that moment is turned
 * into the exception message.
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

public final class FieldOptionsStackedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView fieldLabel;

  @NonNull
  public final LinearLayout fieldRow;

  @NonNull
  public final TextView fieldValue;

  private FieldOptionsStackedBinding(@NonNull LinearLayout rootView,
      @NonNull TextView fieldLabel, @NonNull LinearLayout fieldRow, @NonNull TextView fieldValue) {
    this.rootView = rootView;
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
  public static FieldOptionsStackedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldOptionsStackedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is kept apart from inflating so the parent still supplies layout params even when
    // the view is not attached.
    View root = inflater.inflate(R.layout.field_options_stacked, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldOptionsStackedBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.field_label;
      TextView fieldLabel = ViewBindings.findChildViewById(rootView, id);
      if (fieldLabel == null) {
        break missingId;
      }

      LinearLayout fieldRow = (LinearLayout) rootView;

      id = R.id.field_value;
      TextView fieldValue = ViewBindings.findChildViewById(rootView, id);
      if (fieldValue == null) {
        break missingId;
      }

      return new FieldOptionsStackedBinding((LinearLayout) rootView, fieldLabel, fieldRow,
          fieldValue);
    }
    // getResourceName gives the full package:type/entry name, so the message shows which view id
    // is absent rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
