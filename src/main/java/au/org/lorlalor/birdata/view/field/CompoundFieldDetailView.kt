/*
 * Edits one item of a CompoundField as a vertical list of views. rows() turns the item's fields
 * and sections into Row descriptors, and update() compares their ids with the views already shown
 * in fieldParent. It removes views whose ids are gone and inflates views for new ids. bind() has
 * to run before anything reads fields, fieldsByName or sections. It subscribes update() to field
 * and visibility changes, and didPop() disposes those subscriptions. finish() handles Done, Cancel
 * and Back: it validates, asks before discarding edits, and restores the item's JSON snapshot or
 * removes a new item. Saved state keeps only the four public parameters, and the parent
 * ChildViewBinder rebinds the model.
 */
package au.org.lorlalor.birdata.view.field

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import au.org.lorlalor.birdata.R
import au.org.lorlalor.birdata.databinding.CompoundFieldDetailBinding
import au.org.lorlalor.birdata.databinding.FieldDeleteBinding
import au.org.lorlalor.birdata.extensions.Program
import au.org.lorlalor.birdata.model.field.CompoundField
import au.org.lorlalor.birdata.model.field.Field
import au.org.lorlalor.birdata.model.field.SpeciesField
import au.org.lorlalor.birdata.util.L
import au.org.lorlalor.birdata.util.ViewUtil
import com.renlevan.android.BackButtonHandler
import com.renlevan.android.ChildViewBinder
import com.renlevan.android.NavigationView
import com.renlevan.android.TitleBar
import com.renlevan.bind.Disposable
import com.renlevan.bind.Subscriber
import org.json.JSONObject
import kotlin.math.abs

class CompoundFieldDetailView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), NavigationView.NavigationStackHandler, NavigationView.HasTitleBar, NavigationView.AppearanceHandler, NavigationView.NavigationChildView, ChildViewBinder, BackButtonHandler {

    /**
     * Describes one entry of the list. id() is the key update() uses: a row whose id already has a
     * view keeps that view, and a view whose id is no longer produced is removed.
     */
    sealed class Row {
        abstract fun id(): String

        data class FieldRow(val field: Field<*>) : Row() {
            /**
             * Name plus transientId keeps apart same-named fields that belong to different items,
             * such as the fields repeated in each item of an inline compound field.
             */
            override fun id(): String = "field_${field.name}.${field.transientId}"
        }

        data class Item(val field: CompoundField, val index: Int) : Row() {
            /**
             * For field "x" with transientId 7, the item at index 2 gets the id "item_x.7_2".
             */
            override fun id(): String = "item_${field.name}.${field.transientId}_${index}"
        }

        data class Delete(val firstItemField: Field<*>) : Row() {
            /**
             * Kotlin string templates print a null parentField as "null", so a field without a
             * parent still gives an id of the form "null_name.id_delete".
             */
            override fun id(): String =
                "${firstItemField.parentField?.name}_${firstItemField.name}.${firstItemField.transientId}_delete"
        }
        data class SectionHeader(val title: String, val subtitle: String?, val sectionIndex: Int) : Row() {
            /**
             * The id depends only on sectionIndex. The delete block appended by rows() uses -1,
             * which gives "section_header_-1".
             */
            override fun id(): String = "section_header_${sectionIndex}"
        }

        /**
         * firstItemField is only set for inline item footers. It puts that item's first field's
         * transientId into the id, so several footers that share sectionIndex -1 still get distinct
         * keys.
         */
        data class SectionFooter(val footer: String?, val sectionIndex: Int, val firstItemField: Field<*>? = null) : Row() {
            /**
             * When firstItemField is null, the id ends in ".null", e.g. "section_footer_-1.null"
             * for the trailing delete block.
             */
            override fun id(): String = "section_footer_${sectionIndex}.${firstItemField?.transientId}"
        }

        /**
         * Nothing in this file creates an Info row. update() still renders one through infoView()
         * if one appears in the list.
         */
        data class Info(val info: String, val id: String) : Row() {
            override fun id(): String = id
        }
    }

    protected var binding = CompoundFieldDetailBinding.inflate(LayoutInflater.from(context), this, true)
    private var navigationView: NavigationView? = null
    private val layoutInflater = LayoutInflater.from(context)
    /**
     * Property initializers run in declaration order, so this lookup finds the view only because
     * binding has already inflated the layout into this view.
     */
    private val fieldParent: LinearLayout = findViewById<LinearLayout>(R.id.field_parent)
    private val titleBar = TitleBar(context)
    /**
     * These four values are everything onSaveInstanceState() stores. bindChild() of the parent
     * reads parentFieldName and indexInParent to rebind this view.
     */
    var parentFieldName: String? = null
    var indexInParent: Int = 0
    /**
     * JSON of the item taken on the first bind(). finish() compares against it to detect edits and
     * restores it when edits are discarded.
     */
    var initialValueJSON: String? = null
    var isNewItem: Boolean = false

    private var parentField: CompoundField? = null
    /**
     * The field list of the edited item, assigned in bind(). Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var fields: List<Field<*>>
    private lateinit var fieldsByName: Map<String, Field<*>>
    private lateinit var sections: List<CompoundField.Section>
    /**
     * A value of zero means no touch is being tracked. onInterceptTouchEvent() resets both to zero
     * after it hides the keyboard.
     */
    private var downX: Float = 0f
    private var downY: Float = 0f

    private val disposables = mutableListOf<Disposable>()
    /**
     * Maps each shown row id to its view, in step with the children of fieldParent.
     */
    private val currentRows = mutableMapOf<String, View>()

    /**
     * Cancel is added before Done, so it comes first in the title bar. Done saves through
     * finish(true), and Cancel goes through finish(false).
     */
    init {
        id = R.id.compound_field_detail_view
        titleBar.setTitle("")
        val done = titleBar.createButton("Done")
        done.setOnClickListener {
            finish(true)
        }
        val cancel = titleBar.createButton("Cancel")
        cancel.setOnClickListener {
            finish(false)
        }
        titleBar.items().addView(cancel)
        titleBar.items().addView(done)
        titleBar.icon().visibility = View.GONE
    }

    override fun setNavigationView(navigationView: NavigationView) {
        this.navigationView = navigationView
    }

    /**
     * The state must be the Bundle built by onSaveInstanceState(); any other Parcelable makes the
     * cast throw.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        val bundle = state as Bundle
        super.onRestoreInstanceState(bundle.getParcelable("super"))

        this.parentFieldName = bundle.getString("parentFieldName")
        this.indexInParent = bundle.getInt("indexInParent")
        this.initialValueJSON = bundle.getString("initialValueJSON")
        this.isNewItem = bundle.getBoolean("isNewItem")

        // since we don't get bind() calls for views that come from the saved state, we'll do it here
        (navigationView?.parentOf(this) as? ChildViewBinder)?.bindChild(this)
    }

    override fun onSaveInstanceState(): Parcelable {
        val bundle = Bundle()

        bundle.putParcelable("super", super.onSaveInstanceState())
        bundle.putString("parentFieldName", this.parentFieldName)
        bundle.putInt("indexInParent", this.indexInParent)
        bundle.putString("initialValueJSON", this.initialValueJSON)
        bundle.putBoolean("isNewItem", this.isNewItem)

        return bundle
    }

    /**
     * Only this view's own state is thawed and frozen. Row views are rebuilt from the model by
     * update(), and each one gets its list position as its view id.
     */
    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        dispatchThawSelfOnly(container)
    }

    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) {
        dispatchFreezeSelfOnly(container)
    }

    override fun getTitleBar(): TitleBar {
        return this.titleBar
    }

    /**
     * Inline compound fields are checked together with every field of every item they hold. Only
     * the first message of the first invalid field is shown, and the return value tells whether a
     * dialog appeared.
     */
    private fun alertAboutAnyInvalidField(): Boolean {
        val fieldsToCheck = fields.flatMap {
            if (it is CompoundField && it.style == "inline") listOf(it) + it.value.get().orEmpty().flatten() else listOf(it)
        }

        for (f in fieldsToCheck) {
            val validation = f.editingContext?.validate(f)?.firstOrNull()
            if (validation != null) {
                AlertDialog.Builder(context)
                    .setMessage(validation.message)
                    .setPositiveButton("OK") { _, _ -> }
                    .show()
                return true
            }
        }

        return false
    }

    /**
     * With save set, the item is validated, the view pops and itemUpdateEvent reports
     * indexInParent. Without save, an unchanged existing item pops at once; otherwise a dialog
     * asks first, and Discard calls back with confirmed = true. A confirmed discard removes a new
     * item, or writes initialValueJSON back into an edited one, then pops.
     */
    fun finish(save: Boolean, confirmed: Boolean = false) {
        if (save) {
            if (alertAboutAnyInvalidField()) return

            navigationView?.pop(true)
            parentField?.itemUpdateEvent?.send(indexInParent)
        } else {
            if (confirmed) {
                if (isNewItem) {
                    // user confirmed back press without saving. if we added a new item, get rid
                    // of it
                    parentField?.removeItem(indexInParent)
                } else {
                    // or if we edited an existing item, restore the original values
                    if (initialValueJSON != null) {
                        L.debug("initialValueJSON: $initialValueJSON")
                        parentField?.setItemJsonValue(indexInParent, JSONObject(initialValueJSON!!))
                    }
                }

                navigationView?.pop(true)
            } else {
                // Edits are detected by comparing the item's current JSON text with the snapshot.
                // A new item always counts as changed, so it always prompts.
                if (parentField?.itemJsonValue(indexInParent).toString() == initialValueJSON && !isNewItem) {
                    // no edits were made - go back without saving
                    navigationView?.pop(true)
                } else {
                    // user changes were made - prompt to discard and pop back if confirmed
                    AlertDialog.Builder(context)
                            .setMessage("Are you sure you want to discard your changes?")
                            .setNegativeButton("Keep editing") { _, _ -> }
                            .setPositiveButton("Discard") { _, _ ->
                                finish(false, confirmed = true)
                            }
                            .show()
                }
            }
        }
    }

    /**
     * The snapshot is taken only while initialValueJSON is null. A rebind after restore therefore
     * keeps the pre-edit values and does not capture the edits. The !! and the index lookup throw
     * if the field has no value or the index is out of range.
     */
    fun bind(field: CompoundField, index: Int) {
        parentFieldName = field.name
        indexInParent = index
        if (this.initialValueJSON == null)
            this.initialValueJSON = field.itemJsonValue(index).toString()
        parentField = field
        fields = field.value.get()!![index]
        sections = field.sections
        fieldsByName = fields.associateBy { it.name }

        // Each field of the item reports changes to fieldChanged(), which decides whether the rows
        // need rebuilding.
        fields.forEach { f ->
            disposables.add(f.value.subscribe(Subscriber { fieldChanged(f) }))
        }

        field.editingContext?.let { editingContext ->
            disposables.add(editingContext.fieldVisibilityChanged.subscribe {
                update()
            })
        }

        titleBar.setTitle(field.labelForItem(this.indexInParent))

        update()
    }

    /**
     * Attaches restored child views to the model. A nested CompoundFieldDetailView gets the
     * compound field of the same name from this item, and a species search view gets its
     * SpeciesField. This view must already be bound, because fieldsByName is read here.
     */
    override fun bindChild(childView: View) {
        when (childView) {
            is CompoundFieldDetailView -> {
                childView.parentFieldName?.let { fieldName ->
                    (fieldsByName[fieldName] as? CompoundField)?.let { childField ->
                        childView.bind(childField, childView.indexInParent)
                    }
                }
            }

            is SpeciesFieldSearchView -> {
                childView.fieldName?.let { fieldName ->
                    childView.field = fieldsByName[fieldName] as? SpeciesField
                }
            }

            is ItemSearchView -> {
            }

            else -> {}
        }
    }

    /**
     * Disposes every subscription made in bind() and empties the list, so later value changes no
     * longer reach this view.
     */
    private fun unbind() {
        disposables.forEach {
            it.dispose()
        }
        disposables.clear()
    }

    override fun willPush() {
    }

    override fun willPop() {
        ViewUtil.hideKeyboard(this)
    }

    override fun didPop() {
        unbind()
    }

    override fun didPush() {
    }

    /**
     * Rebuilds the rows each time the view comes back into sight, e.g. after a nested item view
     * pops with added or removed items.
     */
    override fun willShow() {
        ViewUtil.hideKeyboard(this)
        update()
    }

    override fun didShow() {
    }

    override fun willHide() {
    }

    override fun didHide() {
    }

    /**
     * Back always takes the same path as Cancel, including the discard prompt, and always reports
     * the press as handled.
     */
    override fun handleBack(): Boolean {
        finish(false)
        return true
    }

    /**
     * Never intercepts touches; it only watches drags to hide the keyboard. A down at (100, 200)
     * followed by a move to (100, 215) gives dy = 15 > 10, so the keyboard hides and tracking
     * resets to zero for the rest of the gesture. A down exactly at x or y zero is never tracked.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
            }
            MotionEvent.ACTION_MOVE -> {
                if (downX != 0f && downY != 0f) {
                    val x = abs(downX - ev.x)
                    val y = abs(downY - ev.y)

                    if (x > 10 || y > 10) {
                        ViewUtil.hideKeyboard(this)
                        downX = 0F
                        downY = 0F
                        return false
                    }
                }
            }
        }

        return false
    }

    /**
     * Only the named fields and inline compound fields trigger a rebuild. Changes to other fields
     * leave the rows as they are unless the editing context reports a visibility change.
     */
    private fun fieldChanged(f: Field<*>) {
        var shouldUpdate = f.name == "feedTypes" || f.name == "occupantType"
        shouldUpdate = shouldUpdate || (f.name == "threatsAssessed" || f.name == "siteManagementAssessed" || f.name == "failureLevel" || f.name == "siteDetailsAccurate")
        shouldUpdate = shouldUpdate || f.name == "disturbancesOccurred"
        shouldUpdate = shouldUpdate || (f is CompoundField && f.style == "inline")

        if (shouldUpdate) {
            update()
        }
    }

    /**
     * Without sections, the rows follow fields in order. With sections, names not found in this
     * item are dropped, and a section left with no rows gets no header or footer either. Program
     * customisation runs on the flattened list before the delete block is appended, so that block
     * is never passed to the hook.
     */
    private fun rows(): List<Row> {
        val rowsBySection: List<List<Row>>
        if (sections.isEmpty()) {
            val fieldRows = mutableListOf<Row>()
            for (field in fields) {
                fieldRows += rowsForField(field)
            }

            rowsBySection = listOf(fieldRows)
        } else {
            rowsBySection = sections.withIndex().map { (sectionIndex, section) ->
                var rows = section.fieldNames.mapNotNull { fieldsByName[it] }.flatMap { f -> rowsForField(f) }
                if (rows.isNotEmpty()) {
                    rows = listOf(Row.SectionHeader(section.title, section.subtitle, sectionIndex)) + rows + Row.SectionFooter(section.footer, sectionIndex)
                }
                rows
            }
        }

        var rows = rowsBySection.flatten()
        // Deletion is offered only for an existing item whose parent allows removal at this index
        // and whose parent is not inline; a null parentField also turns it off.
        val deletable = !isNewItem && parentField?.canRemoveItem(this.indexInParent) == true && parentField?.style != "inline"
        (parentField?.owner as? Program)?.let { rows = it.customiseCompoundFieldRows(parentField!!, rows) }

        if (deletable) {
            rows +=
                listOf(
                    Row.SectionHeader("", null, -1),
                    Row.Delete(fields.first()),
                    Row.SectionFooter(null, -1)
                )
        }

        return rows
    }

    /**
     * A hidden field yields no rows, and this also hides all of its nested rows. Two removable
     * inline items with three visible fields each give 3 + 1 + 1 rows per item, plus the field's
     * own row: 11 rows. A non-inline compound field gives one Item row per entry, plus its own row
     * only when canAddItem() is true.
     */
    private fun rowsForField(field: Field<*>): List<Row> {
        return if (isFieldVisible(field)) when (field) {
            is CompoundField -> {
                if (field.style == "inline") {
                    val items = field.value.get().orEmpty()
                    items.withIndex().map { (index, fieldsWithinItem) ->
                        val canDelete = field.canRemoveItem(index)
                        fieldsWithinItem.flatMap { f ->
                            rowsForField(f)
                        } + (if (canDelete) listOf(Row.Delete(fieldsWithinItem.first())) else listOf()) + Row.SectionFooter(null, -1, fieldsWithinItem.first())
                    }.flatten() + Row.FieldRow(field)
                } else {
                    val items = field.value.get().orEmpty().indices.map { Row.Item(field, it) }

                    if (field.canAddItem()) {
                        items + Row.FieldRow(field)
                    } else {
                        items
                    }
                }
            }

            else -> listOf(Row.FieldRow(field))
        } else listOf()
    }

    private fun isFieldVisible(field: Field<*>): Boolean {
        // A field without an editing context counts as visible.
        return field.editingContext?.isVisible(field) ?: true
    }

    /**
     * Removing stale views first and then inserting missing ones in ascending order puts each new
     * view at its row index. This works only while surviving rows keep their relative order
     * between calls. Surviving views are neither recreated nor moved.
     */
    private fun update() {
        val rows = rows()
        val rowIds = rows.map { it.id() }.toSet()

        // first remove anything that's hidden
        currentRows.keys.toList().forEach { key ->
            if (!rowIds.contains(key)) {
                fieldParent.removeView(currentRows[key])
                currentRows.remove(key)
            }
        }

        val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        rows.forEachIndexed { index, row ->
            if (!currentRows.containsKey(row.id())) {
                val isFieldRow = row is Row.FieldRow
                val view = when (row) {
                    is Row.FieldRow -> FieldViews.forField(row.field, context) as? View
                    is Row.Item -> CompoundFieldItemView(context).apply {
                        setField(row.field, row.index)
                    }

                    is Row.SectionHeader -> sectionHeaderView(row.title, row.subtitle)
                    is Row.SectionFooter -> sectionFooterView(row.footer)
                    is Row.Delete -> deleteView(row)
                    is Row.Info -> infoView(row.info)
                }

                view?.let {
                    // The id is the row's position when the view was created; later updates do not
                    // renumber it.
                    view.id = index
                    fieldParent.addView(view, index, layoutParams)
                    currentRows[row.id()] = view

                    // Program customisation of a field view runs once, when its view is created,
                    // and not on later updates.
                    if (isFieldRow) {
                        val fieldRow = row as Row.FieldRow
                        (fieldRow.field.owner as? Program)?.customiseFieldView(fieldRow.field, view)
                    }
                }
            }
        }
    }

    private fun deleteView(row: Row.Delete) =
        FieldDeleteBinding.inflate(LayoutInflater.from(context), fieldParent, false).also { binding ->
            binding.fieldLabel.text = deleteText(row)
            binding.root.isClickable = true
            binding.root.setOnClickListener {
                didPressDelete(row)
            }
        }.root

    /**
     * Uses the parent compound field's itemName, or its label when itemName is null. The cast
     * throws if the first field's parent is not a CompoundField.
     */
    fun deleteText(row: Row.Delete): String {
        val field = row.firstItemField.parentField as CompoundField
        return "Delete ${field.itemName ?: field.label}"
    }

    /**
     * The item to delete is found by matching its first field with firstItemField, so nothing is
     * removed when no item matches (index -1). Deleting the item this view edits also pops the
     * view, because its fields no longer exist.
     */
    private fun didPressDelete(row: Row.Delete) {
        AlertDialog.Builder(context)
            .setMessage(deleteText(row) + "?")
            .setPositiveButton("Delete") { _, _ ->
                (row.firstItemField.parentField as CompoundField).let { field ->
                    val index = field.value.get()?.indexOfFirst { it.first() == row.firstItemField }
                    if (index != null && index >= 0) {
                        field.removeItem(index)
                        if (field == parentField) {
                            navigationView?.pop(true)
                        }
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun sectionHeaderView(title: String, subtitle: String?): HeaderView {
        return HeaderView(context).apply {
            this.title.text = title
            this.subtitle.text = subtitle

            // The subtitle is hidden when null or blank, so headers without one take no extra
            // space.
            this.subtitle.isVisible = !subtitle.isNullOrBlank()
        }
    }

    private fun sectionFooterView(text: String?): FooterView {
        return FooterView(context).apply {
            this.title.text = text

            // The trailing delete block and inline item footers pass a null text, so their footers
            // show no title.
            this.title.isVisible = !text.isNullOrBlank()
        }
    }

    private fun infoView(text: String): InfoView {
        return InfoView(context).apply {
            this.title.text = text
        }
    }

    /**
     * Simple row views inflate their layout in init. Since initializers run in textual order, init
     * must stay above the findViewById properties or the lookups find nothing.
     */
    class InfoView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
    ) : LinearLayout(context, attrs, defStyle) {
        init {
            inflate(context, R.layout.field_info, this)
        }

        /**
         * Set by infoView() to the text of an Info row.
         */
        val title: TextView = findViewById(R.id.title)
    }

    class HeaderView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
    ) : LinearLayout(context, attrs, defStyle) {
        init {
            inflate(context, R.layout.field_section_header, this)
        }

        val title: TextView = findViewById(R.id.title)
        /**
         * sectionHeaderView() fills this and hides it when the section has no subtitle.
         */
        val subtitle: TextView = findViewById(R.id.subtitle)
    }

    class FooterView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
    ) : LinearLayout(context, attrs, defStyle) {
        init {
            inflate(context, R.layout.field_section_footer, this)
        }

        val title: TextView = findViewById(R.id.title)
    }
}
