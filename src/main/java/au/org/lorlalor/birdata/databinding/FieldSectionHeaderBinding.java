/*
 * Binds the field_section_header layout: a title and a subtitle text inside a LinearLayout that
 * serves both as root and as fieldRow. Both inflate overloads end in bind, which can also wrap a
 * view inflated elsewhere. bind checks subtitle before title, so when both are missing the
 * exception names subtitle.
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

public final class FieldSectionHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout fieldRow;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  private FieldSectionHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout fieldRow, @NonNull TextView subtitle, @NonNull TextView title) {
    this.rootView = rootView;
    this.fieldRow = fieldRow;
    this.subtitle = subtitle;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldSectionHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldSectionHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view itself. A true attachToParent adds it afterwards, which
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.field_section_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldSectionHeaderBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Unlike the field rows, the root is cast before any lookup, so a wrong root type is
      // reported as ClassCastException even when children are also missing.
      LinearLayout fieldRow = (LinearLayout) rootView;

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new FieldSectionHeaderBinding((LinearLayout) rootView, fieldRow, subtitle, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
