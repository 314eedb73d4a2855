/*
 * Binds the record_survey_review_route_type_item layout, whose root is a LinearLayout, to final
 * fields for its ten children, among them two RadioGroups and four RadioButtons. The inflate
 * overloads build the tree and pass it to bind. Bind resolves each child in a fixed order before
 * calling the private constructor, so every field of a returned instance is non-null. Groups and
 * buttons are held separately, so callers can read a group's checked id or set a single button
 * directly.
 */
package au.org.lorlalor.birdata.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import au.org.lorlalor.birdata.R;

@SuppressWarnings("rawtypes,unchecked")
public final class RecordSurveyReviewRouteTypeItemBinding implements ViewBinding {
  /**
   * Kept private; callers reach the root only through getRoot, which returns it as a LinearLayout
   * rather than a plain View.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView incorrectBoundaryText;

  @NonNull
  public final RadioButton routeCompleteAllOfRoute;

  @NonNull
  public final RadioButton routeCompletePartOfRoute;

  @NonNull
  public final RadioGroup routeCompleteSelection;

  @NonNull
  public final TextView routeCompleteText;

  @NonNull
  public final RadioButton routeTypeAdHoc;

  @NonNull
  public final RadioButton routeTypeExisting;

  @NonNull
  public final RadioGroup routeTypeSelection;

  @NonNull
  public final TextView routeTypeText;

  @NonNull
  public final TextView title;

  private RecordSurveyReviewRouteTypeItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView incorrectBoundaryText, @NonNull RadioButton routeCompleteAllOfRoute,
      @NonNull RadioButton routeCompletePartOfRoute, @NonNull RadioGroup routeCompleteSelection,
      @NonNull TextView routeCompleteText, @NonNull RadioButton routeTypeAdHoc,
      @NonNull RadioButton routeTypeExisting, @NonNull RadioGroup routeTypeSelection,
      @NonNull TextView routeTypeText, @NonNull TextView title) {
    this.rootView = rootView;
    this.incorrectBoundaryText = incorrectBoundaryText;
    this.routeCompleteAllOfRoute = routeCompleteAllOfRoute;
    this.routeCompletePartOfRoute = routeCompletePartOfRoute;
    this.routeCompleteSelection = routeCompleteSelection;
    this.routeCompleteText = routeCompleteText;
    this.routeTypeAdHoc = routeTypeAdHoc;
    this.routeTypeExisting = routeTypeExisting;
    this.routeTypeSelection = routeTypeSelection;
    this.routeTypeText = routeTypeText;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecordSurveyReviewRouteTypeItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument form with a null parent and no attaching, so the root has
    // no container layout params yet.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecordSurveyReviewRouteTypeItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching happens below, and a null parent with
    // attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.record_survey_review_route_type_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecordSurveyReviewRouteTypeItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Example: if route_type_ad_hoc is absent, the first five lookups succeed, id holds
    // R.id.route_type_ad_hoc when the break runs, and the thrown message carries that resource
    // name.
    missingId: {
      id = R.id.incorrect_boundary_text;
      TextView incorrectBoundaryText = ViewBindings.findChildViewById(rootView, id);
      if (incorrectBoundaryText == null) {
        break missingId;
      }

      id = R.id.route_complete_all_of_route;
      RadioButton routeCompleteAllOfRoute = ViewBindings.findChildViewById(rootView, id);
      if (routeCompleteAllOfRoute == null) {
        break missingId;
      }

      id = R.id.route_complete_part_of_route;
      RadioButton routeCompletePartOfRoute = ViewBindings.findChildViewById(rootView, id);
      if (routeCompletePartOfRoute == null) {
        break missingId;
      }

      id = R.id.route_complete_selection;
      RadioGroup routeCompleteSelection = ViewBindings.findChildViewById(rootView, id);
      if (routeCompleteSelection == null) {
        break missingId;
      }

      id = R.id.route_complete_text;
      TextView routeCompleteText = ViewBindings.findChildViewById(rootView, id);
      if (routeCompleteText == null) {
        break missingId;
      }

      id = R.id.route_type_ad_hoc;
      RadioButton routeTypeAdHoc = ViewBindings.findChildViewById(rootView, id);
      if (routeTypeAdHoc == null) {
        break missingId;
      }

      id = R.id.route_type_existing;
      RadioButton routeTypeExisting = ViewBindings.findChildViewById(rootView, id);
      if (routeTypeExisting == null) {
        break missingId;
      }

      id = R.id.route_type_selection;
      RadioGroup routeTypeSelection = ViewBindings.findChildViewById(rootView, id);
      if (routeTypeSelection == null) {
        break missingId;
      }

      id = R.id.route_type_text;
      TextView routeTypeText = ViewBindings.findChildViewById(rootView, id);
      if (routeTypeText == null) {
        break missingId;
      }

      // R.id.title is also looked up by the route finish binding; each search covers only the
      // views under its own rootView, so the shared id does not mix the two layouts up.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only when all ten lookups returned views; the cast throws ClassCastException if
      // the layout root is not a LinearLayout.
      return new RecordSurveyReviewRouteTypeItemBinding((LinearLayout) rootView,
          incorrectBoundaryText, routeCompleteAllOfRoute, routeCompletePartOfRoute,
          routeCompleteSelection, routeCompleteText, routeTypeAdHoc, routeTypeExisting,
          routeTypeSelection, routeTypeText, title);
    }
    // getResourceName turns the numeric id into a readable name for the message, and every bind in
    // these files builds its error the same way.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
