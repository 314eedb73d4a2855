/*
 * Summary row for a multi-text field that shows its label and either the formatted values or a
 * "none" label. Tapping it pushes a new `MultiTextEditView` bound to the same field onto the root
 * navigation view. `setField` must run before a tap and subscribes this view, so later value
 * changes refresh the row through `changed`.
 */
package au.org.lorlalor.birdata.view.field

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import au.org.lorlalor.birdata.databinding.FieldMultiTextBinding
import au.org.lorlalor.birdata.model.field.MultiTextField
import au.org.lorlalor.birdata.util.ViewUtil
import au.org.lorlalor.birdata.util.setHidden
import au.org.lorlalor.birdata.util.setVisible
import com.renlevan.bind.Subscriber

class MultiTextFieldView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle), FieldView<MultiTextField>, Subscriber<List<String>?> {
    internal lateinit var field: MultiTextField
    val binding: FieldMultiTextBinding

    init {
        binding = FieldMultiTextBinding.inflate(LayoutInflater.from(context), this, true)

        val clickWrapper: View = getChildAt(0)
        clickWrapper.isClickable = true
        clickWrapper.setOnClickListener {
            // A new editor is built on each tap; it reads field, so setField must have run first.
            val editView = MultiTextEditView(context).apply {
                bind(this@MultiTextFieldView.field)
            }
            ViewUtil.root(this).push(editView, true)
        }
    }

    override fun setField(field: MultiTextField) {
        this.field = field

        binding.fieldLabel.text = field.label
        field.value.subscribe(this)
    }

    override fun fieldClass(): Class<MultiTextField> = MultiTextField::class.java

    override fun changed(newValue: List<String>?) {
        // Reads the field's current value rather than newValue; a null or empty list counts as no
        // values.
        val hasValues = field.value.get()?.isNotEmpty() ?: false

        binding.fieldValue.text = field.formattedValue()

        // Exactly one of the none label and the value text is visible at a time.
        binding.noneLabel.setHidden(hasValues)
        binding.fieldValue.setVisible(hasValues)
    }
}
