/*
 * Binds the field_delete layout, a LinearLayout row whose only looked-up child is a TextView
 * field_label. bind finds the label, uses the root as fieldRow, and returns both together with the
 * root. If the label is missing, bind throws NullPointerException naming field_label.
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

public final class FieldDeleteBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView fieldLabel;

  /**
   * Same object as the root returned by getRoot; bind sets it from the cast root, not by looking
   * up an ID.
   */
  @NonNull
  public final LinearLayout fieldRow;

  private FieldDeleteBinding(@NonNull final LinearLayout rootView,
      @NonNull final TextView fieldLabel, @NonNull final LinearLayout fieldRow) {
    this.rootView = rootView;
    this.fieldLabel = fieldLabel;
    this.fieldRow = fieldRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldDeleteBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldDeleteBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    final View root = inflater.inflate(R.layout.field_delete, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldDeleteBinding bind(@NonNull final View rootView) {
    // A missing view breaks out of the block and is reported by its ID.
    final int id;
    // id can be final because only one ID is ever assigned before the break or the return.
    missingId: {
      id = R.id.field_label;
      final TextView fieldLabel = ViewBindings.findChildViewById(rootView, id);
      if (fieldLabel == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here, after the label check
      // has passed.
      final LinearLayout fieldRow = (LinearLayout) rootView;

      return new FieldDeleteBinding((LinearLayout) rootView, fieldLabel, fieldRow);
    }
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
