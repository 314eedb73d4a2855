/*
 * Binds the species_list layout, a RelativeLayout holding a ListView and a NetworkLoadingView. The
 * inflate overloads build the tree and pass it to bind. bind resolves list and then loading, and
 * returns an immutable holder or throws a NullPointerException naming the first id that is
 * missing.
 */
package au.org.lorlalor.birdata.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import au.org.lorlalor.birdata.R;
import au.org.lorlalor.birdata.util.NetworkLoadingView;

public final class SpeciesListBinding implements ViewBinding {
  /**
   * Typed RelativeLayout, matching the cast in bind.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ListView list;

  /**
   * Typed NetworkLoadingView; the same loading id is a LoadingView in species_details, and each
   * binding takes the type from its own layout.
   */
  @NonNull
  public final NetworkLoadingView loading;

  private SpeciesListBinding(@NonNull RelativeLayout rootView, @NonNull ListView list,
      @NonNull NetworkLoadingView loading) {
    this.rootView = rootView;
    this.list = list;
    this.loading = loading;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SpeciesListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SpeciesListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the returned view is the list root; a true attachToParent with a null
    // parent fails at addView.
    View root = inflater.inflate(R.layout.species_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SpeciesListBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // list is checked before loading, so with both absent the message names list.
      id = R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.loading;
      NetworkLoadingView loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      // Only built after both lookups succeed; the cast throws ClassCastException for a root that
      // is not a RelativeLayout.
      return new SpeciesListBinding((RelativeLayout) rootView, list, loading);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
