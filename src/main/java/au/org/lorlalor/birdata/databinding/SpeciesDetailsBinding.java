/*
 * Binds the species_details layout, a FrameLayout holding an image, a species label, a loading
 * view and two SpeciesStatsView panels. Both inflate overloads build the tree and pass its root to
 * bind. bind resolves the five required children in order and builds an immutable holder, or
 * throws a NullPointerException naming the first id it could not find.
 */
package au.org.lorlalor.birdata.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import au.org.lorlalor.birdata.R;
import au.org.lorlalor.birdata.util.LoadingView;
import au.org.lorlalor.birdata.view.SpeciesStatsView;

import com.google.android.material.imageview.ShapeableImageView;

public final class SpeciesDetailsBinding implements ViewBinding {
  /**
   * Typed FrameLayout because bind casts the root to it.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * birdataStats and youStats share the SpeciesStatsView type and differ only by id, so the
   * binding relies on birdata_stats and you_stats naming the intended views.
   */
  @NonNull
  public final SpeciesStatsView birdataStats;

  @NonNull
  public final ShapeableImageView image;

  /**
   * Typed as LoadingView, so the loading id in this layout must name that class;
   * SpeciesListBinding uses the same id for a NetworkLoadingView.
   */
  @NonNull
  public final LoadingView loading;

  @NonNull
  public final TextView speciesLabel;

  @NonNull
  public final SpeciesStatsView youStats;

  /**
   * Argument order must match the call in bind, because the two SpeciesStatsView parameters can be
   * swapped without a compile error.
   */
  private SpeciesDetailsBinding(@NonNull FrameLayout rootView,
      @NonNull SpeciesStatsView birdataStats, @NonNull ShapeableImageView image,
      @NonNull LoadingView loading, @NonNull TextView speciesLabel,
      @NonNull SpeciesStatsView youStats) {
    this.rootView = rootView;
    this.birdataStats = birdataStats;
    this.image = image;
    this.loading = loading;
    this.speciesLabel = speciesLabel;
    this.youStats = youStats;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SpeciesDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SpeciesDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the inflater returns this layout's root; addView below attaches it when
    // requested, which requires a non-null parent.
    View root = inflater.inflate(R.layout.species_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Performs five lookups and stops at the first failure, so later ids are not checked.
   */
  @NonNull
  public static SpeciesDetailsBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // id is reassigned before each lookup so a break leaves it on the failing id; if only
      // species_label is missing, id is R.id.species_label at the throw.
      id = R.id.birdata_stats;
      SpeciesStatsView birdataStats = ViewBindings.findChildViewById(rootView, id);
      if (birdataStats == null) {
        break missingId;
      }

      id = R.id.image;
      ShapeableImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.loading;
      LoadingView loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.species_label;
      TextView speciesLabel = ViewBindings.findChildViewById(rootView, id);
      if (speciesLabel == null) {
        break missingId;
      }

      id = R.id.you_stats;
      SpeciesStatsView youStats = ViewBindings.findChildViewById(rootView, id);
      if (youStats == null) {
        break missingId;
      }

      // Reached only when all five views were found; a non-FrameLayout root throws
      // ClassCastException here.
      return new SpeciesDetailsBinding((FrameLayout) rootView, birdataStats, image, loading,
          speciesLabel, youStats);
    }
    // Reports the missing view by its resource name rather than its integer id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
