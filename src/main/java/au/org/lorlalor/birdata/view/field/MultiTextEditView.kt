/*
 * Full-screen editor for a list of text lines, shown as a ListView with one edit row per entry in
 * `values` and a trailing add button. `bind` copies the field's value into `values` and always
 * leaves at least one row. Row listeners edit only `values`, and `handleBack` writes the trimmed,
 * non-blank entries back to the field. `positionToFocusOnNextUpdate` carries a focus request from
 * `addItem`, `removeOrClearItem` or `bind` across `notifyDataSetChanged` into `getView`, which
 * focuses that row once.
 */
package au.org.lorlalor.birdata.view.field

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.LinearLayout
import au.org.lorlalor.birdata.databinding.FieldMultiTextDetailBinding
import au.org.lorlalor.birdata.databinding.FieldMultiTextDetailItemBinding
import au.org.lorlalor.birdata.model.field.MultiTextField
import au.org.lorlalor.birdata.util.ViewUtil
import au.org.lorlalor.birdata.util.setHidden
import com.renlevan.android.BackButtonHandler
import com.renlevan.android.NavigationView
import com.renlevan.android.TitleBar
import kotlin.math.max

class MultiTextEditView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr), BackButtonHandler, NavigationView.HasTitleBar {

    /**
     * Set by bind, which must run before the list lays out rows, because getView reads
     * field.placeholder.
     */
    lateinit var field: MultiTextField

    /**
     * View type ids must fall in 0 until getViewTypeCount(), which is 2.
     */
    val TYPE_TEXT = 0
    val TYPE_ADD = 1

    val binding: FieldMultiTextDetailBinding
    /**
     * Working copy that rows edit in place; the field sees it only when handleBack runs.
     */
    var values: MutableList<String> = mutableListOf()
    val _titleBar: TitleBar = TitleBar(context).apply {
        icon().setOnClickListener { ViewUtil.root(it)!!.back(true) }
    }
    /**
     * -1 means no focus is pending; getView focuses the matching row once and then resets this to
     * -1.
     */
    var positionToFocusOnNextUpdate = -1

    override fun getTitleBar(): TitleBar = _titleBar

    init {
        binding = FieldMultiTextDetailBinding.inflate(LayoutInflater.from(context), this, true);

        // There is one row per value plus one more: values ["a","b"] gives text rows 0 and 1 and
        // the add button at row 2.
        binding.listView.adapter = object : BaseAdapter() {
            override fun getItem(position: Int): Any? = null

            override fun getItemId(position: Int): Long = 0L

            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                return when (getItemViewType(position)) {
                    TYPE_TEXT -> {
                        // A recycled row keeps the listeners attached when it was created; they
                        // read `index`, which getView reassigns on every bind, so they act on the
                        // row's current position.
                        val itemView = (convertView as? MultiTextItemView) ?: MultiTextItemView(context).apply {
                            val itemBinding = FieldMultiTextDetailItemBinding.bind(this)
                            itemBinding.deleteItemButton.setOnClickListener {
                                removeOrClearItem(index)
                            }
                            itemBinding.textField.setOnKeyListener { v, keyCode, event ->
                                if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN && values[index].isEmpty()) {
                                    removeOrClearItem(index)
                                }
                                false
                            }
                            itemBinding.textField.addTextChangedListener(object: TextWatcher {
                                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                                override fun afterTextChanged(s: Editable) {
                                    // Also runs when getView calls setText, which writes the same
                                    // value back into values.
                                    values[index] = s.toString()
                                    // With a single empty row there is nothing to remove or clear,
                                    // so the delete button is hidden.
                                    itemBinding.deleteItemButton.setHidden(values.size == 1 && values[0].isEmpty())
                                }
                            })
                            itemBinding.textField.setOnEditorActionListener { _ , actionId, event ->
                                // The keyboard's own next or done action comes with no key event.
                                if (event == null || event.action == KeyEvent.ACTION_UP) {
                                    // Inserts an empty row right after this one and focuses it;
                                    // returning true consumes the action.
                                    addItem(index + 1)
                                }
                                true
                            }
                            itemBinding.textField.hint = field.placeholder
                        }

                        // Binding again gives handles to the children of a recycled or newly built
                        // row.
                        val itemBinding = FieldMultiTextDetailItemBinding.bind(itemView)

                        itemView.index = position
                        itemBinding.textField.setText(values[position])

                        if (position == positionToFocusOnNextUpdate) {
                            // Posting defers focus until the list has laid out this row.
                            post { ViewUtil.focus(itemBinding.textField) }
                            positionToFocusOnNextUpdate = -1
                        }

                        itemBinding.deleteItemButton.setHidden(values.size == 1 && values[0].isEmpty())

                        itemView
                    }
                    TYPE_ADD -> {
                        (convertView as? Button) ?: Button(context).apply {
                            text = "Add Another Row"
                            setOnClickListener {
                                addItem()
                            }
                        }
                    }
                    else -> throw RuntimeException("Unexpected row type")
                }
            }

            override fun getCount(): Int = values.size + 1

            override fun getViewTypeCount(): Int {
                return 2
            }

            override fun getItemViewType(position: Int): Int {
                return if (position >= values.size) TYPE_ADD else TYPE_TEXT
            }
        }
    }

    fun bind(field: MultiTextField) {
        this.field = field
        titleBar.setTitle(field.label)
        // A null value becomes an empty list, copied so edits do not touch the field until
        // handleBack.
        values = (field.value.get() ?: listOf()).toMutableList()
        if (values.isEmpty()) values.add("")
        // Focuses the last row; ["x","y"] gives position 1, and an empty value gives the single
        // blank row 0.
        positionToFocusOnNextUpdate = values.size - 1
    }

    override fun handleBack(): Boolean {
        // Example: ["  a ", "", " "] is stored as ["a"]; blank entries are dropped and the rest
        // are trimmed.
        field.value.set(values.filter { it.isNotBlank() }.map { it.trim() })
        ViewUtil.hideKeyboard(this)

        return false
    }

    /**
     * At least one row always remains. Example: ["a","b","c"] with index 0 becomes ["b","c"] and
     * focuses max(0, -1) = 0, while a lone row is cleared to "" instead of being removed.
     */
    fun removeOrClearItem(index: Int) {
        if (values.size > 1) {
            values.removeAt(index)
            positionToFocusOnNextUpdate = max(0, index - 1)
        } else {
            values[0] = ""
            positionToFocusOnNextUpdate = 0
        }

        (binding.listView.adapter as BaseAdapter).notifyDataSetChanged()
    }

    /**
     * With the default, the new row is appended at the end, as the add button does; the editor
     * action passes index + 1 instead.
     */
    fun addItem(index: Int = values.size) {
        values.add(index, "")
        positionToFocusOnNextUpdate = index
        (binding.listView.adapter as BaseAdapter).notifyDataSetChanged()
    }
}
