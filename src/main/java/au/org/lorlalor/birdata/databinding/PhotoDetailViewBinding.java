/*
 * Gives typed access to the photo detail layout, a LinearLayout root containing a single
 * SubsamplingScaleImageView. Callers get a binding from either inflate overload or from bind on an
 * existing root. Every path runs through bind's id check before the private constructor stores the
 * two references.
 */
package au.org.lorlalor.birdata.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import au.org.lorlalor.birdata.R;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

/**
 * A view binding for {@link au.org.lorlalor.birdata.R.layout#photo_detail_view}.
 */
public final class PhotoDetailViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SubsamplingScaleImageView photoView;

  private PhotoDetailViewBinding(@NonNull LinearLayout rootView,
      @NonNull SubsamplingScaleImageView photoView) {
    this.rootView = rootView;
    this.photoView = photoView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PhotoDetailViewBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload has no parent, so the root is neither attached nor given layout parameters by
    // a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PhotoDetailViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent may be null here, since it is only used when attachToParent is true.
    View root = inflater.inflate(R.layout.photo_detail_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PhotoDetailViewBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first child view that is missing.
    int id;
    missingId: {
      // If photoView is absent, id still holds R.id.photoView after the break, and that is the
      // name placed in the exception message.
      id = R.id.photoView;
      SubsamplingScaleImageView photoView = ViewBindings.findChildViewById(rootView, id);
      if (photoView == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new PhotoDetailViewBinding((LinearLayout) rootView, photoView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
