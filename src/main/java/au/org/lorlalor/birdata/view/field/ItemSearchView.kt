/*
 * A search screen shown inside a NavigationView, used to pick one item from a list. create() takes
 * any items plus a callback and binds a new Model. bind() ties the search EditText to
 * model.searchText and reloads the ListView each time model.results changes. The Model keeps items
 * whose toString() contains the trimmed search text, ordered by where the match starts. Tapping a
 * row passes its item to didSelectItem and pops the screen. Saved state holds fieldName and the
 * Serializable model but not the callback; on restore the view asks the parent ChildViewBinder, if
 * there is one, to bind it again.
 */
package au.org.lorlalor.birdata.view.field

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.core.content.ContextCompat

import au.org.lorlalor.birdata.R
import au.org.lorlalor.birdata.util.L
import au.org.lorlalor.birdata.util.ViewUtil
import au.org.lorlalor.birdata.view.SectionView

import com.renlevan.android.ChildViewBinder
import com.renlevan.android.NavigationView
import com.renlevan.bind.Bind
import com.renlevan.bind.Computed
import com.renlevan.bind.Obs

import java.io.Serializable
import java.lang.System.nanoTime

import org.apache.commons.lang3.ObjectUtils

class ItemSearchView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), NavigationView.AppearanceHandler, NavigationView.NavigationChildView {

    var fieldName: String? = null

    private var navigationView: NavigationView? = null
    var model: Model? = null
    var didSelectItem: (Any) -> Unit = {}

    init {
        inflate(context, R.layout.species_search, this)
        id = R.id.item_search_view

        mainSection().apply {
            setTitleText("Select item")
            setTitleIcon(R.drawable.survey_details)
            setFrameColor(ContextCompat.getColor(context, R.color.dark_blue))
        }

        resultsList().apply {
            adapter = Adapter()
            // Touching the list moves focus to the root view; returning false lets the ListView
            // still handle scrolling and item clicks.
            setOnTouchListener { v, _ ->
                ViewUtil.focusRoot(v)
                false
            }
            setOnItemClickListener { _, _, position, _ ->
                model?.run {
                    // Position indexes the same results list whose size the adapter reports as its
                    // count.
                    val result = results.get()[position]
                    didSelectItem(result.item)
                    navigationView?.pop(true)
                }
            }
        }
    }

    override fun setNavigationView(view: NavigationView) {
        this.navigationView = view
    }

    inner class Adapter : BaseAdapter() {
        /**
         * Rows are read straight from model.results, so getItem returns null and every id is 0;
         * the click handler looks items up by position itself. With no model the list has zero
         * rows.
         */
        override fun getCount() = model?.results?.get()?.size ?: 0
        override fun getItem(position: Int): Nothing? = null
        override fun getItemId(position: Int) = 0L
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View =
            (convertView as? ResultView ?: ResultView(context)).also {
                model?.results?.get()?.get(position)?.run { it.setResult(this) }
            }
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // Expects the Bundle built by onSaveInstanceState, with the parent state under "super". If
        // no model was saved, an empty Model with no items is bound.
        val bundle = state as Bundle
        super.onRestoreInstanceState(bundle.getParcelable("super"))
        fieldName = bundle.getString("fieldName")
        model = bundle.getSerializable("model") as? Model
        bind(model ?: Model())
        (navigationView?.parentOf(this) as? ChildViewBinder)?.bindChild(this)
    }

    override fun onSaveInstanceState(): Parcelable = Bundle().also {
        it.putParcelable("super", super.onSaveInstanceState())
        it.putString("fieldName", fieldName)
        // ctx is @Transient, so it is not saved, and bind sets it again after a restore.
        it.putSerializable("model", model)
    }

    fun create(items: List<Any>, didSelectItem: (Any) -> Unit) {
        this.didSelectItem = didSelectItem
        // The model starts null, so the list stays empty until create or a restore binds one.
        bind(Model().also{ it.items = items })
    }

    /**
     * Each call adds a new subscription to the given model's results.
     */
    internal fun bind(model: Model) {
        this.model = model
        model.ctx = context
        model.results.subscribe {
            (resultsList().adapter as BaseAdapter).notifyDataSetChanged()
        }

        Bind.textView(searchField(), model.searchText)
    }

    private fun searchField(): EditText = findViewById(R.id.search)
    private fun mainSection(): SectionView = findViewById(R.id.main)
    private fun resultsList(): ListView = findViewById(R.id.results)

    override fun willShow() {
        // post defers the focus call to a later message on the UI thread instead of running it
        // inside willShow.
        post {
            ViewUtil.focus(searchField())
        }
    }

    override fun didShow() {}
    override fun willHide() {}
    override fun didHide() {}

    /**
     * Sorts by ascending rank, so earlier match positions come first; equal ranks fall back to
     * comparing descriptions as strings.
     */
    class Result(val item: Any, val description: String, private val rank: Int) : Comparable<Result> {
        override fun compareTo(other: Result): Int {
            return ObjectUtils.compare(rank, other.rank)
                .let { if (it == 0) ObjectUtils.compare(description, other.description) else it }
        }
    }

    class Model: Serializable {
        @Transient internal var ctx: Context? = null

        internal val searchText = Obs("")
        var items: List<Any> = listOf()

        internal val results = object : Computed<List<Result>>() {
            // searchText starts as "", so the !! holds as long as nothing stores null into it.
            override fun compute(): List<Result> = itemsMatchingSearch(searchText.get()!!)
        }

        /**
         * Builds a Result for each item that rank accepts, sorts the list and logs the elapsed
         * milliseconds. For example, with the search "mag", "Magpie" matches at index 0 and
         * "Australian Magpie" at index 11, so "Magpie" is listed first.
         */
        internal fun itemsMatchingSearch(search: String): List<Result> {
            val timeStart = nanoTime()
            return items.mapNotNull {
                val rank = rank(it.toString(), search)
                if (rank != -1) {
                    Result(it, it.toString(), rank)
                } else {
                    null
                }
            }.sorted().also {
                L.debug("$search: ${(nanoTime() - timeStart) / 1000000}ms")
            }
        }

        /**
         * 1000 stands for "not found". rank also treats any index of 1000 or more as no match, so
         * a match starting at index 1000 or later is dropped.
         */
        private fun searchIndex(str: String, search: String) = str.lowercase().indexOf(search).let {
            if (it == -1) {
                1000
            } else {
                it
            }
        }
        private fun rank(str: String, search: String): Int {
            // Lowercasing both sides and turning hyphens into spaces lets "red-browed" match "Red
            // Browed". An empty search gives every item rank 1, so all items are listed in
            // description order.
            val srch = search.trim().lowercase().replace('-', ' ')
            if (srch.isEmpty()) return 1
            return searchIndex(str.replace('-', ' '), srch).let {
                if (it >= 1000) -1 else it
            }
        }
    }

    /**
     * One list row; setResult shows the result's description in the title TextView.
     */
    class ResultView(ctx: Context): LinearLayout(ctx) {
        init {
            inflate(ctx, R.layout.item_list_item, this)
        }

        fun title(): TextView = findViewById(R.id.title)
        fun setResult(result: Result) {
            title().text = result.description
        }
    }
}
