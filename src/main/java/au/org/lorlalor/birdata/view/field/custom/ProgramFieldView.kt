package au.org.lorlalor.birdata.view.field.custom

import android.content.Context
import android.util.AttributeSet
import au.org.lorlalor.birdata.model.field.OptionField
import au.org.lorlalor.birdata.view.field.OptionFieldView

/**
 * Compact option field where tapping opens nothing, because showSelectionInterface is empty.
 */
class ProgramFieldView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : OptionFieldView(context, OptionField.InputStyle.COMPACT, attrs, defStyleAttr) {

    // Intentionally does nothing: no selection interface is shown for this field
    override fun showSelectionInterface() {
    }
}
