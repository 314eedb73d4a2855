/*
 * Binds the dialog_title_with_subtitle layout: a LinearLayout root holding a help Button and title
 * and subtitle TextViews. Each inflate overload ends in bind, which finds the three children under
 * the root and returns them with the root in a holder of final fields. If any child is absent,
 * bind throws NullPointerException with the full resource name of the first one missing.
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

public final class DialogTitleWithSubtitleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button helpButton;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  private DialogTitleWithSubtitleBinding(@NonNull final LinearLayout rootView,
      @NonNull final Button helpButton, @NonNull final TextView subtitle,
      @NonNull final TextView title) {
    this.rootView = rootView;
    this.helpButton = helpButton;
    this.subtitle = subtitle;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTitleWithSubtitleBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTitleWithSubtitleBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    final View root = inflater.inflate(R.layout.dialog_title_with_subtitle, parent, false);
    // Calling with attachToParent true and a null parent throws NullPointerException at addView,
    // so callers that attach must pass a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTitleWithSubtitleBinding bind(@NonNull final View rootView) {
    // A missing view breaks out of the block and is reported by its ID.
    int id;
    missingId: {
      // The ID is spelled helpButton here, so the layout must declare exactly that spelling for
      // this constant to exist.
      id = R.id.helpButton;
      final Button helpButton = ViewBindings.findChildViewById(rootView, id);
      if (helpButton == null) {
        break missingId;
      }

      id = R.id.subtitle;
      final TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      final TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root is cast, not looked up, because it is the view passed in; a root that is not a
      // LinearLayout throws ClassCastException.
      return new DialogTitleWithSubtitleBinding((LinearLayout) rootView, helpButton, subtitle,
          title);
    }
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
