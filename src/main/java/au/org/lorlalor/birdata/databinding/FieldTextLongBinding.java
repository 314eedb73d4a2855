/*
 * Binds the field_text_long layout, which holds an EditText, its label, a help ImageButton and the
 * LinearLayout row that contains them. Objects come only from bind, reached directly or through
 * either inflate overload. bind checks field_edit_text, then field_label, then help_button.
 * Reaching the end means all three exist; the first missing one ends the block with its id kept
 * for the message. fieldRow and getRoot return the same view.
 */
package au.org.lorlalor.birdata.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import au.org.lorlalor.birdata.R;

public final class FieldTextLongBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText fieldEditText;

  @NonNull
  public final TextView fieldLabel;

  @NonNull
  public final LinearLayout fieldRow;

  @NonNull
  public final ImageButton helpButton;

  private FieldTextLongBinding(@NonNull LinearLayout rootView, @NonNull EditText fieldEditText,
      @NonNull TextView fieldLabel, @NonNull LinearLayout fieldRow,
      @NonNull ImageButton helpButton) {
    this.rootView = rootView;
    this.fieldEditText = fieldEditText;
    this.fieldLabel = fieldLabel;
    this.fieldRow = fieldRow;
    this.helpButton = helpButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldTextLongBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldTextLongBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false gives the view the parent's layout params without
    // adding it. The flag below does the adding and needs parent to be non-null.
    View root = inflater.inflate(R.layout.field_text_long, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldTextLongBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.field_edit_text;
      EditText fieldEditText = ViewBindings.findChildViewById(rootView, id);
      if (fieldEditText == null) {
        break missingId;
      }

      id = R.id.field_label;
      TextView fieldLabel = ViewBindings.findChildViewById(rootView, id);
      if (fieldLabel == null) {
        break missingId;
      }

      // The root becomes the row here, between the label and help button lookups, so a root that
      // is not a LinearLayout throws ClassCastException before help_button is checked.
      LinearLayout fieldRow = (LinearLayout) rootView;

      id = R.id.help_button;
      ImageButton helpButton = ViewBindings.findChildViewById(rootView, id);
      if (helpButton == null) {
        break missingId;
      }

      return new FieldTextLongBinding((LinearLayout) rootView, fieldEditText, fieldLabel, fieldRow,
          helpButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
