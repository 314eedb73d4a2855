/*
 * Builds AlertDialogs that list a Lookup's selectable items through one shared row adapter and
 * title layout, and writes each choice straight into an Obs held by the caller. The single-choice
 * dialog stores the tapped item and closes. The multi-choice dialog rebuilds the whole selection
 * on every tap. Both match items by code rather than by object, so a value holding item objects
 * from elsewhere still shows as selected. The title view is inflated before create(), and the help
 * button is wired after it, because the help handler dismisses that dialog.
 */
package au.org.lorlalor.birdata.util;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import au.org.lorlalor.birdata.databinding.DialogListItemBinding;
import au.org.lorlalor.birdata.databinding.DialogTitleWithSubtitleBinding;
import au.org.lorlalor.birdata.model.Lookup;

import com.renlevan.bind.Obs;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Dialogs for choosing items of a Lookup. Items are matched to the current value by code.
 */
public class DialogUtil {

    /**
     * A single choice list. Tapping an item sets it as the value and closes the dialog.
     *
     * @param subtitle shown under the title, or nothing when null
     * @param clearable adds a "Clear" button that sets the value to null
     * @param helpHandler when given, a help button (labelled helpLabel, or "Help") closes the
     *                    dialog and calls it
     */
    public static AlertDialog createLookupItemDialog(Context context, final Obs<Lookup.Item> value,
                                                     Lookup lookup, String title, String subtitle,
                                                     boolean clearable, Function0<Unit> helpHandler,
                                                     String helpLabel) {
        // The list is fetched once and shared by the adapter and the click listener, so a row
        // position means the same item to both.
        final List<Lookup.Item> items = lookup.selectableItems();
        final ItemAdapter adapter = new ItemAdapter(items) {
            @Override
            boolean isSelected(Lookup.Item item) {
                // This is read each time a row is bound, so the radio buttons follow the Obs as it
                // stands then; a null value marks no row.
                Lookup.Item selected = value.get();
                return selected != null && item.code.equals(selected.code);
            }
        };

        ListView listView = new ListView(context);
        listView.setAdapter(adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(listView)
                .setNegativeButton("Cancel", null);
        if (clearable) {
            builder.setNeutralButton("Clear", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // AlertDialog closes after a button click, so Clear both empties the value and
                    // closes the dialog.
                    value.set(null);
                }
            });
        }

        DialogTitleWithSubtitleBinding titleBinding = titleView(context, title, subtitle, helpHandler, helpLabel);
        builder.setCustomTitle(titleBinding.getRoot());

        // The dialog has to exist before the help button is bound, because that button's listener
        // dismisses it.
        final AlertDialog dialog = builder.create();
        bindHelpButton(titleBinding, dialog, helpHandler);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions index the same list the adapter shows, since getItemId returns the
                // position.
                value.set(items.get(position));
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * A multiple choice list. Each tap toggles an item and sets the value straight away, to a new
     * set in the lookup's order, so the value is current whenever the dialog closes.
     */
    public static AlertDialog createMultiSelectLookupDialog(Context context, final Obs<Set<Lookup.Item>> value,
                                                            Lookup lookup, String title, String subtitle,
                                                            Function0<Unit> helpHandler, String helpLabel) {
        final List<Lookup.Item> items = lookup.selectableItems();
        final ItemAdapter adapter = new ItemAdapter(items) {
            @Override
            boolean isSelected(Lookup.Item item) {
                // containsCode treats a null set as selecting nothing.
                return containsCode(value.get(), item.code);
            }
        };

        ListView listView = new ListView(context);
        listView.setAdapter(adapter);

        DialogTitleWithSubtitleBinding titleBinding = titleView(context, title, subtitle, helpHandler, helpLabel);
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setCustomTitle(titleBinding.getRoot())
                .setView(listView)
                .setPositiveButton("Done", null)
                .create();
        bindHelpButton(titleBinding, dialog, helpHandler);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Lookup.Item clicked = items.get(position);
                Set<Lookup.Item> current = value.get();
                // A null value counts as empty, so the first tap selects just the tapped item.
                if (current == null) current = Collections.emptySet();
                // The set is rebuilt in lookup order rather than edited. Example: items [A, B, C]
                // with current {C, A} and a tap on B give {A, B, C}; a second tap on A gives {B,
                // C}. Stored items whose codes are not among the selectable items are dropped. The
                // identity test item == clicked works because clicked was taken from this same
                // list.
                Set<Lookup.Item> selection = new LinkedHashSet<>();
                for (Lookup.Item item : items) {
                    boolean selected = containsCode(current, item.code);
                    if (item == clicked ? !selected : selected) {
                        selection.add(item);
                    }
                }
                // Each tap passes a new set, so the set previously held by the Obs is never
                // changed in place.
                value.set(selection);
                // The adapter does not observe the value, so the rows must be rebound here for
                // their radio buttons to show the new selection.
                adapter.notifyDataSetChanged();
            }
        });
        return dialog;
    }

    /**
     * Matches by code with a linear scan. A null set contains nothing.
     */
    private static boolean containsCode(Set<Lookup.Item> items, String code) {
        if (items == null) return false;
        for (Lookup.Item item : items) {
            if (item.code.equals(code)) return true;
        }
        return false;
    }

    private static DialogTitleWithSubtitleBinding titleView(Context context, String title, String subtitle,
                                                            Function0<Unit> helpHandler, String helpLabel) {
        DialogTitleWithSubtitleBinding binding = DialogTitleWithSubtitleBinding.inflate(LayoutInflater.from(context));
        binding.title.setText(title);
        binding.subtitle.setText(subtitle);
        // An empty subtitle is hidden just like a null one.
        binding.subtitle.setVisibility(subtitle == null || subtitle.isEmpty() ? View.GONE : View.VISIBLE);
        binding.helpButton.setText(helpLabel != null ? helpLabel : "Help");
        // With no handler the button stays hidden, and bindHelpButton attaches no listener.
        binding.helpButton.setVisibility(helpHandler == null ? View.GONE : View.VISIBLE);
        return binding;
    }

    private static void bindHelpButton(DialogTitleWithSubtitleBinding binding, final AlertDialog dialog,
                                       final Function0<Unit> helpHandler) {
        if (helpHandler == null) return;
        binding.helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the handler runs, so the handler does not run
                // underneath it.
                dialog.dismiss();
                helpHandler.invoke();
            }
        });
    }

    /**
     * Rows show the item's name, its description when it has one, and a radio button marking the
     * selection.
     */
    private static abstract class ItemAdapter extends BaseAdapter {
        /**
         * The adapter keeps the caller's list itself, and the dialog's click listener indexes the
         * same list.
         */
        final List<Lookup.Item> items;

        ItemAdapter(List<Lookup.Item> items) {
            this.items = items;
        }

        abstract boolean isSelected(Lookup.Item item);

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Lookup.Item getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the position, which matches the index used by the click listeners.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DialogListItemBinding binding;
            // A recycled row already carries its binding in its tag, set below, so each row view
            // is inflated only once.
            if (convertView == null) {
                binding = DialogListItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
                // The row takes the tap; the radio button only shows the state.
                binding.radioButton.setClickable(false);
                binding.radioButton.setFocusable(false);
                binding.getRoot().setTag(binding);
            } else {
                binding = (DialogListItemBinding) convertView.getTag();
            }
            Lookup.Item item = items.get(position);
            binding.title.setText(item.name);
            boolean hasDescription = item.description != null && !item.description.isEmpty();
            // The text is cleared when there is no description, so a recycled row does not keep
            // the previous item's description.
            binding.subtitle.setText(hasDescription ? item.description : null);
            binding.subtitle.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
            // Selection is decided by each dialog's isSelected override, by one code or by a set
            // of codes.
            binding.radioButton.setChecked(isSelected(item));
            return binding.getRoot();
        }
    }
}
