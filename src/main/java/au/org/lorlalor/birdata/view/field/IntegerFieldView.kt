/*
 * Edits an IntegerField as free text. setField fills in the label, hint, help button and digit
 * limit from the field, and adds a TextWatcher that parses each edit with fromString and writes
 * the result to field.value. In the other direction, the block given to computeWhileAttached reads
 * the field's value and rewrites the EditText only when its parsed text differs. Typing that
 * already matches the model is therefore left alone. The field starts null, so the box shows empty
 * text until setField is called, and each call to setField adds another TextWatcher.
 */
package au.org.lorlalor.birdata.view.field

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputFilter.LengthFilter
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import au.org.lorlalor.birdata.databinding.FieldIntegerBinding
import au.org.lorlalor.birdata.model.field.IntegerField
import au.org.lorlalor.birdata.util.ViewUtil
import au.org.lorlalor.birdata.util.computeWhileAttached

import com.renlevan.bind.Obs
import com.renlevan.bind.getValue
import com.renlevan.bind.setValue

import kotlin.math.floor
import kotlin.math.log10

class IntegerFieldView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), FieldView<IntegerField> {

    /**
     * Null until setField assigns it; while it is null the block in init shows empty text.
     */
    internal var field: IntegerField? by Obs.of(null)

    protected var binding: FieldIntegerBinding

    init {
        binding = FieldIntegerBinding.inflate(LayoutInflater.from(context), this, true)

        // The whole first child is made clickable, so a tap anywhere on the row focuses the edit
        // text and selects its contents, ready to be typed over.
        getChildAt(0).run {
            isClickable = true
            setOnClickListener {
                binding.fieldEditText.apply {
                    ViewUtil.focus(this)
                    selectAll()
                }
            }
        }

        computeWhileAttached {
            val value = field?.value?.get()
            // Comparing parsed numbers rather than strings keeps what the user typed: text "007"
            // parses to 7 and matches a value of 7, so it is not replaced by "7". When setText
            // does run, it fires afterTextChanged, which writes the same value back.
            if (fromString(binding.fieldEditText.text.toString()) != value) {
                val text = value?.toString() ?: ""
                binding.fieldEditText.setText(text)
            }
        }
    }

    override fun setField(field: IntegerField) {
        this.field = field
        // For example, label "Count" with units "birds" is shown as "Count (birds)".
        val label = if (field.units == null) field.label else String.format(
            "%s (%s)", field.label, field.units
        )

        binding.fieldLabel.apply {
            setTextColor(field.colour.rgb)
            text = label
        }

        binding.fieldEditText.run {
            hint = field.placeholder

            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable) {
                    // Empty or unparseable text stores null rather than keeping the previous
                    // number.
                    field.value.set(fromString(s.toString()))
                }
            })
        }

        val maxValue = field.maxValue
        if (maxValue != null) {
            // Counts the decimal digits of maxValue: for 250, log10 is about 2.4, floor gives 2,
            // plus 1 is 3, so at most three characters can be entered. This assignment replaces
            // any filters already on the EditText.
            val digits = floor(log10(maxValue.toDouble())).toInt() + 1
            binding.fieldEditText.filters = arrayOf<InputFilter>(LengthFilter(digits))
        }

        binding.helpButton.apply {
            visibility = if (field.hasHelp()) VISIBLE else GONE
            setOnClickListener {
                showHelp(field)
            }
        }
    }

    fun showHelp(field: IntegerField) {
        showFieldHelp(field, this, context, null)
    }

    /**
     * Trims characters at or below ' ' from both ends, then parses with toInt. For example, "
     * 12\n" becomes "12" and then 12. Empty text, all-blank text, "12a" or a number outside the
     * Int range throws NumberFormatException and returns null.
     */
    internal fun fromString(str: String): Int? {
        try {
            var startIndex = 0
            var endIndex = str.length - 1
            var startFound = false

            // The loop first advances startIndex past leading blanks; once a non-blank character
            // is found, it moves endIndex back over trailing blanks. For an all-blank string
            // startIndex passes endIndex, the substring is empty and parsing fails.
            while (startIndex <= endIndex) {
                val index = if (startFound) endIndex else startIndex
                val ch = str[index]

                val isWhitespace = ch <= ' '

                if (startFound) {
                    if (!isWhitespace) {
                        break
                    }
                    endIndex--
                } else {
                    if (isWhitespace) {
                        startIndex++
                    } else {
                        startFound = true
                    }
                }
            }
            return str.substring(startIndex, endIndex + 1).toInt()
        } catch (e: NumberFormatException) {
            return null
        }
    }

    override fun fieldClass(): Class<IntegerField> = IntegerField::class.java
}
