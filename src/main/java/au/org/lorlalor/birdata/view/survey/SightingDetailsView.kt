/*
 * Screen for entering the details of one bird sighting. bind stores the SightingModel and
 * subscribes to its observables, keeping each handle in disposables until the next bind or didPop.
 * updateFields keeps a row view per visible field in fieldRows, and fieldChanged re-runs it when
 * certain fields change. finish validates a save and hands the model, with the save and delete
 * flags, to the parent RecordSurveyView. bind must run before anything reads the lateinit model,
 * and on restore the parent rebinds this view through bindChild.
 */
package au.org.lorlalor.birdata.view.survey

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import au.org.lorlalor.birdata.R
import au.org.lorlalor.birdata.databinding.RecordSurveySightingDetailsBinding
import au.org.lorlalor.birdata.extensions.Extension
import au.org.lorlalor.birdata.extensions.Program
import au.org.lorlalor.birdata.extensions.mortality.MortalityExtension
import au.org.lorlalor.birdata.model.Species
import au.org.lorlalor.birdata.model.field.Field
import au.org.lorlalor.birdata.model.field.SpeciesField
import au.org.lorlalor.birdata.util.ViewUtil
import au.org.lorlalor.birdata.util.formatDistance
import au.org.lorlalor.birdata.view.field.FieldViews
import au.org.lorlalor.birdata.view.field.PhotoDetailView
import au.org.lorlalor.birdata.view.field.SpeciesFieldSearchView
import au.org.lorlalor.birdata.view.field.custom.CountFieldView

import com.renlevan.android.BackButtonHandler
import com.renlevan.android.ChildViewBinder
import com.renlevan.android.NavigationView
import com.renlevan.android.TitleBar
import com.renlevan.bind.Disposable
import com.renlevan.bind.Subscriber
import com.squareup.picasso.Picasso

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * View for detailed data entry for a bird sighting.
 * Model can be updated and committed, or alternatively discarded.
 * Updated model is delivered to parent RecordSurveyView when this view finishes.
 */
class SightingDetailsView(ctx: Context) : FrameLayout(ctx), NavigationView.HasTitleBar, NavigationView.NavigationStackHandler, NavigationView.NavigationChildView, BackButtonHandler, ChildViewBinder {

	private val titleBar: TitleBar
	/**
	 * Coordinates of the last touch-down; 0f in both marks that the keyboard was already hidden
	 * for this gesture.
	 */
	private var downX: Float = 0f
	private var downY: Float = 0f
	/**
	 * Stops autoFocusCountField from grabbing focus again after the first success.
	 */
	private var haveAutoFocused = false
	private var navigationView: NavigationView? = null
	/**
	 * Every subscription made by bind, including the per-field ones added on each extraFields
	 * emission, so all can be dropped together.
	 */
	private val disposables = mutableListOf<Disposable>()
	private val binding = RecordSurveySightingDetailsBinding.inflate(LayoutInflater.from(context), this, true)
	lateinit var model: SightingModel
	/**
	 * Row view per field name, for the rows currently inside binding.fieldsParent; updateFields
	 * uses it to add and remove rows without rebuilding them.
	 */
	private val fieldRows = mutableMapOf<String, View>()

	init {
		id = R.id.record_survey_sightings_details_view

		binding.main.setTitleText("Sighting Details")
		binding.main.setTitleIcon(R.drawable.survey_details)
		binding.main.setFrameColor(ContextCompat.getColor(context, R.color.dark_blue))

		titleBar = TitleBar(context)
		val save = titleBar.createButton("Done")
		save.setOnClickListener {
			// Done runs the validation in finish; Cancel below skips it.
			finish(true, delete = false)
		}

		val cancel = titleBar.createButton("Cancel")
		cancel.setOnClickListener {
			finish(false, delete = false)
		}
		titleBar.items().addView(cancel)
		titleBar.items().addView(save)
		titleBar.icon().setOnClickListener { ViewUtil.root(it)!!.back(true) }

		binding.deleteButton.setOnClickListener {
			AlertDialog.Builder(context)
					.setTitle("Delete sighting")
					.setPositiveButton("Delete") { _, _ ->
						finish(false, delete = true)
					}
					.setNegativeButton("Cancel", null)
					.show()
		}

		// The mortality screen shares this same model object, so its edits land in this sighting.
		binding.addMortalityDetails.setOnClickListener {
			val view = SightingMortalityDetailsView(context)
			view.bind(model)
			ViewUtil.root(this).push(view, true)
		}
	}

	/*
	   Only this view's own state is frozen and thawed, not its children's.
	 */
	override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
		// Child views are not restored from the container; their data is pushed back in by
		// bindChild after the model is restored.
		dispatchThawSelfOnly(container)
	}

	override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) {
		dispatchFreezeSelfOnly(container)
	}

	/*
	   Monitor touches so that we can hide keyboard as soon as user starts scrolling.
	 */
	override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
		when (ev.action) {
			MotionEvent.ACTION_DOWN -> {
				downX = ev.x
				downY = ev.y
			}
			MotionEvent.ACTION_MOVE -> {
				val moveX = ev.x
				val moveY = ev.y
				// The check skips moves after a reset, so the keyboard is hidden once per gesture.
				if (downX != 0f && downY != 0f) {
					val xDiff = Math.abs(downX - moveX)
					val yDiff = Math.abs(downY - moveY)
					// For example, a down at (100, 200) and a move to (100, 215) gives yDiff 15,
					// which is over 10, so the keyboard is hidden.
					if (xDiff > 10 || yDiff > 10) {
						ViewUtil.hideKeyboard(this)
						downX = 0f
						downY = 0f
					}
				}
			}
		}
		// Always false, so touches are only observed and scrolling still reaches the children.
		return false
	}

	override fun onRestoreInstanceState(state: Parcelable) {
		val bundle = state as Bundle
		super.onRestoreInstanceState(bundle.getParcelable("super"))
		// navigationView must already be set here, because the rebind below dereferences it with
		// !!.
		model = bundle.getSerializable("model") as SightingModel
		// rebind the model through the parent survey view
		navigationView!!.findView(RecordSurveyView::class.java)!!.bindChild(this)
	}

	override fun setNavigationView(navigationView: NavigationView) {
		this.navigationView = navigationView
	}

	override fun onSaveInstanceState(): Parcelable {
		val bundle = Bundle()
		bundle.putParcelable("super", super.onSaveInstanceState())
		// The model must be Serializable, since it is stored in the bundle under "model".
		bundle.putSerializable("model", model)
		return bundle
	}

	fun bind(model: SightingModel) {
		this.model = model
		// Drops the subscriptions from an earlier bind so a rebind does not keep calling
		// fieldChanged twice per change.
		disposeSubscriptions()

		if (MortalityExtension.supportsProgram(model.programCode.get())) {
			binding.addMortalityDetails.visibility = View.VISIBLE
		} else {
			binding.addMortalityDetails.visibility = View.GONE
		}

		disposables.add(model.isWAPestSpecies.subscribe {
			binding.waPestExplanationRow.visibility = if (it) View.VISIBLE else View.GONE
		})

		// The raptor message is shown only for the "rgh" program and only when speciesID is not
		// -1; nothing here hides it again.
		if (model.programCode.get() == "rgh" && model.speciesID != -1) {
			binding.raptorSightingMessage.visibility = View.VISIBLE
		}

		// isInRange may be null; null or true hides the warning, and only false shows it.
		binding.sightingOutOfRangeRow.visibility = if (model.isInRange != false) View.GONE else View.VISIBLE
		binding.deleteButton.visibility = if (model.isNew) View.GONE else View.VISIBLE
		val species = Species.withID(model.speciesID)
		binding.speciesTitle.text = model.title()
		binding.speciesSubtitle.text = species?.scientificName
		Picasso.with(context).load(species?.smallImageURL())
				.placeholder(R.drawable.placeholder)
				.into(binding.speciesImage)

		updateSubtitle()

		val surveyViewModel = model.surveyViewModel!!
		val locationsEnabled = surveyViewModel.isSightingLocationsEnabled()
		if (locationsEnabled) {
			// The icon is grey with no location and blue with one; accuracy text appears only when
			// horizontalAccuracy is above 0, green under 30 and orange otherwise, so 12 shows
			// green and 45 orange.
			disposables.add(model.location.subscribe { coord ->
				val res = if (coord == null) R.color.grey else R.color.blue
				binding.locationIcon.setColorFilter(ContextCompat.getColor(context, res))
				if (coord != null && coord.horizontalAccuracy > 0) {
					binding.locationAccuracy.text = "±" + formatDistance(coord.horizontalAccuracy)
					val color = if (coord.horizontalAccuracy < 30) R.color.green else R.color.orange
					binding.locationAccuracy.setTextColor(ContextCompat.getColor(context, color))
					binding.locationAccuracy.visibility = View.VISIBLE
				} else {
					binding.locationAccuracy.visibility = View.GONE
				}
				updateSubtitle()
			})
			binding.locationIndicator.setOnClickListener {
				ViewUtil.hideKeyboard(this)
				// The location screen opens only after setNavigationView has been called.
				val nv = navigationView ?: return@setOnClickListener
				val view = SightingLocationView(context)
				view.bind(model)
				nv.push(view, true)
			}
		} else {
			binding.locationIndicator.visibility = View.GONE
		}

		// Each emission subscribes to every field's value; those handles are kept until the next
		// bind or didPop.
		disposables.add(model.extraFields.subscribe { fields ->
			fields.forEach { field ->
				disposables.add(field.value.subscribe(Subscriber { fieldChanged(field) }))
			}
			updateFields()
		})

		val vm = model.surveyViewModel
		// A new sighting without a location takes the first usable device fix; later fixes are
		// ignored because the location is then no longer null.
		if (locationsEnabled && model.isNew && model.location.get() == null && vm != null) {
			disposables.add(vm.myLocation.subscribe { loc ->
				if (loc != null && model.location.get() == null && model.isLocationUsable(loc)) {
					model.location.set(loc)
				}
			})
		}
	}

	private fun disposeSubscriptions() {
		disposables.forEach { it.dispose() }
		disposables.clear()
	}

	override fun willPush() {
		// Deferred until after layout, otherwise focus and selection don't take effect.
		post { autoFocusCountField() }
	}

	/**
	 * After the view is popped, no subscriber callback reaches it again.
	 */
	override fun didPop() {
		disposeSubscriptions()
	}

	/**
	 * Only these field names trigger updateFields, which re-checks model.isVisible for every
	 * field; changes to other fields leave the rows as they are.
	 */
	internal fun fieldChanged(field: Field<*>) {
		when (field.name) {
			"speciesKnown", "activity", "colonyStage", "ageSex", "pollutionPresent", "breedingStatus", "aggressiveInteraction", "bandsPresent", "preyRemainsPresent", "nesting", "interactionObserved" -> updateFields()
		}
	}

	/**
	 * Rows whose fields are hidden are removed, and missing ones are inserted at their index in
	 * the sortIndex order; existing rows are kept and not moved. For example, if count, activity
	 * and notes are visible and only count and notes have rows, activity is added at index 1.
	 */
	internal fun updateFields() {
		val parent = binding.fieldsParent

		// which fields should actually be shown?
		val fields = model.fields.get()!!
		val visibleFields = fields
				.filter { model.isVisible(it) }
				.sortedBy { it.sortIndex }

		val currentFields = visibleFields.map { it.name }.toSet()

		// remove any now hidden fields - makes a copy of keys as we'll modify the fieldrows dictionary inside the loop
		val existingFieldKeys = ArrayList<String>(fieldRows.keys)
		for (field in existingFieldKeys) {
			if (field !in currentFields) {
				parent.removeView(fieldRows[field])
				fieldRows.remove(field)
			}
		}
		val program: Program? = model.program.get()

		visibleFields.forEachIndexed { index, field ->
			if (field.name !in fieldRows.keys) {
				// add missing fields
				var view = FieldViews.forField(field, context) as? View
				if (view == null) {
					// A blank View stands in when FieldViews has no view for the field, so the
					// field still gets an entry in fieldRows.
					view = View(context)
				}
				if (program != null) {
					view = program.customiseFieldView(field, view)
				}
				parent.addView(view, index, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
				fieldRows[field.name] = view
			}
		}
	}

	/**
	 * Skipped for programs the mortality extension supports; otherwise selects all of the count
	 * text so typing replaces it. This does nothing until the count row exists.
	 */
	private fun autoFocusCountField() {
		if (MortalityExtension.supportsProgram(model.programCode.get())) {
			return
		}
		if (!haveAutoFocused) {
			val count = fieldRows["count"]
			val view: EditText? = (count as? CountFieldView)?.findViewById(R.id.field_edit_text)
			if (view != null) {
				view.setSelection(0, view.text.length)
				ViewUtil.focus(view)
				haveAutoFocused = true
			}
		}
	}

	/**
	 * Gives restored child screens their data again from this model; a photo view with no index or
	 * a search view with no fieldName is left unbound.
	 */
	override fun bindChild(view: View) {
		if (view is PhotoDetailView) {
			val index = view.index ?: return
			view.setField(model.media, index)
		} else if (view is SpeciesFieldSearchView) {
			val fieldName = view.fieldName ?: return
			val field = model.field(fieldName)
			view.field = field as? SpeciesField
		} else if (view is SightingMortalityDetailsView) {
			view.bind(model)
		}
	}

	override fun getTitleBar() = titleBar

	/**
	 * Returns false when nothing needs saving so navigation pops normally; returning true consumes
	 * back while the dialog decides.
	 */
	override fun handleBack(): Boolean {
		val anythingChanged = model.isNew || model.changed()
		if (!anythingChanged) {
			return false
		}
		AlertDialog.Builder(context)
				.setMessage("Save Sighting?")
				.setPositiveButton("Save") { _, _ ->
					finish(true, delete = false)
				}
				.setNegativeButton("Discard") { _, _ ->
					finish(false, delete = false)
				}
				.show()
		return true
	}

	override fun didPush() {

	}

	override fun willPop() {

	}

	internal fun alert(title: String, message: String) {
		AlertDialog.Builder(context)
				.setTitle(title)
				.setCancelable(false)
				.setMessage(message)
				.setPositiveButton("OK") { _, _ -> }
				.show()
	}

	/**
	 * Checks run in order: WA pest count and activity, the "sop" count, required location, program
	 * then extension rules on visible fields, then extension rules on all fields. The first
	 * failure shows an alert and returns without telling the parent, so the view stays open.
	 * Cancel and delete skip all checks.
	 */
	internal fun finish(save: Boolean, delete: Boolean) {
		if (save && !delete) {

			// Validation of specific fields comes from the program.
			// General validation comes from the extensions.

			if (model.isWAPestSpecies.get()!!) {
				val count = model.count.value.get()
				// Only an explicit 0 fails; a null count passes this check.
				if (count != null && count == 0) {
					alert("Count required", "A count is required to assist with management of this pest species within Western Australia")
					return
				}
				val activity = model.waPestActivity.value.get()
				if (activity == null || activity.isEmpty()) {
					alert("Activity required", "Bird activity is required to assist with management of this pest species within Western Australia")
					return
				}
			}

			if (model.programCode.`is`("sop")) {
				val count = model.count.value.get()
				if (count != null && count == 0) {
					alert("Count required", "A count is required for all sightings")
					return
				}
			}

			val vm = model.surveyViewModel!!
			if (vm.isSightingLocationRequired(model) && model.location.`is`(null)) {
				alert("Location is required", "Tap location icon to specify a location")
				return
			}

			val program = model.program.get()
			if (program != null) {
				for (field in model.fields.get()!!) {
					if (model.isVisible(field)) {
						// Extension rules are consulted for a field only when the program reports
						// nothing for it.
						var validation = program.validate(field).firstOrNull()
						if (validation == null) {
							validation = Extension.all.flatMap { it.validate(field) }.firstOrNull()
						}
						if (validation != null) {
							alert(validation.message, validation.hint ?: "")
							return
						}
					}
				}
			}

			// This pass covers every field, including hidden ones.
			for (extension in Extension.all) {
				for (field in model.fields.get()!!) {
					val validation = extension.validate(field).firstOrNull()
					if (validation != null) {
						alert(validation.message, validation.hint ?: "")
						return
					}
				}
			}
		}


		// The parent decides what saving or deleting does with the model.
		val surveyView = ViewUtil.root(this)!!.findView(RecordSurveyView::class.java)!!
		surveyView.sightingDetailViewFinished(this.model, save, delete)
	}

	/**
	 * Used only by the "rgh" program. The entry time is parsed as an ISO local date-time and shown
	 * on a 12-hour clock, so 14:05 becomes 02:05 with the PM marker. Coordinates use Locale.US so
	 * the decimal point is always a dot, for example -33.123456 shows as -33.12346.
	 */
	private fun updateSubtitle() {
		val p = model.programCode.get()
		if (p != "rgh") {
			return
		}

		val tf = DateTimeFormatter.ofPattern("hh:mm a")
		val time = LocalDateTime.parse(model.entryTimeLocal)
		val text = time.format(tf)
		binding.sightingTime.text = text

		val loc = model.location.get()
		binding.sightingCoordinates.text = if (loc != null) String.format(Locale.US, "%.5f, %.5f", loc.lat, loc.lon) else ""
		binding.subtitle.visibility = View.VISIBLE
	}
}
