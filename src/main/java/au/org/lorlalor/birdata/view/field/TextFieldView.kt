/*
 * Binds a TextField to an auto-complete edit text both ways. Typing writes the text into the
 * value, and value changes rewrite the box only when they differ from its text. When the field has
 * auto-complete options, focusing the box opens the suggestion list.
 */
package au.org.lorlalor.birdata.view.field

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ArrayAdapter
import android.widget.LinearLayout

import au.org.lorlalor.birdata.databinding.FieldTextBinding
import au.org.lorlalor.birdata.model.field.TextField
import au.org.lorlalor.birdata.util.ViewUtil

import com.renlevan.bind.Subscriber

class TextFieldView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): LinearLayout(context, attrs, defStyleAttr), FieldView<TextField>, Subscriber<String?> {
    private val binding = FieldTextBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        // Tapping anywhere on the row moves focus into the edit text.
        val clickArea = getChildAt(0)
        clickArea.isClickable = true
        clickArea.setOnClickListener {
            ViewUtil.focus(binding.fieldEditText)
        }
    }

    override fun setField(field: TextField) {
        binding.fieldLabel.text = field.label
        binding.fieldEditText.hint = field.placeholder
        binding.fieldEditText.isEnabled = field.editable
        field.value.subscribe(this)
        binding.fieldEditText.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // The box emptied for a null value leaves it null.
                if (s.isNotEmpty() || field.value.get() != null) field.value.set(s.toString())
            }
        })
        val autoCompleteOptions = field.autoCompleteOptions
        if (autoCompleteOptions != null) {
            binding.fieldEditText.setOnFocusChangeListener { view, hasFocus ->
                if (hasFocus) {
                    binding.fieldEditText.showDropDown()
                }
            }
            // Suggestions filter from the first typed character.
            binding.fieldEditText.threshold = 1
            val adapter = ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, autoCompleteOptions)
            binding.fieldEditText.setAdapter(adapter)
        } else {
            // Clears an adapter left by an earlier setField on the same view.
            binding.fieldEditText.setAdapter(null)
        }
    }

    override fun changed(newValue: String?) {
        // setText fires afterTextChanged, which sets the value again. Skipping text that already
        // matches stops that loop and leaves the cursor where the user is typing. A null value
        // always clears the box.
        if (newValue == null || newValue != binding.fieldEditText.text.toString()) {
            binding.fieldEditText.setText(newValue )
        }
    }

    override fun fieldClass(): Class<TextField> {
        return TextField::class.java
    }
}
