/*
 * Shows a LocalDateField as a label and value row that opens a date picker when tapped. setField
 * must run before any tap or change notification, because both read the lateinit field. It
 * subscribes this view, so changed redraws the formatted date, or shows the placeholder hint when
 * the value is null. A picked date is written back into field.value.
 */
package au.org.lorlalor.birdata.view.field

import android.app.DatePickerDialog
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import au.org.lorlalor.birdata.databinding.FieldOptionsBinding
import au.org.lorlalor.birdata.model.field.LocalDateField
import au.org.lorlalor.birdata.util.LocalDate
import com.renlevan.bind.Subscriber
import java.util.Date

class LocalDateFieldView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr), FieldView<LocalDateField>, Subscriber<LocalDate?> {

    internal lateinit var field: LocalDateField
    private val binding = FieldOptionsBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        val hostView = getChildAt(0)
        hostView.isClickable = true
        hostView.setOnClickListener {
            // The picker opens at the stored date, or at today when the field is still empty.
            val date = field.value.get() ?: LocalDate.today()
            val picker = DatePickerDialog(context, { _, year, month, day ->
                val newValue = LocalDate()
                newValue.year = year
                // DatePickerDialog counts months 0 to 11, while LocalDate here counts 1 to 12, so
                // the picker's 4 is stored as 5. Opening the picker subtracts one again.
                newValue.month = month + 1
                newValue.day = day
                field.value.set(newValue)
            }, date.year, date.month - 1, date.day)

            // Dates later than the current moment cannot be chosen.
            picker.datePicker.maxDate = Date().time
            picker.show()
        }
    }

    override fun setField(field: LocalDateField) {
        this.field = field
        binding.fieldLabel.text = field.label
        field.value.subscribe(this)
    }

    override fun changed(newValue: LocalDate?) {
        binding.fieldValue.text = newValue?.formatted() ?: ""
        binding.fieldValue.hint = if (newValue != null) null else field.placeholder
    }

    override fun fieldClass(): Class<LocalDateField> {
        return LocalDateField::class.java
    }
}
