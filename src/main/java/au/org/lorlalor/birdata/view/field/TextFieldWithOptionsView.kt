/*
 * Edits a text field by picking from the field's option list, with a free-text box shown only when
 * the value lies outside that list. setField must run before anything else: it stores the field,
 * decides from the current value whether the box is visible, wires the row click and subscribes
 * this view. After that, changed() mirrors each new value into the box and the summary label.
 * Lists of up to twenty options open a single-choice dialog, and longer lists push an
 * ItemSearchView onto the root view. Each edit in the box is written back to the field's value.
 */
package au.org.lorlalor.birdata.view.field

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import au.org.lorlalor.birdata.databinding.FieldTextWithOptionsBinding
import au.org.lorlalor.birdata.model.field.TextField
import au.org.lorlalor.birdata.util.ViewUtil
import com.renlevan.bind.Subscriber

class TextFieldWithOptionsView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr), FieldView<TextField>, Subscriber<String?> {
    private val binding = FieldTextWithOptionsBinding.inflate(LayoutInflater.from(context), this, true)
    internal lateinit var field: TextField
    /**
     * Tracks whether the value is free text; changed() reads it to label the summary "Other"
     * instead of showing the raw text.
     */
    private var showOtherField = false

    private fun showOtherField(value: Boolean) {
        showOtherField = value
        binding.fieldEditText.visibility = if (value) VISIBLE else GONE
    }

    private fun showOptionsMenu() {
        val items = ArrayList<String>()
        items.addAll(field.options ?: emptyList())
        val value = field.value.get()
        // Picks the row to pre-check. A null value checks "None", or no row if the list has no
        // "None", since indexOf gives -1. Otherwise it checks the value's position, falling back
        // to the last item when the value is missing, e.g. options [A, B, Other] with value "xyz"
        // checks index 2.
        val selectedIndex = if(value == null) {
            items.indexOf("None")
        } else {
            val index = items.indexOf(value)
            if (index == -1) items.size - 1 else index
        }
        val thresholdOption = 20

        // With 21 or more options the search view is used; its callback sets the value directly
        // and leaves the box's visibility as it was.
        if (items.size > thresholdOption) {
            val searchView = ItemSearchView(context)
            searchView.create(items) { field.value.set(it.toString()) }
            val root = ViewUtil.root(this)!!
            root.push(searchView, true)
        } else {
            AlertDialog.Builder(context)
                .setTitle(field.label)
                .setSingleChoiceItems(items.toTypedArray(), selectedIndex) { dialog: DialogInterface, which: Int ->
                    val selected = items[which]
                    // The flag is set before the value so that changed(), called from the set,
                    // sees it. "Other" stores an empty string rather than null, so later typing in
                    // the box passes the non-null check in afterTextChanged and is written back.
                    when (selected) {
                        "None" -> {
                            showOtherField(false)
                            field.value.set(null)
                        }
                        "Other" -> {
                            showOtherField(true)
                            field.value.set("")
                        }
                        else -> {
                            showOtherField(false)
                            field.value.set(selected)
                        }
                    }
                    dialog.dismiss()
                }
                .setNegativeButton("Cancel", null)
                .create()
                .show()
        }
    }

    override fun setField(field: TextField) {
        this.field = field

        val option = field.value.get()
        val other = if(option == null){
            false
        } else {
            // A value not found in the options counts as free text, so the box starts visible;
            // options must be non-null whenever the value is non-null.
            !field.options!!.contains(option)
        }
        showOtherField(other)

        binding.fieldLabel.text = field.label
        binding.fieldValue.hint = field.placeholder
        binding.fieldLabel.isClickable = false
        // The binding inflates into this view, so child 0 is the layout's root row that receives
        // the click.
        val linearLayout: View = getChildAt(0)
        // Non-editable fields get no click listener, so the option list never opens, and the box
        // is disabled below.
        if (field.editable) {
            linearLayout.isClickable = true
            linearLayout.setOnClickListener { showOptionsMenu() }
        }

        binding.fieldEditText.isEnabled = field.editable

        field.value.subscribe(this)

        binding.fieldEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                // Every keystroke writes back, and changed() then skips setText because the text
                // already matches, which avoids a loop and a cursor reset. The box emptied for a
                // null value leaves it null.
                if (s.isNotEmpty() || field.value.get() != null) field.value.set(s.toString())
            }
        })
    }

    /**
     * Skips setText when the box already shows the value, e.g. typing "ab" writes "ab", which
     * comes back equal. A null value always goes through setText(null), which empties the box.
     */
    override fun changed(newValue: String?) {
        if (newValue !=null && newValue == binding.fieldEditText.text.toString()){
            // Don't modify the field if it is currently being edited and has a value that matches
        } else {
            binding.fieldEditText.setText(newValue)
        }
        binding.fieldValue.text = if (showOtherField) "Other" else newValue
    }

    override fun fieldClass(): Class<TextField> {
        return TextField::class.java
    }
}
