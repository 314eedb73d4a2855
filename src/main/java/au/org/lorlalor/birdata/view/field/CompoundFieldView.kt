/*
 * Row for a whole CompoundField. For a multi field it offers to add an item; otherwise it shows
 * the field's label together with the first item's formatted value and hint. A tap either adds an
 * item and opens a CompoundFieldDetailView on it, or opens the detail view for item 0, and no
 * detail view opens when the field's style is inline.
 */
package au.org.lorlalor.birdata.view.field

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import au.org.lorlalor.birdata.databinding.FieldOptionsBinding
import au.org.lorlalor.birdata.model.field.CompoundField
import au.org.lorlalor.birdata.util.ViewUtil
import au.org.lorlalor.birdata.util.computeWhileAttached
import com.renlevan.bind.Obs
import com.renlevan.bind.getValue
import com.renlevan.bind.setValue

open class CompoundFieldView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), FieldView<CompoundField> {
    override fun setField(field: CompoundField) {
        this.field = field
    }
    internal var field by Obs<CompoundField?>(null)
    protected lateinit var binding: FieldOptionsBinding

    init {
        binding = FieldOptionsBinding.inflate(LayoutInflater.from(context), this, true)
        getChildAt(0).apply {
            isClickable = true
            setOnClickListener {
                clicked()
            }
        }

        // Nothing is set while field is null. For a multi field with itemName nest, a non-empty
        // value gives "Add another nest", while an empty or null value gives "Add nest", because
        // null?.isEmpty() == false is false.
        computeWhileAttached {
            field?.also {
                binding.fieldLabel.text = if (it.isMulti)
                    if (it.value.get()?.isEmpty() == false) "Add another ${it.itemName}" else "Add ${it.itemName}"
                else it.label
                binding.fieldValue.text = if (it.isMulti) "" else it.formattedValueForItem(0)
                binding.fieldValue.hint = if (it.isMulti) "" else it.hintForItem(0)
            }
        }
    }

    open fun clicked() {
        field?.also {
            // A multi field that can't add another item falls through to the else branch and opens
            // item 0 instead.
            if (it.isMulti && it.canAddItem()) {
                it.addItem()
                // If this isn't an inline row, we need to show the detail view for the added item.
                if (field?.style != "inline") {
                    // The added item is the last one, e.g. index 1 after adding to one existing
                    // item, and it is flagged as new for the detail view.
                    showDetailView(it.itemCount() - 1, true)
                }
            } else {
                if (field?.style != "inline") {
                    showDetailView(0, false)
                }
            }
        }
    }

    private fun showDetailView(index: Int, isNewItem: Boolean) {
        field?.also {
            with(CompoundFieldDetailView(context)) {
                this.isNewItem = isNewItem
                bind(it, index)
                ViewUtil.root(this@CompoundFieldView).push(this, true)
            }
        }
    }

    override fun fieldClass() = CompoundField::class.java
}
