/*
 * Binds one option row made of a LinearLayout root holding a checkbox, an image and a title. The
 * root is also exposed as container. inflate and bind form a single path, where bind resolves the
 * three children in order and stops at the first one it cannot find. The rootView and container
 * fields hold the same object, so changes made through either one affect the same row.
 */
package au.org.lorlalor.birdata.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import au.org.lorlalor.birdata.R;

/**
 * A view binding for {@link au.org.lorlalor.birdata.R.layout#option_selection_item}.
 */
public final class OptionSelectionItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox checkbox;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final ImageView image;

  @NonNull
  public final TextView title;

  private OptionSelectionItemBinding(@NonNull LinearLayout rootView, @NonNull CheckBox checkbox,
      @NonNull LinearLayout container, @NonNull ImageView image, @NonNull TextView title) {
    this.rootView = rootView;
    this.checkbox = checkbox;
    this.container = container;
    this.image = image;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OptionSelectionItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OptionSelectionItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, so the root is added to the parent at most once, under the
    // caller's flag.
    View root = inflater.inflate(R.layout.option_selection_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OptionSelectionItemBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first child view that is missing.
    int id;
    missingId: {
      id = R.id.checkbox;
      // The checkbox is checked first, so a row missing both the checkbox and the title reports
      // R.id.checkbox.
      CheckBox checkbox = ViewBindings.findChildViewById(rootView, id);
      if (checkbox == null) {
        break missingId;
      }

      // container is the root view itself rather than a child. It needs no lookup and can never be
      // the reported missing id. If the root is not a LinearLayout, this cast throws
      // ClassCastException before image and title are checked.
      LinearLayout container = (LinearLayout) rootView;

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The first two arguments are the same view, passed once as the root and once as container.
      return new OptionSelectionItemBinding((LinearLayout) rootView, checkbox, container, image,
          title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
