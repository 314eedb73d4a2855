/*
 * Binds one item row of the field_multi_text_detail_item layout, which holds a delete ImageButton
 * and an EditText. inflate builds the row, optionally adds it to a parent, and then calls bind.
 * bind checks delete_item_button first and text_field second. The first id that resolves to null
 * is the one named in the thrown NullPointerException, so a row lacking both views reports only
 * the delete button.
 */
package au.org.lorlalor.birdata.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import au.org.lorlalor.birdata.R;

public final class FieldMultiTextDetailItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton deleteItemButton;

  @NonNull
  public final EditText textField;

  private FieldMultiTextDetailItemBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton deleteItemButton, @NonNull EditText textField) {
    this.rootView = rootView;
    this.deleteItemButton = deleteItemButton;
    this.textField = textField;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldMultiTextDetailItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldMultiTextDetailItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.field_multi_text_detail_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldMultiTextDetailItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.delete_item_button;
      ImageButton deleteItemButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteItemButton == null) {
        break missingId;
      }

      id = R.id.text_field;
      EditText textField = ViewBindings.findChildViewById(rootView, id);
      if (textField == null) {
        break missingId;
      }

      // The root is cast here, after both lookups, so a root that is not a LinearLayout only fails
      // once both children exist.
      return new FieldMultiTextDetailItemBinding((LinearLayout) rootView, deleteItemButton,
          textField);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
