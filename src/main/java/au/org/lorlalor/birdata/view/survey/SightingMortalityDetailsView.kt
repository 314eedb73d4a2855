/*
 * Shows and edits the dead, sick or injured counts for one sighting inside a navigation stack,
 * with a help link, a title bar and a column of field rows. bind() stores the model, decides
 * whether the sighting is mortality-only (the unidentifiable dead bird species), and subscribes to
 * every field whose name ends in "Count" so that updateFields() keeps the shown rows in step as
 * counts change. updateFields() removes rows for fields the mortality extension now hides and
 * inserts new rows at their sorted slot. finish() checks the mortality fields with every
 * extension, then either returns to SightingDetailsView or passes the model and flags to
 * RecordSurveyView. Subscriptions are dropped on rebind and on pop.
 */
package au.org.lorlalor.birdata.view.survey

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import au.org.lorlalor.birdata.R
import au.org.lorlalor.birdata.databinding.RecordSurveySightingMortalityDetailsBinding
import au.org.lorlalor.birdata.extensions.Extension
import au.org.lorlalor.birdata.extensions.mortality.MortalityExtension
import au.org.lorlalor.birdata.model.Species
import au.org.lorlalor.birdata.model.field.CompoundField
import au.org.lorlalor.birdata.model.field.Field
import au.org.lorlalor.birdata.util.ViewUtil
import au.org.lorlalor.birdata.view.StaticContentView
import au.org.lorlalor.birdata.view.field.FieldViews
import au.org.lorlalor.birdata.view.field.PhotoDetailView

import com.renlevan.android.BackButtonHandler
import com.renlevan.android.ChildViewBinder
import com.renlevan.android.NavigationView
import com.renlevan.android.TitleBar
import com.renlevan.bind.Disposable
import com.squareup.picasso.Picasso

/**
 * Also acts as a ChildViewBinder, so PhotoDetailView children get the model's media field.
 */
class SightingMortalityDetailsView(ctx: Context)
    : FrameLayout(ctx),
        NavigationView.HasTitleBar,
        NavigationView.NavigationStackHandler,
        NavigationView.NavigationChildView,
        BackButtonHandler,
        ChildViewBinder {

    private var navigationView: NavigationView? = null

    private val binding = RecordSurveySightingMortalityDetailsBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * Zero in either coordinate means no touch is being tracked. onInterceptTouchEvent sets both
     * back to zero after it hides the keyboard.
     */
    private var downX: Float = 0F
    private var downY: Float = 0F

    lateinit var model: SightingModel

    private val disposables = mutableListOf<Disposable>()

    /**
     * True for any species other than the unidentifiable dead bird. In that case this is a
     * sub-screen of a full sighting: Done and Cancel are not shown, back is not intercepted, and
     * finish returns to SightingDetailsView.
     */
    private var hasSighting = false

    private val titleBar: TitleBar

    val saveButton: Button
    val cancelButton: Button

    init {
        id = R.id.record_survey_sightings_mortality_details_view
        binding.main.setTitleText("Dead/Sick/Injured Birds")
        binding.main.setTitleIcon(R.drawable.survey_details)
        binding.main.setFrameColor(ContextCompat.getColor(context, R.color.purple))

        val subtitle = SpannableString("Report the number of birds in this sighting that were sick/dead/injured.\n\n" +
                "Make sure all live birds (sick or injured but not dead) are also included in your overall count for this species. (Help)")
        // The span covers the first "(Help)", which ends the text. A tap pushes the local help
        // page onto the root navigation view.
        subtitle.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val view = StaticContentView.localHTMLContentView(context, "help/mortality_count.html", "Dead/sick/injured Birds")
                ViewUtil.root(this@SightingMortalityDetailsView).push(view, true)
            }
        }, subtitle.indexOf("(Help)"), subtitle.indexOf("(Help)") + "(Help)".length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        binding.subtitle.text = subtitle
        // Without this movement method the ClickableSpan gets no taps.
        binding.subtitle.movementMethod = LinkMovementMethod.getInstance()

        titleBar = TitleBar(context)

        // Created here, but both buttons join the title bar only in bind(), and only for
        // mortality-only sightings.
        saveButton = titleBar.createButton("Done")
        saveButton.setOnClickListener {
            finish(true, false)
        }

        cancelButton = titleBar.createButton("Cancel")
        cancelButton.setOnClickListener {
            finish(false, false)
        }

        titleBar.icon().setOnClickListener { ViewUtil.root(it)!!.back(true) }

        binding.deleteButton.setOnClickListener {
            AlertDialog.Builder(context)
                    .setTitle("Delete sighting")
                    .setPositiveButton("Delete") { _, _ ->
                        this.finish(false, true)
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
        }
    }

    /**
     * Child views' saved states are skipped; only the Bundle from onSaveInstanceState passes
     * through.
     */
    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) = dispatchThawSelfOnly(container)
    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) = dispatchFreezeSelfOnly(container)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
            }

            MotionEvent.ACTION_MOVE -> {
                // Example: down at (100, 200), move to (105, 212). yDiff is 12, which is over 10,
                // so the keyboard hides once and later moves do nothing until the next down.
                if (downX != 0F && downY != 0F) {
                    val xDiff = Math.abs(downX - ev.x)
                    val yDiff = Math.abs(downY - ev.y)

                    // once the finger moves beyond the threshold, hide the keyboard
                    if (xDiff > 10 || yDiff > 10) {
                        ViewUtil.hideKeyboard(this)
                        downX = 0F
                        downY = 0F
                    }
                }
            }
        }

        // Never intercept; the gesture is only observed.
        return false
    }


    /**
     * Reads the Bundle from onSaveInstanceState ("super" for the parent state, "model" for the
     * model). setNavigationView must already have run, and a RecordSurveyView must be in the
     * stack, or the !! throws.
     */
    override fun onRestoreInstanceState(state: Parcelable) {
        val state = state as Bundle
        super.onRestoreInstanceState(state.getParcelable("super"))


        model = state.getSerializable("model") as SightingModel

        navigationView!!.findView(RecordSurveyView::class.java)!!.bindChild(this)
    }

    override fun setNavigationView(navigationView: NavigationView) {
        this.navigationView = navigationView
    }

    override fun onSaveInstanceState(): Parcelable? {
        val state = Bundle()
        state.putParcelable("super", super.onSaveInstanceState())
        state.putSerializable("model", model)
        return state
    }

    /**
     * May be called again with a new model; the old subscriptions and rows are cleared below.
     */
    fun bind(model: SightingModel) {
        this.model = model

        val mortalityOnly = model.speciesID == MortalityExtension.unidentifiableDeadBirdSpecies.id
        // Delete is offered only for an existing mortality-only sighting. A new one shows no
        // delete button.
        val canDelete = mortalityOnly && !model.isNew

        hasSighting = !mortalityOnly

        binding.deleteButton.visibility = if (canDelete) View.VISIBLE else View.GONE

        // A second bind finds the buttons in place already.
        if (!hasSighting && cancelButton.parent == null) {
            titleBar.items().addView(cancelButton)
            titleBar.items().addView(saveButton)
        }

        val species = Species.withID(model.speciesID)

        binding.speciesTitle.text = model.title()
        binding.speciesSubtitle.text = species?.scientificName

        Picasso.with(context).load(species?.smallImageURL())
                .placeholder(R.drawable.placeholder)
                .into(binding.speciesImage)

        // Drops the previous bind's subscriptions before new ones are added, so an old model
        // cannot trigger updateFields.
        disposeSubscriptions()

        // Notes and media come after the mortality fields, but row order is set later by
        // sortIndex.
        fields = mortalityFields().plus(listOf(model.notes, model.media))
        // Rows from an earlier bind edit the earlier model's fields.
        fieldRows.values.forEach { binding.fieldsParent.removeView(it) }
        fieldRows.clear()
        fields.forEach {
            if (it.name.endsWith("Count")) {
                // Each count change re-runs updateFields, so fields whose visibility depends on
                // counts appear or vanish at once.
                val disposable = it.value.subscribe { updateFields() }
                disposables.add(disposable)
            }
        }

        // Builds the first set of rows. Without this call nothing shows until a count changes.
        updateFields()
    }

    private fun mortalityFields(): List<Field<*>> {
        // Takes the first group of the "mortalityDetails" compound field. The result is an empty
        // list when that field is missing, is not compound, or its value is null.
        return (model.extensionField("mortality", "mortalityDetails") as? CompoundField)?.value?.get()?.get(0) ?: listOf()
    }

    private fun disposeSubscriptions() {
        disposables.forEach {
            it.dispose()
        }

        disposables.clear()
    }

    /**
     * Keyed by field name, so two fields sharing a name would share one row.
     */
    private val fieldRows = mutableMapOf<String, View>()

    private var fields: List<Field<*>> = listOf()

    internal fun updateFields() {

        val parent = binding.fieldsParent
        val ext = Extension.get("mortality")!!
        val visibleFields = fields.filter(ext::isVisible).sortedBy(Field<*>::sortIndex)

        val expectedFieldNames = visibleFields.map(Field<*>::name).toSet()
        // Copied to a list so entries can be removed from the map during the loop.
        val currentFieldNames = fieldRows.keys.toList()

        currentFieldNames.forEach {
            if (!expectedFieldNames.contains(it)) {
                parent.removeView(fieldRows[it])
                fieldRows.remove(it)
            }
        }

        // Kept rows stay in order and hidden ones are already gone, so adding at index i places
        // each new row in its sorted slot. Example: visible [A, B, C] with rows A and C present; B
        // goes in at index 1.
        visibleFields.forEachIndexed { i, field ->
            if (!fieldRows.containsKey(field.name)) {
                // Falls back to an empty View when FieldViews gives no View, so the name still
                // maps to a row.
                val view = FieldViews.forField(field, context) as? View ?: View(context)
                parent.addView(view, i, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                fieldRows[field.name] = view
            }
        }
    }

    override fun bindChild(view: View) {
        when (view) {
            is PhotoDetailView -> {
                // Only a PhotoDetailView with an index is bound, to that entry of the model's
                // media.
                val index = view.index
                if (index != null) {
                    view.setField(model.media, index)
                }
            }
        }
    }

    override fun getTitleBar() = titleBar

    /**
     * After leaving the stack, count changes no longer rebuild rows.
     */
    override fun didPop() {
        disposeSubscriptions()
    }

    override fun handleBack(): Boolean {
        // Only a mortality-only sighting that is new or changed asks Save or Discard. Returning
        // true consumes the back press; false lets navigation go back.
        if (!hasSighting && (model.isNew || model.changed())) {
            AlertDialog.Builder(context)
                    .setMessage("Save Sighting?")
                    .setPositiveButton("Save") { _, _ ->
                        this.finish(true, false)
                    }
                    .setNegativeButton("Discard") { _, _ ->
                        this.finish(false, false)
                    }
                    .show()

            return true
        }

        return false
    }

    internal fun alert(title: String, message: String) {
        AlertDialog.Builder(context)
                .setTitle(title)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton("OK") { _, _ -> }
                .show()
    }

    internal fun finish(save: Boolean, delete: Boolean) {

        // Only Done validates, and delete skips it. The first message from any extension for any
        // mortality field shows an alert and stops finish. Notes and media are not checked.
        if (save && !delete) {
            for (e in Extension.all) {
                for (field in mortalityFields()) {
                    val message = e.validate(field).firstOrNull()

                    if (message != null) {
                        alert(message.message, message.hint ?: "")
                        return
                    }
                }
            }
        }

        // Goes back one step, then pops to SightingDetailsView.
        if (hasSighting) {
            ViewUtil.root(this)!!.back(true)
            val detailsView = ViewUtil.root(this)!!.findView(SightingDetailsView::class.java)
            ViewUtil.root(this).popToView(detailsView, true)
        } else {
            // RecordSurveyView decides what to do from the model and the save and delete flags.
            ViewUtil.root(this)!!.findView(RecordSurveyView::class.java)!!.sightingDetailViewFinished(model, save, delete)
        }
    }

    /**
     * No work is needed on push or before pop; cleanup happens in didPop.
     */
    override fun didPush() {}

    override fun willPop() {}

    override fun willPush() {}
}
