/*
 * Holds typed references to the network loading layout's views: an empty-state text view, an error
 * container and a custom LoadingView spinner under a RelativeLayout root. Both inflate overloads
 * end in bind, and callers holding an already inflated tree can call bind directly. bind looks up
 * each child by id and builds the holder only when every one is present. The fields are final and
 * set once in the private constructor, so a binding always points at the tree it was bound to.
 */
package au.org.lorlalor.birdata.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import au.org.lorlalor.birdata.R;
import au.org.lorlalor.birdata.util.LoadingView;

/**
 * A view binding for {@link au.org.lorlalor.birdata.R.layout#network_loading_view}.
 */
public final class NetworkLoadingViewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView empty;

  @NonNull
  public final LinearLayout error;

  @NonNull
  public final LoadingView spinner;

  private NetworkLoadingViewBinding(@NonNull RelativeLayout rootView, @NonNull TextView empty,
      @NonNull LinearLayout error, @NonNull LoadingView spinner) {
    this.rootView = rootView;
    this.empty = empty;
    this.error = error;
    this.spinner = spinner;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NetworkLoadingViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NetworkLoadingViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attach set to false so the parent can still supply layout
    // parameters, and adding is left to the flag below. Passing true with a null parent throws a
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.network_loading_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NetworkLoadingViewBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first child view that is missing.
    int id;
    missingId: {
      // The id is stored before each lookup so that a break leaves it naming the absent view. For
      // example, a layout lacking the error view stops at the second check with id equal to
      // R.id.error.
      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.error;
      LinearLayout error = ViewBindings.findChildViewById(rootView, id);
      if (error == null) {
        break missingId;
      }

      id = R.id.spinner;
      LoadingView spinner = ViewBindings.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout throws ClassCastException here.
      return new NetworkLoadingViewBinding((RelativeLayout) rootView, empty, error, spinner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message ends with the name that getResourceName returns, of the form package:id/entry.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
