/*
 * Binds a TextField to a multi-line text box with a label, a placeholder hint and an optional help
 * button. Typed text flows into field.value through a text watcher. Values flow back through
 * changed, which skips setText when the box already holds that text, so the two paths do not keep
 * rewriting each other. Tapping anywhere on the row moves focus into the edit box.
 */
package au.org.lorlalor.birdata.view.field

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import au.org.lorlalor.birdata.databinding.FieldTextLongBinding
import au.org.lorlalor.birdata.model.field.TextField
import au.org.lorlalor.birdata.util.ViewUtil
import com.renlevan.bind.Subscriber

class LongTextFieldView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr), FieldView<TextField>, Subscriber<String?> {

    private val binding = FieldTextLongBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        val hostView = getChildAt(0)
        hostView.isClickable = true
        hostView.setOnClickListener { ViewUtil.focus(binding.fieldEditText) }
    }

    override fun setField(field: TextField) {

        binding.fieldLabel.text = field.label
        binding.fieldEditText.hint = field.placeholder
        // The help button is shown only when hasHelp returns true.
        binding.helpButton.visibility = if (field.hasHelp()) View.VISIBLE else View.GONE

        field.value.subscribe(this)

        // Every edit, including text put in by changed, writes the whole string back to
        // field.value.
        binding.fieldEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(text: Editable) {
                field.value.set(text.toString())
            }
        })

        binding.helpButton.setOnClickListener { showHelp(field) }
    }

    fun showHelp(field: TextField) {
        showFieldHelp(field, this, context, null)
    }

    override fun changed(newValue: String?) {
        // Equal text returns early, so the value set by afterTextChanged does not reset the box
        // and its cursor. A null value still reaches setText, which clears the box.
        if (newValue != null && newValue == binding.fieldEditText.text.toString()) return
        binding.fieldEditText.setText(newValue)
    }

    override fun fieldClass(): Class<TextField> {
        return TextField::class.java
    }
}
