/*
 * Shows a list for choosing a survey program, then opens a survey recording view for the chosen
 * program. rows() builds the list in sections from the program lookup and saved favourites: the
 * default program, then favourites with a manage button, then other programs, where grouped
 * programs collapse under one expandable row. ListAdapter rebuilds the rows whenever a group is
 * toggled or the favourites dialog closes. expandedGroup is the state the view and adapter share.
 * Picking a program may first show a confirmation dialog before the survey view is pushed.
 */
package au.org.lorlalor.birdata.view.survey

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import au.org.lorlalor.birdata.R
import au.org.lorlalor.birdata.Settings
import au.org.lorlalor.birdata.databinding.ProgramSelectionBinding
import au.org.lorlalor.birdata.extensions.Program
import au.org.lorlalor.birdata.extensions.ProgramGroup
import au.org.lorlalor.birdata.model.Lookup
import au.org.lorlalor.birdata.util.DialogUtil
import au.org.lorlalor.birdata.util.L
import au.org.lorlalor.birdata.util.ViewUtil

import com.renlevan.android.NavigationView
import com.renlevan.android.TitleBar
import com.renlevan.bind.Obs

class ProgramSelectionView(ctx : Context) : RelativeLayout(ctx), NavigationView.AppearanceHandler, NavigationView.HasTitleBar {
    private val titleBar = TitleBar(context)
    /**
     * At most one group is open at a time, and null means all groups are collapsed. rows() and the
     * group rows compare it to groups by equality.
     */
    var expandedGroup : ProgramGroup? = null

    /**
     * The viewTypeId becomes the RecyclerView view type: 1 is a header, 2 is a footer, and 3 to 5
     * share the list item layout.
     */
    sealed class Row(val viewTypeId : Int) {
        /**
         * Used only as the sort key. Headers, footers and buttons have no title.
         */
        open fun title(): String? { return null }

        data class Header(val text: String) : Row(1)
        data class Footer(val text: String) : Row(2)
        data class Button(val text: String) : Row(3)
        data class Item(val item : Lookup.Item, val indented : Boolean = false) : Row(4) {
            override fun title(): String? { return item.name }
        }
        data class Group(val group : ProgramGroup) : Row(5) {
            override fun title(): String? { return group.name }
        }
    }

    private fun rows() : List<Row> {
        val programItems = Lookup.PROGRAM.items()
        val standardPrograms = programItems.filter { item -> item.code == "birdata" }
        val favouritePrograms = Settings.favouriteProgramCodes(context)
        val favouriteProgramItems = programItems.filter { item -> favouritePrograms.contains(item.code) }
        // Programs with a group are left out here and shown under their group row instead.
        // Favourites are not removed, so a favourite also appears under Other Programs.
        val allProgramItems = programItems.filter { item -> item.code != "birdata" && Program.get(item.code)?.group == null }

        // Only the first group with a given code is kept, so each group gets one row.
        val groups = programItems.mapNotNull { item ->
            val program = Program.get(item.code)
            return@mapNotNull program?.group }.distinctBy { group -> group.code }

        // Ungrouped programs and one collapsible row per group, sorted by title
        val items =
            allProgramItems.map { Row.Item(it) } +
            groups.map { Row.Group(it) }

        // Group rows sort by group name in among the ungrouped programs. For example, ungrouped
        // "Beach" and group "Atlas" put the Atlas row first.
        val sortedItems = items.sortedBy { it.title() }

        val itemsMut = sortedItems.toMutableList()

        expandedGroup?.let { group ->
            val groupPrograms = programItems.filter { item ->
                val program = Program.get(item.code)
                return@filter program?.group == group }
            val rows = groupPrograms.map { Row.Item(it, true) }.sortedBy { it.title() }
            // The expanded group's programs go directly after its row, indented and sorted by
            // name. If the group row is at index 2 and has three programs, they take indices 3 to
            // 5.
            val idx = itemsMut.indexOf(Row.Group(group))
            itemsMut.addAll(idx + 1, rows)
        }

        // The order of the sections is fixed; only the program rows in each section vary.
        val list = listOf(Row.Header("")) +
            standardPrograms.map { Row.Item(it) } +
            listOf(Row.Footer("Default Program for standardised and incidental surveys. Set other Programs as Favourites below to access specialised survey types.")) +
            listOf(Row.Header("Favourite Programs")) +
            favouriteProgramItems.map { Row.Item(it) } +
            listOf(Row.Button("Manage Favourites")) +
            listOf(Row.Header("Other Programs")) +
            itemsMut +
            listOf(Row.Footer(""))

        return list
    }

    /**
     * Property initializers and init blocks run in declaration order, so binding exists before the
     * init block below calls create() and sets up the list.
     */
    val binding = ProgramSelectionBinding.inflate(LayoutInflater.from(context), this, true)



    private class ListAdapter(val parent : ProgramSelectionView) : RecyclerView.Adapter<ListAdapter.ListViewHolder>() {
        // Rows are computed once when the adapter is built. They change only through update().
        var rows = parent.rows()

        // The whole list is rebuilt and rebound with no diffing, which also refreshes the group
        // expand markers.
        fun update() {
            rows = parent.rows()
            notifyDataSetChanged()
        }

        class ListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : ListViewHolder {
            val context = parent.context
            val view = when (viewType) {
                1 -> LayoutInflater.from(context).inflate(R.layout.field_section_header, parent, false)
                2 -> LayoutInflater.from(context).inflate(R.layout.field_section_footer, parent, false)
                3, 4, 5 -> LayoutInflater.from(context).inflate(R.layout.item_list_item_with_divider, parent, false)
                else -> null
            }
            view?.let {
                // Only the item layout is expected to have a subtitle. The lookup is null-safe, so
                // header and footer views are unaffected.
                it.findViewById<View>(R.id.subtitle)?.visibility = View.GONE
            }



            return ListViewHolder(view!!)
        }

        override fun getItemCount() : Int { return rows.size }

        override fun onBindViewHolder(holder : ListViewHolder, position : Int) {
            val row = rows[position]
            val context = holder.itemView.context

            L.debug("" + holder.itemView)

            when (row) {
                is Row.Header -> {
                    holder.itemView.findViewById<TextView>(R.id.title).text = row.text
                }
                is Row.Footer -> {
                    holder.itemView.findViewById<TextView>(R.id.title).text = row.text
                }
                is Row.Button -> {
                    val tv = holder.itemView.findViewById<TextView>(R.id.title)
                    tv.text = row.text
                    tv.setTextColor(context.resources.getColor(R.color.grey))

                    // Each click builds a fresh selection from the saved favourites and offers
                    // every program except the default one.
                    holder.itemView.setOnClickListener { view ->
                        val context = view.context
                        val favouritePrograms = Settings.favouriteProgramCodes(context)
                        val favouriteItems = Lookup.PROGRAM.items().filter { item -> favouritePrograms.contains(item.code) }
                        val selectionObs : Obs<Set<Lookup.Item>> = Obs.of(favouriteItems.toSet())
                        val allProgramItems = Lookup.PROGRAM.items().filter { item -> item.code != "birdata" }
                        val programsWithoutDefaultLookup : Lookup = object : Lookup() {
                            override fun items() = allProgramItems.toMutableList() }

                        val dialog = DialogUtil.createMultiSelectLookupDialog(context, selectionObs, programsWithoutDefaultLookup, "Select favourites", null, null, null)
                        // Dismissal saves whatever is selected when the dialog closes, then
                        // rebuilds the list so the favourites section matches.
                        dialog.setOnDismissListener {
                            selectionObs.get()?.let { items ->
                                val codes = items.map { item -> item.code }.toSet()
                                Settings.setFavouriteProgramCodes(context, codes)

                                (parent.binding.list.adapter as? ListAdapter)?.update()
                            }
                        }
                        dialog.show()
                    }
                }
                is Row.Item -> {
                    // Four leading spaces mark a program shown under an expanded group.
                    val indent = if (row.indented) "    " else ""

                    (holder.itemView.findViewById<View>(R.id.title) as? TextView)?.text = indent + row.item.name
                    // The first call is unconfirmed, so any confirmation dialog the program
                    // defines is shown before navigation.
                    holder.itemView.setOnClickListener { view ->
                        parent.handleProgramSelection(row.item)
                    }
                }
                is Row.Group -> {
                    // This value is captured at bind time. The click handler relies on the rebind
                    // after update() to keep it current.
                    val expanded = parent.expandedGroup == row.group
                    val expandMarker = if (expanded) " [ - ]" else " [ + ]"

                    (holder.itemView.findViewById<View>(R.id.title) as? TextView)?.text = row.title() + expandMarker
                    // Tapping an open group closes it. Tapping a closed group opens it and closes
                    // any other, since only one group is stored.
                    holder.itemView.setOnClickListener { view ->
                        parent.expandedGroup = if (expanded) null else row.group
                        update()
                    }
                }
            }
        }

        override fun getItemViewType(position : Int) = rows[position].viewTypeId
    }

    init {
        create()
    }

    override fun getTitleBar() : TitleBar { return titleBar }

    private fun create() {
        // Sets a fixed id for this view.
        id = R.id.program_selection_view

        binding.list.adapter = ListAdapter(this)
        val layoutManager = LinearLayoutManager(context)
        binding.list.layoutManager = layoutManager

        titleBar.setTitle("Select Program")

        // The title bar icon pops this view off the root navigation stack.
        titleBar.icon().setOnClickListener { v -> ViewUtil.root(v).pop(true) }
    }

    /**
     * Works in two passes. Unconfirmed, it may show the program's confirmation dialog and stop.
     * Its positive button calls back in with confirmed true, which skips straight to opening the
     * survey.
     */
    private fun handleProgramSelection(programItem : Lookup.Item, confirmed : Boolean = false) {
        if (!confirmed) {
            val program = Program.get(programItem.code)
            program?.newSurveyConfirmationDialog()?.let { dialog ->
                AlertDialog.Builder(context)
                    .setTitle(dialog.title)
                    .setMessage(dialog.message)
                    .setPositiveButton(dialog.acceptButtonTitle) { _, _ -> handleProgramSelection(programItem, true) }
                    .setNegativeButton(dialog.rejectButtonTitle) { _, _ -> /* Do nothing */ }
                    .show()
                // Returning here leaves navigation to the dialog's positive button. The negative
                // button does nothing, so the user stays on this list.
                return
            }
        }

        // The view is created before its model's program is set, and it is pushed only after that.
        val view = RecordSurveyView(context)
        view.create()
        view.model.program.value.set(programItem)
        ViewUtil.root(this).push(view, true)
        return
    }
}
