/*
 * Binds the field_media layout: a LinearLayout row with a TextView field_label and an androidx
 * GridLayout with ID thumbnails. inflate creates the row unattached, adds it to a parent if asked,
 * and calls bind. bind finds the label, uses the root as fieldRow, then finds the grid. The
 * holder's fields are final, so a binding always refers to the views it was built with.
 */
package au.org.lorlalor.birdata.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.gridlayout.widget.GridLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import au.org.lorlalor.birdata.R;

public final class FieldMediaBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView fieldLabel;

  @NonNull
  public final LinearLayout fieldRow;

  /**
   * This is the androidx GridLayout, not android.widget.GridLayout. The lookup's result is cast to
   * this type, so the layout must declare the androidx class or the cast fails.
   */
  @NonNull
  public final GridLayout thumbnails;

  private FieldMediaBinding(@NonNull final LinearLayout rootView,
      @NonNull final TextView fieldLabel, @NonNull final LinearLayout fieldRow,
      @NonNull final GridLayout thumbnails) {
    this.rootView = rootView;
    this.fieldLabel = fieldLabel;
    this.fieldRow = fieldRow;
    this.thumbnails = thumbnails;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldMediaBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldMediaBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    final View root = inflater.inflate(R.layout.field_media, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldMediaBinding bind(@NonNull final View rootView) {
    // A missing view breaks out of the block and is reported by its ID.
    int id;
    missingId: {
      id = R.id.field_label;
      final TextView fieldLabel = ViewBindings.findChildViewById(rootView, id);
      if (fieldLabel == null) {
        break missingId;
      }

      final LinearLayout fieldRow = (LinearLayout) rootView;

      // If the grid is missing, id holds R.id.thumbnails at the break and the message names it.
      id = R.id.thumbnails;
      final GridLayout thumbnails = ViewBindings.findChildViewById(rootView, id);
      if (thumbnails == null) {
        break missingId;
      }

      return new FieldMediaBinding((LinearLayout) rootView, fieldLabel, fieldRow, thumbnails);
    }
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
