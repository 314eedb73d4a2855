/*
 * Binds the record_survey_sighting_item layout, whose root is a LinearLayout, to final fields for
 * its seven children: four TextViews, a FrameLayout and two ImageButtons. Both inflate overloads
 * end in bind, which finds every child before the private constructor runs. The same instance can
 * then be kept, and its views updated repeatedly without further lookups.
 */
package au.org.lorlalor.birdata.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import au.org.lorlalor.birdata.R;

@SuppressWarnings("rawtypes,unchecked")
public final class RecordSurveySightingItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView breedingActivity;

  @NonNull
  public final TextView commonName;

  @NonNull
  public final TextView count;

  @NonNull
  public final FrameLayout countControl;

  @NonNull
  public final ImageButton countMinus;

  @NonNull
  public final ImageButton countPlus;

  @NonNull
  public final TextView mortalityDetails;

  private RecordSurveySightingItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView breedingActivity, @NonNull TextView commonName, @NonNull TextView count,
      @NonNull FrameLayout countControl, @NonNull ImageButton countMinus,
      @NonNull ImageButton countPlus, @NonNull TextView mortalityDetails) {
    this.rootView = rootView;
    this.breedingActivity = breedingActivity;
    this.commonName = commonName;
    this.count = count;
    this.countControl = countControl;
    this.countMinus = countMinus;
    this.countPlus = countPlus;
    this.mortalityDetails = mortalityDetails;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecordSurveySightingItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecordSurveySightingItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; attaching happens in the next step and needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.record_survey_sighting_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecordSurveySightingItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Example: if count_control is absent, breeding_activity, common_name and count are found, the
    // fourth lookup returns null, and the exception names count_control.
    missingId: {
      id = R.id.breeding_activity;
      TextView breedingActivity = ViewBindings.findChildViewById(rootView, id);
      if (breedingActivity == null) {
        break missingId;
      }

      id = R.id.common_name;
      TextView commonName = ViewBindings.findChildViewById(rootView, id);
      if (commonName == null) {
        break missingId;
      }

      // The count TextView and the countMinus and countPlus buttons are independent fields;
      // nothing here ties the text to the buttons, so whatever changes the count must also set
      // this text.
      id = R.id.count;
      TextView count = ViewBindings.findChildViewById(rootView, id);
      if (count == null) {
        break missingId;
      }

      id = R.id.count_control;
      FrameLayout countControl = ViewBindings.findChildViewById(rootView, id);
      if (countControl == null) {
        break missingId;
      }

      id = R.id.count_minus;
      ImageButton countMinus = ViewBindings.findChildViewById(rootView, id);
      if (countMinus == null) {
        break missingId;
      }

      id = R.id.count_plus;
      ImageButton countPlus = ViewBindings.findChildViewById(rootView, id);
      if (countPlus == null) {
        break missingId;
      }

      id = R.id.mortality_details;
      TextView mortalityDetails = ViewBindings.findChildViewById(rootView, id);
      if (mortalityDetails == null) {
        break missingId;
      }

      // Reached only after all seven lookups succeed; the cast throws ClassCastException if the
      // layout root is not a LinearLayout.
      return new RecordSurveySightingItemBinding((LinearLayout) rootView, breedingActivity,
          commonName, count, countControl, countMinus, countPlus, mortalityDetails);
    }
    // The id names the first missing view because every step overwrites it just before its search.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
