/*
 * A species picker shown on a NavigationView: text typed into the search box drives a ranked list,
 * and tapping a row writes that species into the field's value and pops the view. create must run
 * first, since it stores the field and binds a fresh Model whose observable search text feeds a
 * computed result list, and each recomputation refreshes the list adapter. The Model is
 * serializable, so the query survives state saving, but its context and field are transient. On
 * restore the model is rebound and a ChildViewBinder parent is handed this view through bindChild.
 * Results rank banding-code prefix matches first, then earlier name positions, with ties broken by
 * common name.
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
import au.org.lorlalor.birdata.model.Species
import au.org.lorlalor.birdata.model.field.SpeciesField
import au.org.lorlalor.birdata.util.L
import au.org.lorlalor.birdata.util.ViewUtil
import au.org.lorlalor.birdata.view.SectionView

import com.google.android.material.imageview.ShapeableImageView
import com.renlevan.android.ChildViewBinder
import com.renlevan.android.NavigationView
import com.renlevan.bind.Bind
import com.renlevan.bind.Computed
import com.renlevan.bind.Obs
import com.squareup.picasso.Picasso

import java.io.Serializable
import java.util.Locale

import org.apache.commons.lang3.ObjectUtils

class SpeciesFieldSearchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): LinearLayout(context, attrs, defStyleAttr), NavigationView.AppearanceHandler, NavigationView.NavigationChildView {

    var field: SpeciesField? = null
    var fieldName: String? = null

    var model: Model? = null
    private var navigationView: NavigationView? = null

    init {
        inflate(context, R.layout.species_search, this)

        id = R.id.record_survey_species_search_view

        mainSection().setTitleText("Species")
        mainSection().setTitleIcon(R.drawable.survey_details)
        mainSection().setFrameColor(ContextCompat.getColor(context, R.color.dark_blue))

        resultsList().adapter = Adapter()
        // Any touch on the list calls ViewUtil.focusRoot; returning false leaves the touch to the
        // list, so scrolling and item clicks still work.
        resultsList().setOnTouchListener(OnTouchListener { view, event ->
            ViewUtil.focusRoot(view)
            false
        })

        // position indexes the same results list the adapter draws from, so the tapped row maps to
        // the species shown; pop(true) closes the picker once the value is set.
        resultsList().setOnItemClickListener { parent, view, position, id ->
            model?.let { model ->
                val species = model.results.get()[position].species
                field?.value?.set(species)
                navigationView?.pop(true)
            }
        }
    }

    override fun setNavigationView(view: NavigationView?) {
        navigationView = view
    }

    /**
     * Expects the Bundle built by onSaveInstanceState under the same keys. The field itself is not
     * restored here, only its name.
     */
    override fun onRestoreInstanceState(state: Parcelable) {
        val bundle = state as Bundle
        super.onRestoreInstanceState(bundle.getParcelable("super"))
        fieldName = bundle.getString("fieldName")

        model = bundle.getSerializable("model") as Model
        bind(model ?: Model())
        val parent = navigationView?.parentOf(this)
        if (parent is ChildViewBinder) {
            parent.bindChild(this)
        }
    }

    /**
     * Keys must match those read back in onRestoreInstanceState; the Model goes in as a
     * Serializable.
     */
    override fun onSaveInstanceState(): Parcelable {
        return Bundle().also {
            it.putParcelable("super", super.onSaveInstanceState())
            it.putSerializable("model", model)
            it.putString("fieldName", fieldName)
        }
    }

    /**
     * Sets field before bind because bind copies this.field into the model.
     */
    fun create(field: SpeciesField) {
        this.field = field
        this.fieldName = field.name
        bind(Model())
    }

    /**
     * Context and field are copied into the model on every bind because they are transient and are
     * null after deserialization.
     */
    internal fun bind(model: Model) {
        this.model = model
        model.ctx = context
        model.field = field
        model.results.subscribe { results ->
            (resultsList().adapter as BaseAdapter).notifyDataSetChanged()
        }
        Bind.textView(searchField(), model.searchText)

    }

    private fun searchField() = findViewById<EditText>(R.id.search)
    private fun mainSection() = findViewById<SectionView>(R.id.main)
    private fun resultsList() = findViewById<ListView>(R.id.results)

    /**
     * Posting defers the focus request until after the current pass on the UI thread.
     */
    override fun willShow() {
        post {
            ViewUtil.focus(searchField())
        }
    }

    override fun willHide() {

    }

    override fun didHide() {
    }

    override fun didShow() {
    }

    inner class Adapter: BaseAdapter() {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

            // A recycled row is reused only when it is already a ResultView.
            val view = (convertView as? ResultView) ?: ResultView(context)

            model?.let {
                val result = it.results.get()[position]
                view.setSpecies(result.species, true)
            }
            return view
        }

        /**
         * Rows are looked up through model.results directly, so item and id are unused.
         */
        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getCount(): Int {
            // Zero rows until a model is bound.
            model?: return 0
            return model!!.results.get()?.size ?: 0
        }
    }

    @Suppress("CANNOT_OVERRIDE_INVISIBLE_MEMBER")
    class Model: Serializable {
        @Transient
        internal var ctx: Context? = null
        @Transient
        internal var field: SpeciesField? = null
        internal val searchText = Obs<String>("")
        /**
         * Recomputed from searchText; the !! relies on searchText never being null, and it starts
         * as an empty string.
         */
        internal val results = object: Computed<List<Result>>() {
            override fun compute(): List<Result> {
                return speciesMatchingSearch(searchText.get()!!)
            }
        }

        internal fun speciesMatchingSearch(search: String) : List<Result> {
            val timeStart = System.nanoTime()
            val result = mutableListOf<Result>()
            // Without a field the pool falls back to Species.avian(). Species ranked -1 are
            // dropped, and the elapsed milliseconds are logged for each search.
            val speciesList = field?.availableSpecies() ?: Species.avian()
            for (species in speciesList) {
                val rank = rank(species, search)
                if (rank != -1) {
                    result.add(Result(species, rank))
                }
            }
            result.sort()
            L.debug("${search}: ${(System.nanoTime() - timeStart)/1000000}ms")
            return result
        }

        // 1000 marks a name that does not contain the query
        private fun searchIndex(name: String, query: String) : Int {
            // Only the name is lowercased here; rank has already lowercased the query.
            val index = name.lowercase(Locale.getDefault()).indexOf(query)
            if (index == -1) return 1000
            return index
        }

        // Lower ranks sort first; a banding code prefix match beats any name match, -1 means no match
        private fun rank(species: Species, unnormalizedQuery: String) : Int {
            val query = unnormalizedQuery.trim().lowercase(Locale.getDefault()).replace('-', ' ')
            if (query.length == 0) {
                return 1
            }

            // Worked example: query "Fairy-Wren" becomes "fairy wren"; common name "Superb
            // Fairy-wren" becomes "superb fairy wren", lowercased index 7, so rank 8. With no
            // match in either name, 1 + 1000 gives 1001, which returns -1. An empty query ranks
            // every species 1, so all are listed in common-name order.
            var searchIndex = 1 + minOf(
                searchIndex(species.commonName.replace('-', ' '), query),
                searchIndex(species.scientificName, query)
            )
            // Hyphens are replaced in the query but not in the banding code.
            if (species.bandingCode().lowercase(Locale.getDefault()).startsWith(query)) {
                searchIndex = 0
            }
            if (searchIndex >= 1000) return -1
            return searchIndex
        }
    }

    internal class Result(val species: Species, private val rank: Int): Comparable<Result> {
        override fun compareTo(other: Result): Int {
            // Ascending rank first, then common name, so equal ranks list alphabetically.
            val first = ObjectUtils.compare(this.rank, other.rank)
            if (first == 0) {
                return ObjectUtils.compare(this.species.commonName, other.species.commonName)
            }
            return first
        }
    }

    internal class ResultView(ctx: Context): LinearLayout(ctx) {
        init {
            inflate(ctx, R.layout.species_search_list_item, this)
        }

        /**
         * showCode hides the banding code entirely with GONE rather than leaving blank space.
         * Picasso shows the placeholder until the small image loads.
         */
        fun setSpecies(species: Species, showCode: Boolean) {
            title().setTextColor(ContextCompat.getColor(context, R.color.blue))
            title().text = species.commonName
            subtitle().text = species.scientificName
            code().visibility = if (showCode) View.VISIBLE else View.GONE
            code().text = species.bandingCode()

            Picasso.with(context).load(species.smallImageURL()).placeholder(R.drawable.placeholder).into(imageView())
        }

        private fun imageView() = findViewById<ShapeableImageView>(R.id.image)
        fun title() = findViewById<TextView>(R.id.title)
        fun subtitle() = findViewById<TextView>(R.id.subtitle)
        fun code() = findViewById<TextView>(R.id.code)
    }

}
