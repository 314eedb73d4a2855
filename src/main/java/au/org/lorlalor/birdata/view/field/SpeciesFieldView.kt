/*
 * Displays a SpeciesField as its label plus the chosen species' common name. Tapping the row
 * pushes a SpeciesFieldSearchView for the field onto the root navigation view. The picked species
 * is written into the field value there, and the subscription made in setField brings it back here
 * through changed.
 */
package au.org.lorlalor.birdata.view.field

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import au.org.lorlalor.birdata.databinding.FieldOptionsBinding
import au.org.lorlalor.birdata.model.Species
import au.org.lorlalor.birdata.model.field.SpeciesField
import au.org.lorlalor.birdata.util.ViewUtil

import com.renlevan.bind.Subscriber

class SpeciesFieldView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): LinearLayout(context, attrs, defStyleAttr), FieldView<SpeciesField>, Subscriber<Species?> {
    internal var field: SpeciesField? = null
    private val binding = FieldOptionsBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        // The first child serves as the tap target; taps do nothing until setField has stored a
        // field.
        val clickArea = getChildAt(0)
        clickArea.isClickable = true
        clickArea.setOnClickListener {
            field?.let {
                val searchView = SpeciesFieldSearchView(context)
                searchView.create(it)
                // The !! requires this view to sit under a root that ViewUtil.root can find.
                ViewUtil.root(this)!!.push(searchView, true)
            }
        }
    }

    override fun setField(field: SpeciesField) {
        binding.fieldLabel.text = field.label
        binding.fieldLabel.hint = field.placeholder
        field.value.subscribe(this)
        this.field = field
    }

    override fun changed(newValue: Species?) {
        binding.fieldValue.text = newValue?.commonName ?: ""
        // The placeholder hint shows only while no species is chosen, so the hint and the name
        // never appear together.
        binding.fieldValue.hint = if (newValue == null) field?.placeholder else null
    }

    override fun fieldClass(): Class<SpeciesField> {
        return SpeciesField::class.java
    }
}
