/*
 * Binds the survey location screen, a RelativeLayout root holding a Google Maps MapView, lock,
 * unlock, project and search buttons, map settings and my-location image buttons, and a message
 * text. Callers reach bind through either inflate overload or by passing an existing root. bind
 * then looks up all eight children in a fixed order. The first one missing stops the search and is
 * named in a NullPointerException, so no partial binding is ever returned. The constructor stores
 * each reference once.
 */
package au.org.lorlalor.birdata.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import au.org.lorlalor.birdata.R;

import com.google.android.gms.maps.MapView;

/**
 * A view binding for {@link au.org.lorlalor.birdata.R.layout#record_survey_location}.
 */
public final class RecordSurveyLocationBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button lockButton;

  /**
   * The binding only holds this MapView and forwards none of its lifecycle calls. Whoever owns the
   * binding has to drive the map's lifecycle.
   */
  @NonNull
  public final MapView map;

  @NonNull
  public final ImageButton mapSettingsButton;

  @NonNull
  public final TextView message;

  @NonNull
  public final ImageButton myLocationButton;

  @NonNull
  public final Button projectButton;

  @NonNull
  public final Button searchButton;

  @NonNull
  public final Button unlockButton;

  private RecordSurveyLocationBinding(@NonNull RelativeLayout rootView, @NonNull Button lockButton,
      @NonNull MapView map, @NonNull ImageButton mapSettingsButton, @NonNull TextView message,
      @NonNull ImageButton myLocationButton, @NonNull Button projectButton,
      @NonNull Button searchButton, @NonNull Button unlockButton) {
    this.rootView = rootView;
    this.lockButton = lockButton;
    this.map = map;
    this.mapSettingsButton = mapSettingsButton;
    this.message = message;
    this.myLocationButton = myLocationButton;
    this.projectButton = projectButton;
    this.searchButton = searchButton;
    this.unlockButton = unlockButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecordSurveyLocationBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the returned root is detached and has no container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecordSurveyLocationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and added below only when asked, so it is never added twice.
    // A true flag with a null parent throws at addView.
    View root = inflater.inflate(R.layout.record_survey_location, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecordSurveyLocationBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first child view that is missing.
    int id;
    missingId: {
      // The lookups run in the order lock, map, settings, message, my location, project, search
      // and unlock. For example, if only project_button is missing, the first five succeed and the
      // break leaves id equal to R.id.project_button.
      id = R.id.lock_button;
      Button lockButton = ViewBindings.findChildViewById(rootView, id);
      if (lockButton == null) {
        break missingId;
      }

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

      id = R.id.my_location_button;
      ImageButton myLocationButton = ViewBindings.findChildViewById(rootView, id);
      if (myLocationButton == null) {
        break missingId;
      }

      id = R.id.project_button;
      Button projectButton = ViewBindings.findChildViewById(rootView, id);
      if (projectButton == null) {
        break missingId;
      }

      id = R.id.search_button;
      Button searchButton = ViewBindings.findChildViewById(rootView, id);
      if (searchButton == null) {
        break missingId;
      }

      // unlock_button is the last check, so reaching the constructor means all eight children were
      // found.
      id = R.id.unlock_button;
      Button unlockButton = ViewBindings.findChildViewById(rootView, id);
      if (unlockButton == null) {
        break missingId;
      }

      // The root must be a RelativeLayout, or this cast throws ClassCastException.
      return new RecordSurveyLocationBinding((RelativeLayout) rootView, lockButton, map,
          mapSettingsButton, message, myLocationButton, projectButton, searchButton, unlockButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message names only one id even when several are missing, because the search stops at the
    // first gap.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
