/*
 * Shows an option field as a label plus the selected item's name, and opens a lookup dialog to
 * change it. The layout is inflated into this view, and its first child becomes the tap target
 * that opens the dialog. The dialog writes straight into the field's value. The block passed to
 * computeWhileAttached reads the observable field and value to redraw the text. Call setField
 * before use, because every action does nothing while field is null.
 */
package au.org.lorlalor.birdata.view.field

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import au.org.lorlalor.birdata.R
import au.org.lorlalor.birdata.model.Lookup
import au.org.lorlalor.birdata.model.field.OptionField
import au.org.lorlalor.birdata.util.DialogUtil
import au.org.lorlalor.birdata.util.ViewUtil
import au.org.lorlalor.birdata.util.computeWhileAttached

import com.renlevan.bind.Obs
import com.renlevan.bind.getValue
import com.renlevan.bind.setValue

open class OptionFieldView @JvmOverloads constructor(context: Context, inputStyle: OptionField.InputStyle, attrs: AttributeSet? = null, defStyleAttr: Int = 0):
        LinearLayout(context, attrs, defStyleAttr),
        FieldView<OptionField> {

    val fieldValue: TextView by lazy { findViewById(R.id.field_value) as TextView }
    val fieldLabel: TextView by lazy { findViewById(R.id.field_label) as TextView }
    internal var field: OptionField? by Obs.of(null)

    init {
        // STACKED gets its own layout, and every other style falls back to the default one.
        val fieldOptionsLayout = when (inputStyle){
            OptionField.InputStyle.STACKED -> R.layout.field_options_stacked
            else -> R.layout.field_options
        }
        View.inflate(context, fieldOptionsLayout, this)

        // The whole first child of the inflated layout is the tap target, not only the value text.
        val clickArea = getChildAt(0)
        clickArea.isClickable = true
        clickArea.setOnClickListener { showSelectionInterface() }

        computeWhileAttached {
            field?.let { field ->
                val item = field.value.get()
                val name = item?.name ?: ""
                fieldValue.text = name
                // The placeholder shows only when nothing is selected, so a selected item with no
                // name leaves the text blank with no hint.
                fieldValue.hint = if (item == null) field.placeholder else null
            }
        }
    }

    fun showHelp() {
        field?.let{
            field ->
            showFieldHelp(field, this, context){
                showSelectionInterface()
            }
        }
    }

    /**
     * This returns null when the field has no help URL or help file, so the dialog shows no help
     * action.
     */
    fun helpHandler(): (()->Unit)? =
        if (field?.helpURL != null || field?.helpFile != null) (this::showHelp) else null

    open fun showSelectionInterface() {
        field?.let {
            field ->
            ViewUtil.hideKeyboard(this)
            val lookup = Lookup.lookup(field.options)
            // Clearing is offered only for optional fields that already have a value.
            val clearable = !field.required && !field.value.`is`(null)
            DialogUtil.createLookupItemDialog(context, field.value, lookup, field.label, field.helpText, clearable, helpHandler(), field.helpLabel).show()
        }
    }

    /**
     * The label is set once here, and the value text is left to the compute block.
     */
    override fun setField(field: OptionField) {
        this.field = field
        fieldLabel.text = field.label
    }

    override fun fieldClass(): Class<OptionField> = OptionField::class.java
}
