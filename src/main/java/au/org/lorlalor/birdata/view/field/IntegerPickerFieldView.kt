/*
 * Shows an IntegerField as a tappable row whose value is chosen from a NumberPicker in a dialog.
 * setField stores the field, sets the label and subscribes the view to field.value. From then on,
 * changed() refreshes the shown text and hint whenever the value is set, including by the dialog's
 * Set button. Because field is lateinit, a tap before setField throws.
 */
package au.org.lorlalor.birdata.view.field

import android.app.AlertDialog
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.NumberPicker

import au.org.lorlalor.birdata.databinding.FieldOptionsBinding
import au.org.lorlalor.birdata.model.field.IntegerField

import com.renlevan.bind.Subscriber

class IntegerPickerFieldView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), FieldView<IntegerField>, Subscriber<Int?> {

    internal lateinit var field: IntegerField
    val binding: FieldOptionsBinding

    init {
        binding = FieldOptionsBinding.inflate(LayoutInflater.from(context), this, true)
        getChildAt(0).apply {
            isClickable = true
            setOnClickListener {
                showPickerDialog()
            }
        }
    }

    private fun showPickerDialog() {
        val picker = NumberPicker(context)
        picker.apply {
            maxValue = 100
            minValue = 1
            // The range is fixed at 1 to 100 whatever the field's own limits; a null value opens
            // the picker at 1.
            value = field.value.get() ?: 1
            layoutParams =
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER)
        }

        val layout = FrameLayout(context).also {
            it.addView(picker)
        }

        AlertDialog.Builder(context).apply {
            setView(layout)
            setTitle(field.label)
            // Clearing focus first commits any number typed into the picker's text box before
            // picker.value is read.
            setPositiveButton("Set") { _, _ ->
                picker.clearFocus()
                field.value.set(picker.value)
            }
            // Cancel closes the dialog and leaves the value unchanged.
            setNegativeButton("Cancel", null)
        }.show()
    }

    override fun setField(field: IntegerField) {
        this.field = field

        binding.fieldLabel.text = field.label
        field.value.subscribe(this)
    }

    override fun changed(newValue: Int?) {
        binding.fieldValue.apply {
            // The text comes from formattedValue; the placeholder hint is shown only while the
            // value is null.
            text = field.formattedValue()
            hint = if (newValue == null) field.placeholder else null
        }
    }


    override fun fieldClass(): Class<IntegerField> = IntegerField::class.java
}
