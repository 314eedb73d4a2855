/*
 * Binds the activity_main layout: it inflates the layout or takes a view that is already inflated,
 * finds the one RootView child with ID root, and keeps both in a holder whose fields are final.
 * Both inflate overloads lead into bind. bind either returns the holder or throws
 * NullPointerException naming the missing ID.
 */
package au.org.lorlalor.birdata.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import au.org.lorlalor.birdata.R;
import au.org.lorlalor.birdata.view.RootView;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RootView root;

  private ActivityMainBinding(@NonNull final LinearLayout rootView, @NonNull final RootView root) {
    this.rootView = rootView;
    this.root = root;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // Inflating with attachToRoot false means the returned view is this layout's own root, not the
    // parent. A non-null parent still supplies layout params for it, and the view is attached by
    // hand below.
    final View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When attachToParent is true, the parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull final View rootView) {
    // A missing view breaks out of the block and is reported by its ID.
    final int id;
    missingId: {
      id = R.id.root;
      final RootView root = ViewBindings.findChildViewById(rootView, id);
      if (root == null) {
        break missingId;
      }

      return new ActivityMainBinding((LinearLayout) rootView, root);
    }
    // Produces a name such as "au.org.lorlalor.birdata:id/root" for the message.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
