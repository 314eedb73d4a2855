/*
 * Shows a survey point accuracy field as a tappable row, with the label taken from the field and
 * the value text refreshed whenever the field's value changes. Tapping the first child opens a
 * list dialog. Choosing an entry writes the matching integer into the field's value, and the
 * subscription then calls changed to redraw the text. setField must run before any tap, because
 * field is lateinit.
 */
package au.org.lorlalor.birdata.view.field.custom

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog

import au.org.lorlalor.birdata.databinding.FieldOptionsBinding
import au.org.lorlalor.birdata.model.field.custom.SurveyPointAccuracyField
import au.org.lorlalor.birdata.view.field.FieldView

import com.renlevan.bind.Subscriber

class SurveyPointAccuracyFieldView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), FieldView<SurveyPointAccuracyField>, Subscriber<Int?> {

    internal lateinit var field: SurveyPointAccuracyField
    private val binding: FieldOptionsBinding

    init {
        binding = FieldOptionsBinding.inflate(LayoutInflater.from(context), this, true)

        getChildAt(0).isClickable = true
        getChildAt(0).setOnClickListener {
            showSelectionDialog()
        }
    }

    private fun showSelectionDialog() {
        val builder = AlertDialog.Builder(context)
        // Labels and values are matched by position through which, so ACCURACY_OPTIONS and
        // ACCURACY_VALUES must keep the same order and length.
        builder.setTitle("Survey point accuracy")
                .setItems(SurveyPointAccuracyField.ACCURACY_OPTIONS) { dialog, which ->
                    field.value.set(SurveyPointAccuracyField.ACCURACY_VALUES[which])
                    dialog.dismiss()
                }
                .setNegativeButton("Cancel", null)
                .show()
    }

    override fun fieldClass(): Class<SurveyPointAccuracyField> {
        return SurveyPointAccuracyField::class.java
    }

    override fun setField(field: SurveyPointAccuracyField) {
        this.field = field
        binding.fieldLabel.text = field.label
        // From here on, every value change, including the dialog's own writes, reaches changed.
        field.value.subscribe(this)
    }

    override fun changed(newValue: Int?) {
        binding.fieldValue.text = field.formattedValue()
        // The placeholder shows as a hint only while no value is set, so it never overlaps real
        // text.
        binding.fieldValue.hint = if(newValue == null) field.placeholder else null
    }
}
