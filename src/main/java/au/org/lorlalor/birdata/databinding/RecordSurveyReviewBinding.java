/*
 * Binds the survey review screen, a FrameLayout root with a SectionView, a submit Button and a
 * summary ListView. The inflate overloads produce the root and pass it to bind, which is also
 * usable on an existing tree. bind checks main, then submit_button, then summary. It either
 * returns a complete holder or throws a NullPointerException naming the first absent id.
 */
package au.org.lorlalor.birdata.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import au.org.lorlalor.birdata.R;
import au.org.lorlalor.birdata.view.SectionView;

/**
 * A view binding for {@link au.org.lorlalor.birdata.R.layout#record_survey_review}.
 */
public final class RecordSurveyReviewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final SectionView main;

  @NonNull
  public final Button submitButton;

  @NonNull
  public final ListView summary;

  private RecordSurveyReviewBinding(@NonNull FrameLayout rootView, @NonNull SectionView main,
      @NonNull Button submitButton, @NonNull ListView summary) {
    this.rootView = rootView;
    this.main = main;
    this.submitButton = submitButton;
    this.summary = summary;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecordSurveyReviewBinding inflate(@NonNull LayoutInflater inflater) {
    // This has no parent, so the root is returned unattached and without container layout
    // parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecordSurveyReviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is kept false during inflation so the add below happens only under the caller's flag.
    // attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.record_survey_review, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecordSurveyReviewBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first child view that is missing.
    int id;
    missingId: {
      // main is checked first, so a layout missing both main and summary reports R.id.main.
      id = R.id.main;
      SectionView main = ViewBindings.findChildViewById(rootView, id);
      if (main == null) {
        break missingId;
      }

      id = R.id.submit_button;
      Button submitButton = ViewBindings.findChildViewById(rootView, id);
      if (submitButton == null) {
        break missingId;
      }

      id = R.id.summary;
      // summary is looked up as a ListView, and any adapter it needs is not set by this class.
      ListView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      // A root that is not a FrameLayout throws ClassCastException here.
      return new RecordSurveyReviewBinding((FrameLayout) rootView, main, submitButton, summary);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
