/*
 * Binds the record_survey_sighting_details layout, whose root is a FrameLayout, to final fields
 * for eighteen child views: buttons, text views, nested LinearLayouts, a ScrollView, an ImageView,
 * a ShapeableImageView and a SectionView. Callers inflate through either overload, which hands the
 * new tree to bind, or they bind an existing tree. Bind resolves every child before construction,
 * so no field of a returned instance is null. Containers such as fieldsParent and items are
 * exposed too, so callers can reach them through these references instead of searching the tree
 * again.
 */
package au.org.lorlalor.birdata.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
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

@SuppressWarnings("rawtypes,unchecked")
public final class RecordSurveySightingDetailsBinding implements ViewBinding {
  /**
   * Typed as FrameLayout, and getRoot returns that type, so callers need no cast to use
   * FrameLayout methods on the root.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button addMortalityDetails;

  @NonNull
  public final Button deleteButton;

  @NonNull
  public final LinearLayout fieldsParent;

  @NonNull
  public final LinearLayout items;

  @NonNull
  public final TextView locationAccuracy;

  @NonNull
  public final ImageView locationIcon;

  @NonNull
  public final LinearLayout locationIndicator;

  /**
   * Typed as the app's own SectionView; if the view with id main has a different class, bind fails
   * with ClassCastException when assigning it.
   */
  @NonNull
  public final SectionView main;

  @NonNull
  public final ScrollView mainScrollView;

  @NonNull
  public final LinearLayout raptorSightingMessage;

  @NonNull
  public final TextView sightingCoordinates;

  @NonNull
  public final LinearLayout sightingOutOfRangeRow;

  @NonNull
  public final TextView sightingTime;

  @NonNull
  public final ShapeableImageView speciesImage;

  @NonNull
  public final TextView speciesSubtitle;

  @NonNull
  public final TextView speciesTitle;

  @NonNull
  public final LinearLayout subtitle;

  @NonNull
  public final LinearLayout waPestExplanationRow;

  /**
   * Private, so instances come only from bind, which passes the views in the order the fields are
   * declared.
   */
  private RecordSurveySightingDetailsBinding(@NonNull FrameLayout rootView,
      @NonNull Button addMortalityDetails, @NonNull Button deleteButton,
      @NonNull LinearLayout fieldsParent, @NonNull LinearLayout items,
      @NonNull TextView locationAccuracy, @NonNull ImageView locationIcon,
      @NonNull LinearLayout locationIndicator, @NonNull SectionView main,
      @NonNull ScrollView mainScrollView, @NonNull LinearLayout raptorSightingMessage,
      @NonNull TextView sightingCoordinates, @NonNull LinearLayout sightingOutOfRangeRow,
      @NonNull TextView sightingTime, @NonNull ShapeableImageView speciesImage,
      @NonNull TextView speciesSubtitle, @NonNull TextView speciesTitle,
      @NonNull LinearLayout subtitle, @NonNull LinearLayout waPestExplanationRow) {
    this.rootView = rootView;
    this.addMortalityDetails = addMortalityDetails;
    this.deleteButton = deleteButton;
    this.fieldsParent = fieldsParent;
    this.items = items;
    this.locationAccuracy = locationAccuracy;
    this.locationIcon = locationIcon;
    this.locationIndicator = locationIndicator;
    this.main = main;
    this.mainScrollView = mainScrollView;
    this.raptorSightingMessage = raptorSightingMessage;
    this.sightingCoordinates = sightingCoordinates;
    this.sightingOutOfRangeRow = sightingOutOfRangeRow;
    this.sightingTime = sightingTime;
    this.speciesImage = speciesImage;
    this.speciesSubtitle = speciesSubtitle;
    this.speciesTitle = speciesTitle;
    this.subtitle = subtitle;
    this.waPestExplanationRow = waPestExplanationRow;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecordSurveySightingDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the caller decides where and how the root is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecordSurveySightingDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; the explicit addView below attaches when asked and
    // needs a non-null parent then.
    View root = inflater.inflate(R.layout.record_survey_sighting_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecordSurveySightingDetailsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The lookups run in field order. Example: if species_image is absent, the first thirteen
    // succeed, the break fires at the fourteenth, and id holds R.id.species_image for the message
    // below.
    missingId: {
      id = R.id.add_mortality_details;
      Button addMortalityDetails = ViewBindings.findChildViewById(rootView, id);
      if (addMortalityDetails == null) {
        break missingId;
      }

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
      // The search reaches descendants at any depth below the root, not only its direct children,
      // so nesting inside the scroll view or other containers does not change how a view is found.
      LinearLayout items = ViewBindings.findChildViewById(rootView, id);
      if (items == null) {
        break missingId;
      }

      id = R.id.location_accuracy;
      TextView locationAccuracy = ViewBindings.findChildViewById(rootView, id);
      if (locationAccuracy == null) {
        break missingId;
      }

      id = R.id.location_icon;
      ImageView locationIcon = ViewBindings.findChildViewById(rootView, id);
      if (locationIcon == null) {
        break missingId;
      }

      id = R.id.location_indicator;
      LinearLayout locationIndicator = ViewBindings.findChildViewById(rootView, id);
      if (locationIndicator == null) {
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

      id = R.id.raptor_sighting_message;
      LinearLayout raptorSightingMessage = ViewBindings.findChildViewById(rootView, id);
      if (raptorSightingMessage == null) {
        break missingId;
      }

      id = R.id.sighting_coordinates;
      TextView sightingCoordinates = ViewBindings.findChildViewById(rootView, id);
      if (sightingCoordinates == null) {
        break missingId;
      }

      id = R.id.sighting_out_of_range_row;
      LinearLayout sightingOutOfRangeRow = ViewBindings.findChildViewById(rootView, id);
      if (sightingOutOfRangeRow == null) {
        break missingId;
      }

      id = R.id.sighting_time;
      TextView sightingTime = ViewBindings.findChildViewById(rootView, id);
      if (sightingTime == null) {
        break missingId;
      }

      id = R.id.species_image;
      // Must be a ShapeableImageView; a plain ImageView with this id passes the null check but
      // fails the cast on assignment.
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
      LinearLayout subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.wa_pest_explanation_row;
      LinearLayout waPestExplanationRow = ViewBindings.findChildViewById(rootView, id);
      if (waPestExplanationRow == null) {
        break missingId;
      }

      // Reached only after all eighteen lookups succeed; the root cast throws ClassCastException
      // if the layout's root is not a FrameLayout.
      return new RecordSurveySightingDetailsBinding((FrameLayout) rootView, addMortalityDetails,
          deleteButton, fieldsParent, items, locationAccuracy, locationIcon, locationIndicator,
          main, mainScrollView, raptorSightingMessage, sightingCoordinates, sightingOutOfRangeRow,
          sightingTime, speciesImage, speciesSubtitle, speciesTitle, subtitle,
          waPestExplanationRow);
    }
    // The id still holds the lookup that failed, since each step overwrites it just before
    // searching.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
