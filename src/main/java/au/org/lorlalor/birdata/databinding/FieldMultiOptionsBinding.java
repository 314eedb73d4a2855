/*
 * Gives typed access to the label, value and row views of the field_multi_options layout. Both
 * inflate overloads build the view tree and hand it to bind, which is also the entry point for a
 * view that already exists. bind checks each required child by id and stops at the first absent
 * one, so a returned object never holds a null view. fieldRow is not a separate child: it is the
 * root itself, cast to LinearLayout.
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

public final class FieldMultiOptionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView fieldLabel;

  @NonNull
  public final LinearLayout fieldRow;

  @NonNull
  public final TextView fieldValue;

  /**
   * Private so that instances only come from bind, which has already checked that every argument
   * was found.
   */
  private FieldMultiOptionsBinding(@NonNull LinearLayout rootView, @NonNull TextView fieldLabel,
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
  public static FieldMultiOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldMultiOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can create matching layout params. Adding the view
    // is left to the flag, and a true flag with a null parent fails at addView.
    View root = inflater.inflate(R.layout.field_multi_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldMultiOptionsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.field_label;
      TextView fieldLabel = ViewBindings.findChildViewById(rootView, id);
      if (fieldLabel == null) {
        break missingId;
      }

      // The cast comes after the label check, so a missing label is reported before a root of the
      // wrong type throws ClassCastException.
      LinearLayout fieldRow = (LinearLayout) rootView;

      id = R.id.field_value;
      TextView fieldValue = ViewBindings.findChildViewById(rootView, id);
      if (fieldValue == null) {
        break missingId;
      }

      return new FieldMultiOptionsBinding((LinearLayout) rootView, fieldLabel, fieldRow,
          fieldValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
