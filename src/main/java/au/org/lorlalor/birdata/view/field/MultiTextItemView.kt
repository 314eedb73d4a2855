package au.org.lorlalor.birdata.view.field

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import au.org.lorlalor.birdata.databinding.FieldMultiTextDetailItemBinding

/**
 * One row of MultiTextEditView. It holds the row layout, which the edit view binds with
 * FieldMultiTextDetailItemBinding.bind(this), and the index of the value it shows.
 */
class MultiTextItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    internal var index = 0

    init {
        FieldMultiTextDetailItemBinding.inflate(LayoutInflater.from(context), this, true)
    }
}
