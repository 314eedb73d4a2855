/*
 * Edits a DecimalField's BigDecimal value through a text box, keeping the two in step both ways.
 * setField labels the view, subscribes this view to the field's value and adds a text watcher that
 * parses each edit back into that value. changed writes model updates into the box only when they
 * differ from what the box already parses to, which keeps a typed value from being rewritten while
 * it is being entered. Edits reach the model only after setField, since the watcher is attached
 * there.
 */
package au.org.lorlalor.birdata.view.field

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import au.org.lorlalor.birdata.databinding.FieldIntegerBinding
import au.org.lorlalor.birdata.model.field.DecimalField
import au.org.lorlalor.birdata.util.ViewUtil

import com.renlevan.bind.Subscriber

import java.math.BigDecimal

class DecimalFieldView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr), FieldView<DecimalField>, Subscriber<BigDecimal?> {

    val binding = FieldIntegerBinding.inflate(LayoutInflater.from(context), this, true)

    private var field: DecimalField? = null

    init {
        // Tapping anywhere on the inflated root moves focus to the edit text.
        getChildAt(0).let { view ->
            view.setClickable(true)
            view.setOnClickListener {
                ViewUtil.focus(binding.fieldEditText)
            }
        }
        // setField later replaces this input type with one that also allows a minus sign.
        binding.fieldEditText.setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
    }

    override fun setField(field: DecimalField) {
        this.field = field
        field.run {
            var label = field.label
            units?.let {
                // For example, label "Depth" with units "m" shows as "Depth (m)".
                label = String.format("%s (%s)", label, units)
            }
            binding.fieldLabel.text = label
            binding.fieldEditText.setHint(field.placeholder)
            binding.fieldEditText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
            value.subscribe(this@DecimalFieldView)

            binding.fieldEditText.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun afterTextChanged(s: Editable) {
                    // Every edit sets the value, and text that does not parse sets null; a lone
                    // "-" typed at the start of a negative number gives null.
                    value.set(fromString(s.toString()))
                }
            })
        }
    }

    fun fromString(str: String): BigDecimal? {
        return try {
            // Strips everything except digits, minus and dot, so "1,234.5 m" becomes "1234.5";
            // leftovers such as "" or "1.2.3" throw and give null.
            val cleaned = str.replace("[^-.0-9]".toRegex(), "")
            BigDecimal(cleaned)
        } catch (e : NumberFormatException) {
            null
        }

    }

    override fun changed(newValue: BigDecimal?) {
        val viewValue = fromString(binding.fieldEditText.text.toString())
        // BigDecimal equality includes scale, so text "1.0" against a model value of 1 counts as
        // different and the box is rewritten to "1".
        if (viewValue != newValue) {
            // A null value leaves the text as it is, so clearing the model does not clear the box.
            if (newValue != null) {
                binding.fieldEditText.setText(newValue.toString())
            }
        }
    }

    override fun fieldClass() = DecimalField::class.java
}
