/*
 * Binds the compound_field_detail layout, whose LinearLayout root contains a ScrollView and a
 * LinearLayout with ID field_parent. inflate creates the view unattached and, when asked, adds it
 * to the parent before bind checks that both children exist. bind returns a holder of final
 * references or throws NullPointerException with the first missing ID.
 */
package au.org.lorlalor.birdata.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import au.org.lorlalor.birdata.R;

public final class CompoundFieldDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Found by its ID under the root, never the root itself, since ViewBindings.findChildViewById
   * searches only the root's descendants.
   */
  @NonNull
  public final LinearLayout fieldParent;

  @NonNull
  public final ScrollView mainScrollView;

  private CompoundFieldDetailBinding(@NonNull final LinearLayout rootView,
      @NonNull final LinearLayout fieldParent, @NonNull final ScrollView mainScrollView) {
    this.rootView = rootView;
    this.fieldParent = fieldParent;
    this.mainScrollView = mainScrollView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CompoundFieldDetailBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CompoundFieldDetailBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // Passing the parent while attachToRoot is false lets the parent generate layout params for
    // the root without adding the root to it.
    final View root = inflater.inflate(R.layout.compound_field_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CompoundFieldDetailBinding bind(@NonNull final View rootView) {
    // A missing view breaks out of the block and is reported by its ID.
    int id;
    missingId: {
      // Lookups run in declaration order, so if both views are absent the message names
      // field_parent, not main_scroll_view.
      id = R.id.field_parent;
      final LinearLayout fieldParent = ViewBindings.findChildViewById(rootView, id);
      if (fieldParent == null) {
        break missingId;
      }

      id = R.id.main_scroll_view;
      final ScrollView mainScrollView = ViewBindings.findChildViewById(rootView, id);
      if (mainScrollView == null) {
        break missingId;
      }

      return new CompoundFieldDetailBinding((LinearLayout) rootView, fieldParent, mainScrollView);
    }
    // The message reads like "Missing required view with ID:
    // au.org.lorlalor.birdata:id/main_scroll_view".
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
