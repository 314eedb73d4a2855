/*
 * Binds settings_toggle_item, a LinearLayout root holding a title TextView and a Switch. inflate
 * builds the tree and hands it to bind. bind resolves both children and returns an immutable
 * holder, or throws naming the first missing id.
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

public final class SettingsToggleItemBinding implements ViewBinding {
  /**
   * Typed LinearLayout to match the cast in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView title;

  /**
   * Declared as android.widget.Switch, so the toggle id must name a Switch or a subclass; another
   * widget under that id fails with ClassCastException when bind assigns it.
   */
  @NonNull
  public final Switch toggle;

  private SettingsToggleItemBinding(@NonNull LinearLayout rootView, @NonNull TextView title,
      @NonNull Switch toggle) {
    this.rootView = rootView;
    this.title = title;
    this.toggle = toggle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsToggleItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsToggleItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the returned view is the item root; attaching happens only through
    // addView when attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.settings_toggle_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsToggleItemBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // title is checked first, so with both views absent the exception names title.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.toggle;
      Switch toggle = ViewBindings.findChildViewById(rootView, id);
      if (toggle == null) {
        break missingId;
      }

      // Reached only when both lookups succeed; the cast rejects a root that is not a
      // LinearLayout.
      return new SettingsToggleItemBinding((LinearLayout) rootView, title, toggle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
