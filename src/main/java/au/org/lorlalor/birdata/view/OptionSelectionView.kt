/*
 * Lets the user pick any number of options of a MultiOptionField from a list. Each row has a
 * checkbox, the option name and, where the option's code is a key in optionImages, an asset image.
 * Checking or unchecking a row replaces the field's value with a new set of the chosen items, so
 * the field itself holds the selection. The title bar shows the field's label, and its icon pops
 * through the root from ViewUtil.root. Only fieldName goes into saved state, so after a restore
 * the field comes back only through the parent's bindChild.
 */
package au.org.lorlalor.birdata.view

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import au.org.lorlalor.birdata.R
import au.org.lorlalor.birdata.databinding.OptionSelectionBinding
import au.org.lorlalor.birdata.model.Lookup
import au.org.lorlalor.birdata.model.field.MultiOptionField
import au.org.lorlalor.birdata.util.ViewUtil
import com.bumptech.glide.Glide
import com.renlevan.android.ChildViewBinder
import com.renlevan.android.NavigationView
import com.renlevan.android.TitleBar

class OptionSelectionView : RelativeLayout, NavigationView.HasTitleBar, NavigationView.NavigationChildView {
    var fieldName: String? = null
    private var navigationView: NavigationView? = null
    /**
     * The adapter reads this on every bind and count, so rows follow whatever field bind last set;
     * a null field gives zero rows.
     */
    private var field: MultiOptionField? = null
    private val titleBar = TitleBar(context)
    val binding = OptionSelectionBinding.inflate(LayoutInflater.from(context), this, true)

    // TODO: This could all go into a Lookup perhaps?
    var optionImages: Map<String, String> = mapOf(
        "brown_to_dark_orange" to "lookup/segbc_chewings__brown_to_dark_orange.jpg",
        "grey" to "lookup/segbc_chewings__grey.jpg",
        "red_brown_or_light_orange" to "lookup/segbc_chewings__red_brown_or_light_orange.jpg",
        "whitish_green" to "lookup/segbc_chewings__whitish_green.jpg"
    )

    constructor(ctx: Context): super(ctx) {
        create()
    }

    override fun setNavigationView(navigationView: NavigationView) {
        this.navigationView = navigationView
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        // Restores the field name and lets the parent binder rebind this view.
        with (state as Bundle) {
            super.onRestoreInstanceState(getParcelable("super"))
            fieldName = getString("fieldName")
            (navigationView?.parentOf(this@OptionSelectionView) as? ChildViewBinder)
                ?.bindChild(this@OptionSelectionView)
        }
    }

    /**
     * The parent's state is stored under "super" beside fieldName, and onRestoreInstanceState
     * reads the same two keys, so a rename must be made in both places.
     */
    override fun onSaveInstanceState(): Parcelable {
        return Bundle().apply {
            putParcelable("super", super.onSaveInstanceState())
            putString("fieldName", fieldName)
        }
    }

    override fun getTitleBar(): TitleBar = titleBar

    /**
     * fieldName is set alongside field because it is the only part of the binding that survives
     * saved state.
     */
    fun bind(field: MultiOptionField) {
        this.field = field
        this.fieldName = field.name
        titleBar.setTitle(field.label)
    }

    private fun create() {
        // Android saves and restores view state only for views with an id, so this fixed id is
        // what lets onSaveInstanceState take effect.
        id = R.id.option_selection_view
        binding.list.adapter = ListAdapter(this)
        binding.list.layoutManager = LinearLayoutManager(context)
        titleBar.setTitle("")
        titleBar.icon().setOnClickListener { ViewUtil.root(it).pop(true) }
    }

    /**
     * Finds the row's child views once per inflated row, so each rebind reuses them instead of
     * searching again.
     */
    class ListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.image)
        val titleView: TextView = itemView.findViewById(R.id.title)
        val checkbox: CheckBox = itemView.findViewById(R.id.checkbox)
        val parentView = itemView
    }

    private class ListAdapter(val parent: OptionSelectionView) : RecyclerView.Adapter<ListViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.option_selection_item, parent, false)
            return ListViewHolder(v)
        }

        override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
            val option = (parent.field?.options ?: emptyList()).get(position)
            holder.titleView.text = option.name
            // Checked only when the field's value is a set containing this option; a null or
            // non-set value shows unchecked. The recycled row's listener goes first, so that it
            // doesn't write this option's state into the earlier option.
            holder.checkbox.setOnCheckedChangeListener(null)
            holder.checkbox.isChecked = (parent.field?.value?.get() as? Set<*>)
                ?.contains(option) ?: false
            holder.checkbox.setOnCheckedChangeListener { _, checked ->
                val selected = (parent.field?.value?.get() as? Set<Lookup.Item>) ?: setOf()
                val newSelected = selected.toMutableSet()
                if (checked) {
                    newSelected.add(option)
                } else {
                    newSelected.remove(option)
                }
                parent.field?.value?.set(newSelected)
            }
            parent.optionImages[option.code]?.also {
                val imageUri = Uri.parse("file:///android_asset/images/${it}")
                Glide
                    .with(parent)
                    .load(imageUri)
                    .override(200)
                    .into(holder.imageView)
                holder.imageView.visibility = View.VISIBLE
            } ?: run {
                // Hiding the image matters for recycled rows, which may still show an image from
                // an earlier option.
                holder.imageView.visibility = View.GONE
            }
            // Toggling fires the checkbox listener set above, so tapping the row updates the field
            // the same way tapping the checkbox does.
            holder.parentView.setOnClickListener {
                // Allow entire row to be clickable.
                holder.checkbox.toggle()
            }
        }

        override fun getItemCount(): Int {
            return parent.field?.options?.count() ?: 0
        }

    }

}
