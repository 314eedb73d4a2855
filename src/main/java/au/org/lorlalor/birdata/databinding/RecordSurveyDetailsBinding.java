/*
 * Binds the survey details screen, which has a FrameLayout root holding a field parent
 * LinearLayout, a SectionView, a ScrollView and a CenteredButton for moving on. Both inflate
 * overloads lead to bind, and callers that already have the root can call bind directly. bind
 * looks the four children up by id in a fixed order and builds the holder only if all are found.
 * Otherwise it throws a NullPointerException naming the first absent id. The private constructor
 * stores the references once, and they never change afterwards.
 */
package au.org.lorlalor.birdata.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import au.org.lorlalor.birdata.R;
import au.org.lorlalor.birdata.util.CenteredButton;
import au.org.lorlalor.birdata.view.SectionView;

/**
 * A view binding for {@link au.org.lorlalor.birdata.R.layout#record_survey_details}.
 */
public final class RecordSurveyDetailsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout fieldParent;

  @NonNull
  public final SectionView main;

  @NonNull
  public final ScrollView mainScrollView;

  @NonNull
  public final CenteredButton nextButton;

  private RecordSurveyDetailsBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout fieldParent, @NonNull SectionView main,
      @NonNull ScrollView mainScrollView, @NonNull CenteredButton nextButton) {
    this.rootView = rootView;
    this.fieldParent = fieldParent;
    this.main = main;
    this.mainScrollView = mainScrollView;
    this.nextButton = nextButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecordSurveyDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // This is the same as the three-argument form with a null parent and attachToParent false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecordSurveyDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, supplies layout parameters during inflation. The root is added to it
    // only when the flag below is true.
    View root = inflater.inflate(R.layout.record_survey_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecordSurveyDetailsBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first child view that is missing.
    int id;
    missingId: {
      // field_parent is checked first, so it is the one reported when several views are absent.
      id = R.id.field_parent;
      LinearLayout fieldParent = ViewBindings.findChildViewById(rootView, id);
      if (fieldParent == null) {
        break missingId;
      }

      id = R.id.main;
      SectionView main = ViewBindings.findChildViewById(rootView, id);
      if (main == null) {
        break missingId;
      }

      // The scroll view is looked up separately from field_parent, so both must carry their ids
      // even if one sits inside the other.
      id = R.id.main_scroll_view;
      ScrollView mainScrollView = ViewBindings.findChildViewById(rootView, id);
      if (mainScrollView == null) {
        break missingId;
      }

      id = R.id.next_button;
      CenteredButton nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      // The root must be a FrameLayout, or this cast throws ClassCastException.
      return new RecordSurveyDetailsBinding((FrameLayout) rootView, fieldParent, main,
          mainScrollView, nextButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
