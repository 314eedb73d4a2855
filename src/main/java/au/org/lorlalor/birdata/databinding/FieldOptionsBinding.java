/*
 * Exposes the field_options layout through three views: a label, a value text and the LinearLayout
 * row. The single-argument inflate delegates with no parent; the three-argument one inflates and
 * may attach. Both finish in bind, which also accepts a root built elsewhere. bind fails with a
 * NullPointerException naming the first of field_label or field_value that it cannot find.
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

public final class FieldOptionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView fieldLabel;

  @NonNull
  public final LinearLayout fieldRow;

  @NonNull
  public final TextView fieldValue;

  private FieldOptionsBinding(@NonNull LinearLayout rootView, @NonNull TextView fieldLabel,
      @NonNull LinearLayout fieldRow, @NonNull TextView fieldValue) {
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
  public static FieldOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed here on purpose. The next lines attach only when the caller asked, and they
    // call addView on parent, which then must not be null.
    View root = inflater.inflate(R.layout.field_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldOptionsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.field_label;
      TextView fieldLabel = ViewBindings.findChildViewById(rootView, id);
      if (fieldLabel == null) {
        break missingId;
      }

      // fieldRow is not looked up by id. It is the root view, so fieldRow, rootView and getRoot
      // all refer to one LinearLayout.
      LinearLayout fieldRow = (LinearLayout) rootView;

      id = R.id.field_value;
      TextView fieldValue = ViewBindings.findChildViewById(rootView, id);
      if (fieldValue == null) {
        break missingId;
      }

      return new FieldOptionsBinding((LinearLayout) rootView, fieldLabel, fieldRow, fieldValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
