/*
 * Binds the cumulative_count_dialog layout, holding its LinearLayout root with an EditText
 * count_input and a TextView count_total. Callers either inflate through one of the inflate
 * overloads or pass an existing view to bind; both paths end in bind. bind returns the holder only
 * when both IDs resolve, and otherwise throws NullPointerException naming the ID that failed.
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

public final class CumulativeCountDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText countInput;

  @NonNull
  public final TextView countTotal;

  private CumulativeCountDialogBinding(@NonNull final LinearLayout rootView,
      @NonNull final EditText countInput, @NonNull final TextView countTotal) {
    this.rootView = rootView;
    this.countInput = countInput;
    this.countTotal = countTotal;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CumulativeCountDialogBinding inflate(@NonNull final LayoutInflater inflater) {
    // Same as inflating with no parent and no attachment, so the root gets no layout params from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CumulativeCountDialogBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    final View root = inflater.inflate(R.layout.cumulative_count_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CumulativeCountDialogBinding bind(@NonNull final View rootView) {
    // A missing view breaks out of the block and is reported by its ID.
    int id;
    missingId: {
      id = R.id.count_input;
      // If count_input is missing the search stops here, so count_total is never looked up and
      // cannot be the reported ID.
      final EditText countInput = ViewBindings.findChildViewById(rootView, id);
      if (countInput == null) {
        break missingId;
      }

      id = R.id.count_total;
      final TextView countTotal = ViewBindings.findChildViewById(rootView, id);
      if (countTotal == null) {
        break missingId;
      }

      return new CumulativeCountDialogBinding((LinearLayout) rootView, countInput, countTotal);
    }
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
