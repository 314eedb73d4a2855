/*
 * Shows a duration in minutes as a read-only value and opens an hours-and-minutes picker dialog
 * when tapped. setField stores the field, sets the label and subscribes. changed then redraws the
 * field's formatted value and shows the placeholder hint only while the value is null. When the
 * editing context's survey type has an enforced duration, a tap explains that fixed period instead
 * of offering the picker. field is lateinit, so a tap before setField throws.
 */
package au.org.lorlalor.birdata.view.field

import android.app.AlertDialog
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.NumberPicker

import au.org.lorlalor.birdata.R
import au.org.lorlalor.birdata.databinding.FieldOptionsBinding
import au.org.lorlalor.birdata.model.Lookup
import au.org.lorlalor.birdata.model.field.DurationField

import com.renlevan.bind.Subscriber

class DurationFieldView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr), FieldView<DurationField>, Subscriber<Int?> {

    private val binding = FieldOptionsBinding.inflate(LayoutInflater.from(context), this, true)

    internal lateinit var field: DurationField

    init {
        getChildAt(0).let { view ->
            view.setClickable(true)
            view.setOnClickListener {
                val surveyType = field.editingContext?.surveyType
                // The picker opens only when there is no survey type, no code or no enforced
                // minutes; show() returns the dialog, so after the message the elvis branch is not
                // reached.
                surveyType?.code()?.let { code ->
                    Lookup.enforcedDurationInMinutes(code)
                }?.let { minutes ->
                    AlertDialog.Builder(context)
                            .setTitle("Survey Duration")
                            .setMessage("A ${surveyType!!.name()} must be conducted over a $minutes minute period.")
                            .setNeutralButton("OK", null)
                            .show()
                } ?: run {
                    showDurationDialog()
                }
            }
        }
    }

    private fun showDurationDialog() {
        val mLayout = LinearLayout(context)
        LinearLayout.inflate(context, R.layout.duration_dialog, mLayout)

        // A null value opens the pickers at 0 hours 0 minutes.
        val outputMinutes = field.value.get() ?: 0

        val hours = mLayout.findViewById<NumberPicker>(R.id.hours)
        hours.maxValue = 24
        hours.minValue = 0
        // For example, 135 minutes sets hours to 2 and minutes to 15.
        hours.value = outputMinutes / 60

        val minutes = mLayout.findViewById<NumberPicker>(R.id.minutes)
        minutes.maxValue = 59
        minutes.minValue = 0
        minutes.value = outputMinutes % 60

        val builder = AlertDialog.Builder(context)
        builder
                .setView(mLayout)
                .setTitle("Survey Duration")
                .setPositiveButton("Set") { _, _ ->
                    hours.clearFocus() // Done to ensure latest entry is picked up
                    minutes.clearFocus()
                    // For example, 1 hour and 30 minutes stores 90; the pickers' ranges allow at
                    // most 24 × 60 + 59 = 1499.
                    field.value.set((hours.value * 60) + minutes.value)
                }
                .setNegativeButton("Cancel", null)
                .show()
    }

    override fun setField(field: DurationField) {
        this.field = field
        binding.fieldLabel.text = field.label
        field.value.subscribe(this)
    }

    override fun changed(newValue: Int?) {
        binding.fieldValue.text = field.formattedValue()
        // Clearing the hint when a value exists keeps the placeholder from showing behind the
        // formatted text.
        binding.fieldValue.hint = if (newValue == null) field.placeholder else null
    }

    override fun fieldClass() = DurationField::class.java
}
