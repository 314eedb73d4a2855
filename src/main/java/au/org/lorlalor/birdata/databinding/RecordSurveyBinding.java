/*
 * Binds the record survey screen, which has a LinearLayout root with a content FrameLayout, a
 * survey status bar with its text, and a custom TabView. The tree comes from inflate using the
 * record_survey layout, or from a root the caller already has that is passed to bind. bind checks
 * the four children in the order content, status bar, status text and tabs, then throws for the
 * first one missing. A layout lacking both the status text and the tabs therefore reports only the
 * status text.
 */
package au.org.lorlalor.birdata.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import au.org.lorlalor.birdata.R;
import au.org.lorlalor.birdata.util.TabView;

/**
 * A view binding for {@link au.org.lorlalor.birdata.R.layout#record_survey}.
 */
public final class RecordSurveyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout content;

  @NonNull
  public final LinearLayout surveyStatus;

  @NonNull
  public final TextView surveyStatusText;

  @NonNull
  public final TabView tabs;

  private RecordSurveyBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout content,
      @NonNull LinearLayout surveyStatus, @NonNull TextView surveyStatusText,
      @NonNull TabView tabs) {
    this.rootView = rootView;
    this.content = content;
    this.surveyStatus = surveyStatus;
    this.surveyStatusText = surveyStatusText;
    this.tabs = tabs;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecordSurveyBinding inflate(@NonNull LayoutInflater inflater) {
    // There is no parent, so the root is returned detached and without container layout
    // parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecordSurveyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent must be false when parent is null; otherwise addView below is called on null.
    View root = inflater.inflate(R.layout.record_survey, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecordSurveyBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first child view that is missing.
    int id;
    missingId: {
      // If content is missing, the break happens with id still R.id.content, and later ids are
      // never assigned.
      id = R.id.content;
      FrameLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.survey_status;
      LinearLayout surveyStatus = ViewBindings.findChildViewById(rootView, id);
      if (surveyStatus == null) {
        break missingId;
      }

      // The status text is checked separately from its status bar, so it is required even though
      // the bar itself was found.
      id = R.id.survey_status_text;
      TextView surveyStatusText = ViewBindings.findChildViewById(rootView, id);
      if (surveyStatusText == null) {
        break missingId;
      }

      id = R.id.tabs;
      TabView tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new RecordSurveyBinding((LinearLayout) rootView, content, surveyStatus,
          surveyStatusText, tabs);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The resource name comes from the root's own Resources, so the message uses the same package
    // the ids were resolved in.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
