/*
 * Binds the record_survey_sighting_location layout, whose root is a RelativeLayout, to a Google
 * Maps MapView, an ImageButton and a TextView. The inflate overloads hand the new tree to bind,
 * which finds all three children before construction, so each field of a returned instance is
 * non-null.
 */
package au.org.lorlalor.birdata.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import au.org.lorlalor.birdata.R;

import com.google.android.gms.maps.MapView;

@SuppressWarnings("rawtypes,unchecked")
public final class RecordSurveySightingLocationBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * MapView expects its owner to forward lifecycle calls such as onCreate and onResume; this class
   * only holds the reference and makes none of those calls.
   */
  @NonNull
  public final MapView map;

  @NonNull
  public final ImageButton mapSettingsButton;

  @NonNull
  public final TextView message;

  private RecordSurveySightingLocationBinding(@NonNull RelativeLayout rootView,
      @NonNull MapView map, @NonNull ImageButton mapSettingsButton, @NonNull TextView message) {
    this.rootView = rootView;
    this.map = map;
    this.mapSettingsButton = mapSettingsButton;
    this.message = message;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecordSurveySightingLocationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecordSurveySightingLocationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; attaching follows and needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.record_survey_sighting_location, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecordSurveySightingLocationBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Example: with map present but map_settings_button absent, the second lookup returns null,
    // the message names map_settings_button, and message is never checked.
    missingId: {
      id = R.id.map;
      MapView map = ViewBindings.findChildViewById(rootView, id);
      if (map == null) {
        break missingId;
      }

      id = R.id.map_settings_button;
      ImageButton mapSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (mapSettingsButton == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a RelativeLayout.
      return new RecordSurveySightingLocationBinding((RelativeLayout) rootView, map,
          mapSettingsButton, message);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
