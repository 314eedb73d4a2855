/*
 * Row for one item of a CompoundField, chosen by index, showing that item's label, hint and
 * formatted value. Tapping the row pushes a CompoundFieldDetailView, bound to the same field and
 * index, onto the root from ViewUtil.root. While attached, the row listens to the field's
 * itemUpdateEvent and refreshes only when the updated index is its own. setField must run before
 * the view is attached, because onAttachedToWindow reads field.
 */
package au.org.lorlalor.birdata.view.field

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import au.org.lorlalor.birdata.databinding.FieldOptionsBinding
import au.org.lorlalor.birdata.model.field.CompoundField
import au.org.lorlalor.birdata.util.ViewUtil
import com.renlevan.bind.Disposable

class CompoundFieldItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    internal lateinit var field: CompoundField
    var updateListener: Disposable? = null
    internal var index = 0
    val binding = FieldOptionsBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        with (getChildAt(0)) {
            isClickable = true
            setOnClickListener {
                with(CompoundFieldDetailView(context)) {
                    bind(field, index)
                    ViewUtil.root(this@CompoundFieldItemView).push(this, true)
                }
            }
        }
    }

    fun setField(field: CompoundField, index: Int) {
        this.field = field
        this.index = index
        binding.fieldLabel.text = field.labelForItem(index)
        binding.fieldValue.hint = field.hintForItem(index)
        binding.fieldValue.text = field.formattedValueForItem(index)

        // Drops any subscription to an earlier field. The new subscription is made here only when
        // already attached, since onAttachedToWindow subscribes in the other case.
        updateListener?.dispose()
        if (isAttachedToWindow) {
            updateListener = field.itemUpdateEvent?.subscribe(this::handleItemUpdate)
        }
    }

    private fun handleItemUpdate(index: Int) {
        // Updates for other items are ignored; e.g. the row at index 2 doesn't change when item 0
        // is updated.
        if (this.index == index) {
            binding.fieldValue.hint = field.hintForItem(this.index)
            binding.fieldValue.text = field.formattedValueForItem(this.index)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Disposing first keeps a single subscription in case setField already subscribed while
        // attached.
        updateListener?.dispose()
        updateListener = field.itemUpdateEvent?.subscribe(this::handleItemUpdate)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        updateListener?.dispose()
    }
}
