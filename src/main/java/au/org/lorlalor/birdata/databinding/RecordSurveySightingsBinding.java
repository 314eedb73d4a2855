/*
 * Binds the record_survey_sightings layout, so callers reach its buttons and sightings list
 * through final fields instead of their own lookups. The inflate overloads create the view tree
 * and hand its root to bind. bind finds the seven required children and wraps them, together with
 * the FrameLayout root, in an immutable object.
 */
package au.org.lorlalor.birdata.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import au.org.lorlalor.birdata.R;
import au.org.lorlalor.birdata.util.CenteredButton;
import au.org.lorlalor.birdata.view.SectionView;

public final class RecordSurveySightingsBinding implements ViewBinding {
  /**
   * Root typed FrameLayout, matching the cast in bind, so the layout's top element must be a
   * FrameLayout or a subclass.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button addBirdButton;

  @NonNull
  public final Button addRaptorNestButton;

  @NonNull
  public final SectionView main;

  /**
   * Typed as CenteredButton, so next_button in the layout must be that class; a view of another
   * class under the id fails with ClassCastException when bind assigns it.
   */
  @NonNull
  public final CenteredButton nextButton;

  @NonNull
  public final LinearLayout rghCustomButtons;

  @NonNull
  public final Button searchButton;

  /**
   * Only exposed here; this class sets no adapter or listener on the list.
   */
  @NonNull
  public final ListView sightings;

  /**
   * Parameter order must match the call in bind, because addBirdButton, addRaptorNestButton and
   * searchButton share the Button type and a swap would still compile.
   */
  private RecordSurveySightingsBinding(@NonNull FrameLayout rootView,
      @NonNull Button addBirdButton, @NonNull Button addRaptorNestButton,
      @NonNull SectionView main, @NonNull CenteredButton nextButton,
      @NonNull LinearLayout rghCustomButtons, @NonNull Button searchButton,
      @NonNull ListView sightings) {
    this.rootView = rootView;
    this.addBirdButton = addBirdButton;
    this.addRaptorNestButton = addRaptorNestButton;
    this.main = main;
    this.nextButton = nextButton;
    this.rghCustomButtons = rghCustomButtons;
    this.searchButton = searchButton;
    this.sightings = sightings;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's layout_ attributes get no container to build layout parameters
   * from, and the view is attached nowhere.
   */
  @NonNull
  public static RecordSurveySightingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecordSurveySightingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here so the inflater returns the layout root itself; attaching, when
    // requested, happens through the explicit addView.
    View root = inflater.inflate(R.layout.record_survey_sightings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks the seven required ids in the order below and throws a NullPointerException for the
   * first one that is absent, so later missing ids go unreported until that one is fixed.
   */
  @NonNull
  public static RecordSurveySightingsBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // id is updated before every lookup, so after a break it still names the failing view, for
      // example R.id.add_raptor_nest_button if only that button is absent.
      id = R.id.add_bird_button;
      Button addBirdButton = ViewBindings.findChildViewById(rootView, id);
      if (addBirdButton == null) {
        break missingId;
      }

      id = R.id.add_raptor_nest_button;
      Button addRaptorNestButton = ViewBindings.findChildViewById(rootView, id);
      if (addRaptorNestButton == null) {
        break missingId;
      }

      id = R.id.main;
      SectionView main = ViewBindings.findChildViewById(rootView, id);
      if (main == null) {
        break missingId;
      }

      id = R.id.next_button;
      CenteredButton nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.rgh_custom_buttons;
      LinearLayout rghCustomButtons = ViewBindings.findChildViewById(rootView, id);
      if (rghCustomButtons == null) {
        break missingId;
      }

      id = R.id.search_button;
      Button searchButton = ViewBindings.findChildViewById(rootView, id);
      if (searchButton == null) {
        break missingId;
      }

      id = R.id.sightings;
      ListView sightings = ViewBindings.findChildViewById(rootView, id);
      if (sightings == null) {
        break missingId;
      }

      // Only reached when all seven lookups succeeded; the FrameLayout cast is the last check and
      // throws ClassCastException for any other root type.
      return new RecordSurveySightingsBinding((FrameLayout) rootView, addBirdButton,
          addRaptorNestButton, main, nextButton, rghCustomButtons, searchButton, sightings);
    }
    // Converts the failing id to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
