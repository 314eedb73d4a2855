/*
 * Holds typed references to the views of the record_survey_sighting_mortality_details layout, so
 * callers reach each child through a field instead of repeated id lookups. Both inflate overloads
 * build the view tree and pass its root to bind, which resolves every required child and
 * constructs the instance. bind can also be called directly on a view that is already inflated.
 * Once built, the object is immutable and each field stays tied to the tree it was bound from.
 */
package au.org.lorlalor.birdata.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import au.org.lorlalor.birdata.R;
import au.org.lorlalor.birdata.view.SectionView;

import com.google.android.material.imageview.ShapeableImageView;

public final class RecordSurveySightingMortalityDetailsBinding implements ViewBinding {
  /**
   * Root of the bound tree, typed FrameLayout because bind casts the view it receives to that
   * type; it is reachable only through getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button deleteButton;

  @NonNull
  public final LinearLayout fieldsParent;

  @NonNull
  public final LinearLayout items;

  /**
   * Typed as SectionView for this layout; the settings layout uses the same main id for a
   * ScrollView, so the field type comes from this layout alone.
   */
  @NonNull
  public final SectionView main;

  @NonNull
  public final ScrollView mainScrollView;

  @NonNull
  public final ShapeableImageView speciesImage;

  @NonNull
  public final TextView speciesSubtitle;

  @NonNull
  public final TextView speciesTitle;

  @NonNull
  public final TextView subtitle;

  /**
   * Private, so bind is the only way to get an instance, and it calls this only after every lookup
   * has returned a non-null view.
   */
  private RecordSurveySightingMortalityDetailsBinding(@NonNull FrameLayout rootView,
      @NonNull Button deleteButton, @NonNull LinearLayout fieldsParent,
      @NonNull LinearLayout items, @NonNull SectionView main, @NonNull ScrollView mainScrollView,
      @NonNull ShapeableImageView speciesImage, @NonNull TextView speciesSubtitle,
      @NonNull TextView speciesTitle, @NonNull TextView subtitle) {
    this.rootView = rootView;
    this.deleteButton = deleteButton;
    this.fieldsParent = fieldsParent;
    this.items = items;
    this.main = main;
    this.mainScrollView = mainScrollView;
    this.speciesImage = speciesImage;
    this.speciesSubtitle = speciesSubtitle;
    this.speciesTitle = speciesTitle;
    this.subtitle = subtitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecordSurveySightingMortalityDetailsBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because parent.addView is called on it.
   */
  @NonNull
  public static RecordSurveySightingMortalityDetailsBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false even when attachToParent is true, so parent only supplies
    // layout parameters and the returned view is the layout root rather than parent; the addView
    // below then does the attach.
    View root = inflater.inflate(R.layout.record_survey_sighting_mortality_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves the nine required children in a fixed order, and the first missing one stops binding
   * before any later id is looked up.
   */
  @NonNull
  public static RecordSurveySightingMortalityDetailsBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // id is assigned before each lookup so that a break leaves it holding the id that failed;
      // for example, if species_image is absent, id equals R.id.species_image at the throw.
      id = R.id.delete_button;
      Button deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.fields_parent;
      LinearLayout fieldsParent = ViewBindings.findChildViewById(rootView, id);
      if (fieldsParent == null) {
        break missingId;
      }

      id = R.id.items;
      LinearLayout items = ViewBindings.findChildViewById(rootView, id);
      if (items == null) {
        break missingId;
      }

      id = R.id.main;
      SectionView main = ViewBindings.findChildViewById(rootView, id);
      if (main == null) {
        break missingId;
      }

      id = R.id.main_scroll_view;
      ScrollView mainScrollView = ViewBindings.findChildViewById(rootView, id);
      if (mainScrollView == null) {
        break missingId;
      }

      id = R.id.species_image;
      ShapeableImageView speciesImage = ViewBindings.findChildViewById(rootView, id);
      if (speciesImage == null) {
        break missingId;
      }

      id = R.id.species_subtitle;
      TextView speciesSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (speciesSubtitle == null) {
        break missingId;
      }

      id = R.id.species_title;
      TextView speciesTitle = ViewBindings.findChildViewById(rootView, id);
      if (speciesTitle == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeeded; a root that is not a FrameLayout fails here
      // with ClassCastException instead of the missing-view error.
      return new RecordSurveySightingMortalityDetailsBinding((FrameLayout) rootView, deleteButton,
          fieldsParent, items, main, mainScrollView, speciesImage, speciesSubtitle, speciesTitle,
          subtitle);
    }
    // Turns the numeric id into its full resource name, so the message names the view instead of
    // showing an opaque integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
