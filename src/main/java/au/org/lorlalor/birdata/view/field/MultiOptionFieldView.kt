/*
 * Shows a multi-select field as one tappable row holding the label and the formatted selection,
 * and opens a selection dialog when tapped. The layout is picked from the input style at
 * construction, and the tap handler is attached then too. `setField` must run before any tap,
 * because the handler reads `field`. `setField` also subscribes this view to the field's value, so
 * later changes arrive in `changed` and refresh the text and hint.
 */
package au.org.lorlalor.birdata.view.field

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import au.org.lorlalor.birdata.R
import au.org.lorlalor.birdata.model.Lookup
import au.org.lorlalor.birdata.model.field.MultiOptionField
import au.org.lorlalor.birdata.util.DialogUtil
import au.org.lorlalor.birdata.util.ViewUtil
import au.org.lorlalor.birdata.view.OptionSelectionView
import com.renlevan.bind.Subscriber

class MultiOptionFieldView @JvmOverloads constructor(
    context: Context,
    inputStyle: MultiOptionField.InputStyle,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle), FieldView<MultiOptionField>, Subscriber<Set<Lookup.Item>?> {

    /**
     * Set only by setField; a tap before that reads an uninitialised lateinit property and throws.
     */
    internal lateinit var field: MultiOptionField
    /**
     * Resolved by id on first access, which comes after the layout is inflated in init.
     */
    val fieldValue: TextView by lazy { findViewById<TextView>(R.id.field_value) }
    val fieldLabel: TextView by lazy { findViewById<TextView>(R.id.field_label) }

    init {
        // Only STACKED uses the stacked layout; every other input style falls back to the multi
        // options layout.
        View.inflate(
            context, when (inputStyle) {
                MultiOptionField.InputStyle.STACKED -> R.layout.field_options_stacked
                else -> R.layout.field_multi_options
            }, this
        )
        // Child 0 is the root of the inflated layout, so the whole row acts as the tap target.
        val clickWrapper: View = getChildAt(0)
        clickWrapper.isClickable = true
        clickWrapper.setOnClickListener {
            ViewUtil.hideKeyboard(this)
            // A field named "chewings" gets an OptionSelectionView bound to the field itself
            // instead of the lookup dialog, and its OK button writes nothing back.
            if (field.name == "chewings") {
                val optionView = OptionSelectionView(context)
                optionView.bind(field)

                AlertDialog.Builder(context)
                    .setTitle(field.label)
                    .setView(optionView)
                    // Just close it without applying anything
                    .setPositiveButton("OK") { _, _ ->  run{}}
                    .show()
            } else {
                val lookup = Lookup.lookup(field.options)
                val help =
                    field.helpText ?: if (!field.required) "Select all that apply, if any" else null
                DialogUtil.createMultiSelectLookupDialog(
                    context, field.value, lookup!!,
                    field.label, help, helpHandler(),
                    field.helpLabel
                ).show()
            }
        }
    }

    private fun showHelp() {
        showFieldHelp(field, this, context, null)
    }

    /**
     * Returns null when neither helpURL nor helpFile is set, so the dialog is given no help
     * action; otherwise it returns a lambda that calls showHelp.
     */
    private fun helpHandler(): (() -> Unit)? {
        return if (field.helpURL == null && field.helpFile == null) {
            null
        } else {
            { showHelp() }
        }
    }

    override fun setField(field: MultiOptionField) {
        this.field = field
        fieldLabel.text = field.label
        field.value.subscribe(this)
    }

    override fun fieldClass(): Class<MultiOptionField> {
        return MultiOptionField::class.java
    }

    override fun changed(newValue: Set<Lookup.Item>?) {
        fieldValue.text = field.formattedValue()
        // The placeholder shows as a hint only when the selection is null or empty; any selected
        // item clears it.
        fieldValue.hint = if (!newValue.isNullOrEmpty()) null else field.placeholder
    }
}
