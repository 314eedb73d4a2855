/*
 * Edits a whole-number count through a text box where an empty box and zero mean the same thing,
 * plus a dialog that adds an amount to the current count. The field sits in an Obs-backed property
 * that the computeWhileAttached block reads together with the field's value, and that block
 * rewrites the box only when the typed number differs. setField sets the label and hint, adds a
 * watcher that writes every edit back as an integer, and sets the add button's visibility once.
 */
package au.org.lorlalor.birdata.view.field.custom

import android.app.AlertDialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import au.org.lorlalor.birdata.R
import au.org.lorlalor.birdata.databinding.FieldCountBinding
import au.org.lorlalor.birdata.model.field.custom.CountField
import au.org.lorlalor.birdata.util.ViewUtil
import au.org.lorlalor.birdata.util.computeWhileAttached
import au.org.lorlalor.birdata.view.field.FieldView
import com.renlevan.bind.Obs
import com.renlevan.bind.getValue
import com.renlevan.bind.setValue

class CountFieldView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr), FieldView<CountField> {
    val binding = FieldCountBinding.inflate(LayoutInflater.from(context), this, true)
    /**
     * Null until setField runs; the init block and the add dialog return early while it is null.
     */
    internal var field: CountField? by Obs(null)

    /**
     * Blank or non-numeric text counts as 0, e.g. "12a" gives 0.
     */
    private fun toInt(string: String): Int {
        return string.toIntOrNull() ?: 0
    }

    /**
     * Zero is shown as an empty box so the hint stays visible.
     */
    private fun fromInt(int: Int): String {
        return if (int == 0) "" else int.toString()
    }

    init {
        val linearLayout = getChildAt(0)
        linearLayout.setClickable(true)
        linearLayout.setOnClickListener { ViewUtil.focus(binding.fieldEditText) }
        binding.addToCountButton.setOnClickListener { showAddToCountDialog() }

        computeWhileAttached(this) {
            val field = (field ?: return@computeWhileAttached)
            val value = field.value.get()
            val typedText = binding.fieldEditText.text.toString()
            val typed = toInt(typedText)
            // Comparing parsed numbers instead of text avoids rewriting the box while typing:
            // value 5 with text "05" parses to 5 and is left alone. A null value always resets the
            // box to empty.
            if (value == null || typed != value) {
                binding.fieldEditText.setText(fromInt(value ?: 0))
            }
        }
    }

    override fun setField(field: CountField) {
        this.field = field
        var label = field.label
        if (field.units != null) label = String.format("%s (%s)", label, field.units)
        binding.fieldLabel.text = label
        binding.fieldEditText.hint = field.placeholder
        binding.fieldEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Clearing the box stores 0, not null.
                field.value.set(toInt(s.toString()))
            }
        })
        // Visibility comes only from the value at setup, so the button stays hidden while the
        // count starts at zero or empty.
        binding.addToCountButton.visibility = if ((field.value.get() ?: 0) == 0) GONE else VISIBLE
    }

    private fun showAddToCountDialog() {
        val field = field ?: return

        val dialogView = LayoutInflater.from(context).inflate(R.layout.cumulative_count_dialog, null)
        val addToCountView = dialogView.findViewById<EditText>(R.id.count_input)
        val countTotalView = dialogView.findViewById<TextView>(R.id.count_total)
        // The count must be non-null when the dialog opens; it is read once, and the running total
        // is built on that snapshot.
        val count = field.value.get()!!
        addToCountView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                updateCountTotal(count, toInt(s.toString()), countTotalView)
            }
        })
        // Both the Add button and the keyboard's Done action pass the typed amount to field.add,
        // and blank input adds 0.
        val dialog = AlertDialog.Builder(context)
                .setMessage("Add to cumulative count")
                .setView(dialogView)
                .setPositiveButton("Add") { _, _ -> field.add(toInt(addToCountView.text.toString())) }
                .setNegativeButton("Cancel", null).show()
        addToCountView.setOnEditorActionListener { view, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                field.add(toInt(addToCountView.text.toString()))
                dialog.dismiss()
            }
            // Returns false in every case, so the editor's default handling of the action still
            // runs.
            false
        }
        // Posting delays the focus until a later pass of the message loop, after show() has
        // returned.
        post { ViewUtil.focus(addToCountView) }
    }

    private fun updateCountTotal(baseCount: Int, addCount: Int, countTotalView: TextView) {
        val total = addCount + baseCount
        // Shows the base and the total, e.g. a base of 10 with 3 typed gives "+ 10 = 13".
        countTotalView.setText("+ $baseCount = $total", TextView.BufferType.NORMAL)
    }

    override fun fieldClass(): Class<CountField> {
        return CountField::class.java
    }
}
