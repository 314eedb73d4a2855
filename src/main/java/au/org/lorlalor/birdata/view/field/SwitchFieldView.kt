/*
 * Mirrors a BooleanField in a switch both ways: toggling writes the checked state into the value,
 * and value changes set the switch, with null shown as off.
 */
package au.org.lorlalor.birdata.view.field

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import au.org.lorlalor.birdata.databinding.FieldSwitchBinding
import au.org.lorlalor.birdata.model.field.BooleanField

import com.renlevan.bind.Subscriber

class SwitchFieldView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): LinearLayout(context, attrs, defStyleAttr), FieldView<BooleanField>, Subscriber<Boolean?> {
    val binding = FieldSwitchBinding.inflate(LayoutInflater.from(context), this, true)

    override fun setField(field: BooleanField) {
        binding.fieldLabel.text = field.label
        field.value.subscribe(this)
        // Registered after subscribing, so a value delivered during subscribe is not written back.
        // Changes that flip the switch later do come back through here.
        binding.fieldToggle.setOnCheckedChangeListener { _, isChecked ->
            field.value.set(isChecked)
        }
    }

    override fun changed(newValue: Boolean?) {
        binding.fieldToggle.isChecked = newValue ?: false
    }

    override fun fieldClass(): Class<BooleanField> {
        return BooleanField::class.java
    }
}
