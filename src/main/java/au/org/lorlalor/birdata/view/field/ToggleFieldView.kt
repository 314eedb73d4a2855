/*
 * Binds a nullable boolean field to a radio group of two or three buttons. setField fills the
 * labels, subscribes the view and wires each button to write true, false or null. changed() then
 * checks the button that matches each new value, including values written by those clicks.
 */
package au.org.lorlalor.birdata.view.field

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import au.org.lorlalor.birdata.R
import au.org.lorlalor.birdata.databinding.FieldToggleBinding
import au.org.lorlalor.birdata.model.field.BooleanField
import com.renlevan.bind.Subscriber

/**
 * Assign determined data to Boolean value <p>Methods:<p/>
 * setField: set the text for yes,no,null label
 * assign boolean value to yes/no/null button
 */
class ToggleFieldView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr), FieldView<BooleanField>, Subscriber<Boolean?> {
    val binding = FieldToggleBinding.inflate(LayoutInflater.from(context), this, true)

    override fun setField(field: BooleanField) {
        binding.fieldLabel.text = field.label
        field.value.subscribe(this)
        // labels must hold at least two entries; a third one makes the null choice visible.
        binding.yesButton.text = field.labels[0]
        binding.noButton.text = field.labels[1]
        if (field.labels.size > 2) {
            binding.nullButton.text = field.labels[2]
            binding.nullButton.visibility = VISIBLE
        } else {
            binding.nullButton.visibility = GONE
        }
        binding.yesButton.setOnClickListener { field.value.set(true) }
        binding.noButton.setOnClickListener { field.value.set(false) }
        binding.nullButton.setOnClickListener { field.value.set(null) }
    }

    override fun changed(newValue: Boolean?) {
        // A null value checks the null button even when it is hidden, which leaves neither visible
        // button checked.
        binding.yesNoRadioGroup.check(when(newValue){
            true -> R.id.yes_button
            false -> R.id.no_button
            null -> R.id.null_button
        })
    }

    override fun fieldClass(): Class<BooleanField> {
        return BooleanField::class.java
    }
}
