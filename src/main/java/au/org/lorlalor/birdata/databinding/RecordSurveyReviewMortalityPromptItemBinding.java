/*
 * Binds a review row that adds a notes EditText to the title and detail text views, all inside a
 * LinearLayout root. Callers get the row from either inflate overload or by passing an existing
 * root to bind. bind checks detail, notes and title in that order and builds the holder only when
 * all three are present. The binding holds references only, so any text typed into notes lives in
 * the EditText itself.
 */
package au.org.lorlalor.birdata.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import au.org.lorlalor.birdata.R;

/**
 * A view binding for {@link au.org.lorlalor.birdata.R.layout#record_survey_review_mortality_prompt_item}.
 */
public final class RecordSurveyReviewMortalityPromptItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView detail;

  @NonNull
  public final EditText notes;

  @NonNull
  public final TextView title;

  private RecordSurveyReviewMortalityPromptItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView detail, @NonNull EditText notes, @NonNull TextView title) {
    this.rootView = rootView;
    this.detail = detail;
    this.notes = notes;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecordSurveyReviewMortalityPromptItemBinding inflate(
      @NonNull LayoutInflater inflater) {
    // This has no parent, so the row is returned detached and without container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecordSurveyReviewMortalityPromptItemBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, and the explicit addView below is the only place the row joins a
    // parent. A true flag with a null parent throws a NullPointerException there.
    View root = inflater.inflate(R.layout.record_survey_review_mortality_prompt_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecordSurveyReviewMortalityPromptItemBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first child view that is missing.
    int id;
    missingId: {
      id = R.id.detail;
      TextView detail = ViewBindings.findChildViewById(rootView, id);
      if (detail == null) {
        break missingId;
      }

      // If detail was found but notes is absent, the break leaves id as R.id.notes, and title is
      // never checked.
      id = R.id.notes;
      EditText notes = ViewBindings.findChildViewById(rootView, id);
      if (notes == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // A root that is not a LinearLayout makes this cast throw ClassCastException.
      return new RecordSurveyReviewMortalityPromptItemBinding((LinearLayout) rootView, detail, notes,
          title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
