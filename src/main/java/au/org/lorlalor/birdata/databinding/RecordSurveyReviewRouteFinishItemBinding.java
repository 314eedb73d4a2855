/*
 * Wraps the record_survey_review_route_finish_item layout, whose root is a LinearLayout, with
 * direct references to its two text views and two buttons. Either inflate overload builds the view
 * tree and passes it to bind, or a caller can bind a tree it already holds. Bind checks every
 * required child before the private constructor runs, so a returned instance never holds a null
 * view.
 */
package au.org.lorlalor.birdata.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import au.org.lorlalor.birdata.R;

@SuppressWarnings("rawtypes,unchecked")
public final class RecordSurveyReviewRouteFinishItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView text;

  @NonNull
  public final TextView title;

  @NonNull
  public final Button updateLocationButton;

  @NonNull
  public final Button useCurrentLocationButton;

  private RecordSurveyReviewRouteFinishItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView text, @NonNull TextView title, @NonNull Button updateLocationButton,
      @NonNull Button useCurrentLocationButton) {
    this.rootView = rootView;
    this.text = text;
    this.title = title;
    this.updateLocationButton = updateLocationButton;
    this.useCurrentLocationButton = useCurrentLocationButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecordSurveyReviewRouteFinishItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container, and the caller must add it
    // to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecordSurveyReviewRouteFinishItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater derive layout params from it, while false leaves attaching
    // to the next step; parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.record_survey_review_route_finish_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecordSurveyReviewRouteFinishItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Example: if only the title is absent, text is found, id becomes R.id.title, the break skips
    // the constructor, and the exception names that resource.
    missingId: {
      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.update_location_button;
      Button updateLocationButton = ViewBindings.findChildViewById(rootView, id);
      if (updateLocationButton == null) {
        break missingId;
      }

      id = R.id.use_current_location_button;
      Button useCurrentLocationButton = ViewBindings.findChildViewById(rootView, id);
      if (useCurrentLocationButton == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout; any other root type throws
      // ClassCastException here.
      return new RecordSurveyReviewRouteFinishItemBinding((LinearLayout) rootView, text, title,
          updateLocationButton, useCurrentLocationButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
