/*
 * Binds the field_info layout, a LinearLayout row containing a TextView title. bind casts the view
 * it is given so that it serves as both fieldRow and the root, then requires the title child. Each
 * inflate overload inflates the layout unattached, adds it to the parent if asked, and passes it
 * to bind.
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

public final class FieldInfoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Not found by ID: it is the root itself, so getRoot and fieldRow return the same object.
   */
  @NonNull
  public final LinearLayout fieldRow;

  @NonNull
  public final TextView title;

  private FieldInfoBinding(@NonNull final LinearLayout rootView,
      @NonNull final LinearLayout fieldRow, @NonNull final TextView title) {
    this.rootView = rootView;
    this.fieldRow = fieldRow;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldInfoBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldInfoBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    final View root = inflater.inflate(R.layout.field_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldInfoBinding bind(@NonNull final View rootView) {
    // A missing view breaks out of the block and is reported by its ID.
    final int id;
    missingId: {
      // The cast runs before any lookup, so a view of the wrong type fails with ClassCastException
      // before the title is searched for.
      final LinearLayout fieldRow = (LinearLayout) rootView;

      id = R.id.title;
      // Only title is searched for; if it is absent, id holds R.id.title and the message names it.
      final TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new FieldInfoBinding((LinearLayout) rootView, fieldRow, title);
    }
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
