/*
 * Binds the duration_dialog layout, giving access to two NumberPicker children with IDs hours and
 * minutes under a LinearLayout root. Callers inflate the layout or bind a view that already
 * exists. bind finds hours before minutes, then either returns the holder or throws
 * NullPointerException naming the picker it could not find.
 */
package au.org.lorlalor.birdata.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import au.org.lorlalor.birdata.R;

public final class DurationDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This class sets no range or value on either picker; each keeps what the layout declares.
   */
  @NonNull
  public final NumberPicker hours;

  @NonNull
  public final NumberPicker minutes;

  private DurationDialogBinding(@NonNull final LinearLayout rootView,
      @NonNull final NumberPicker hours, @NonNull final NumberPicker minutes) {
    this.rootView = rootView;
    this.hours = hours;
    this.minutes = minutes;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DurationDialogBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DurationDialogBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // The view is inflated unattached so that bind receives the layout's root, not the parent.
    final View root = inflater.inflate(R.layout.duration_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DurationDialogBinding bind(@NonNull final View rootView) {
    // A missing view breaks out of the block and is reported by its ID.
    int id;
    missingId: {
      id = R.id.hours;
      final NumberPicker hours = ViewBindings.findChildViewById(rootView, id);
      if (hours == null) {
        break missingId;
      }

      // This is reached only after hours was found, so a failure here reports minutes; if both are
      // missing, hours is reported.
      id = R.id.minutes;
      final NumberPicker minutes = ViewBindings.findChildViewById(rootView, id);
      if (minutes == null) {
        break missingId;
      }

      return new DurationDialogBinding((LinearLayout) rootView, hours, minutes);
    }
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
