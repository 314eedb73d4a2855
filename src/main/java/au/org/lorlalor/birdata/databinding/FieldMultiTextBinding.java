/*
 * Wraps the views of the field_multi_text layout: a label, a value text, a none_label text and the
 * LinearLayout row. Callers inflate it, optionally into a parent, or pass an existing root to
 * bind; every route ends in bind. bind resolves the three children in a fixed order (label, value,
 * none_label) and throws on the first one not found, naming its id. fieldRow and getRoot return
 * one and the same view.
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

public final class FieldMultiTextBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView fieldLabel;

  @NonNull
  public final LinearLayout fieldRow;

  @NonNull
  public final TextView fieldValue;

  @NonNull
  public final TextView noneLabel;

  private FieldMultiTextBinding(@NonNull LinearLayout rootView, @NonNull TextView fieldLabel,
      @NonNull LinearLayout fieldRow, @NonNull TextView fieldValue, @NonNull TextView noneLabel) {
    this.rootView = rootView;
    this.fieldLabel = fieldLabel;
    this.fieldRow = fieldRow;
    this.fieldValue = fieldValue;
    this.noneLabel = noneLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldMultiTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldMultiTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never handed to the inflater; the view is added by hand below, so parent
    // must be non-null whenever the flag is true.
    View root = inflater.inflate(R.layout.field_multi_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldMultiTextBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.field_label;
      TextView fieldLabel = ViewBindings.findChildViewById(rootView, id);
      if (fieldLabel == null) {
        break missingId;
      }

      // The row has no lookup of its own. The root must itself be a LinearLayout, otherwise this
      // cast throws ClassCastException once the label has been found.
      LinearLayout fieldRow = (LinearLayout) rootView;

      id = R.id.field_value;
      TextView fieldValue = ViewBindings.findChildViewById(rootView, id);
      if (fieldValue == null) {
        break missingId;
      }

      id = R.id.none_label;
      TextView noneLabel = ViewBindings.findChildViewById(rootView, id);
      if (noneLabel == null) {
        break missingId;
      }

      return new FieldMultiTextBinding((LinearLayout) rootView, fieldLabel, fieldRow, fieldValue,
          noneLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
