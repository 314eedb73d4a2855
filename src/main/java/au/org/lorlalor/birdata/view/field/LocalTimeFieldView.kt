/*
 * Shows a LocalTimeField as a label and value row that opens a time picker when tapped. setField
 * has to run before any tap or notification, because both read the lateinit field. It subscribes
 * the view, so changed redraws the formatted time, or the placeholder hint when the value is null.
 * A picked time is stored into field.value.
 */
package au.org.lorlalor.birdata.view.field

import android.app.TimePickerDialog
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import au.org.lorlalor.birdata.databinding.FieldOptionsBinding
import au.org.lorlalor.birdata.model.field.LocalTimeField
import au.org.lorlalor.birdata.util.LocalTime
import com.renlevan.bind.Subscriber

class LocalTimeFieldView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr), FieldView<LocalTimeField>, Subscriber<LocalTime?> {

    internal lateinit var field: LocalTimeField
    private val binding = FieldOptionsBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        val hostView = getChildAt(0)
        hostView.isClickable = true
        hostView.setOnClickListener {
            // The picker opens at the stored time, or at now when nothing is set. The trailing
            // false asks for a 12-hour clock, though the callback's hour still runs 0 to 23.
            val time = field.value.get() ?: LocalTime.now()
            val picker = TimePickerDialog(context, { _, hour, minute ->
                val newValue = LocalTime()
                newValue.hour = hour
                newValue.minute = minute
                field.value.set(newValue)
            }, time.hour, time.minute, false)
            picker.show()
        }
    }

    override fun setField(field: LocalTimeField) {
        this.field = field
        binding.fieldLabel.text = field.label
        field.value.subscribe(this)
    }

    override fun changed(newValue: LocalTime?) {
        binding.fieldValue.text = newValue?.formatted() ?: ""
        binding.fieldValue.hint = if (newValue != null) null else field.placeholder
    }

    override fun fieldClass(): Class<LocalTimeField> {
        return LocalTimeField::class.java
    }

}
