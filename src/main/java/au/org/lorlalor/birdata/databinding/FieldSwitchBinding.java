/*
 * Binds the field_switch layout, which pairs a label with a Switch inside a LinearLayout row. The
 * inflate methods build it and call bind, and bind may also wrap an existing root. bind finds
 * field_label, takes the root as the row, then finds field_toggle. It throws a
 * NullPointerException naming the first id that resolves to null.
 */
package au.org.lorlalor.birdata.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import au.org.lorlalor.birdata.R;

public final class FieldSwitchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView fieldLabel;

  @NonNull
  public final LinearLayout fieldRow;

  @NonNull
  public final Switch fieldToggle;

  private FieldSwitchBinding(@NonNull LinearLayout rootView, @NonNull TextView fieldLabel,
      @NonNull LinearLayout fieldRow, @NonNull Switch fieldToggle) {
    this.rootView = rootView;
    this.fieldLabel = fieldLabel;
    this.fieldRow = fieldRow;
    this.fieldToggle = fieldToggle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldSwitchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldSwitchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only for layout params. Whether the view joins it is decided by the flag
    // below, and a true flag needs a non-null parent.
    View root = inflater.inflate(R.layout.field_switch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldSwitchBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.field_label;
      TextView fieldLabel = ViewBindings.findChildViewById(rootView, id);
      if (fieldLabel == null) {
        break missingId;
      }

      LinearLayout fieldRow = (LinearLayout) rootView;

      id = R.id.field_toggle;
      // findChildViewById returns the type the variable asks for, so a view with this id that is
      // not a Switch raises ClassCastException here, not the missing-id error.
      Switch fieldToggle = ViewBindings.findChildViewById(rootView, id);
      if (fieldToggle == null) {
        break missingId;
      }

      return new FieldSwitchBinding((LinearLayout) rootView, fieldLabel, fieldRow, fieldToggle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
