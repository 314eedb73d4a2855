/*
 * Shows the sightings recorded so far in a survey as a list, where each row has inline count
 * buttons and tapping a row opens its details. New sightings can be added through species search
 * or a raptor-nest entry whose type is preset. Nothing works until bind supplies a
 * RecordSurveyViewModel. bind subscribes to the model's sorted sightings, survey point info and
 * program, which refreshes the adapter, the title count and the visible buttons. Every add path
 * first checks canAddSighting, and when adding is refused the companion helper shows a dialog that
 * can start or resume the survey.
 */
package au.org.lorlalor.birdata.view.survey

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import au.org.lorlalor.birdata.R
import au.org.lorlalor.birdata.databinding.RecordSurveySightingItemBinding
import au.org.lorlalor.birdata.databinding.RecordSurveySightingsBinding
import au.org.lorlalor.birdata.extensions.mortality.MortalityExtension
import au.org.lorlalor.birdata.model.field.TextField
import au.org.lorlalor.birdata.util.ViewUtil

class RecordSurveySightingsView(ctx: Context) : FrameLayout(ctx), RecordSurveyViewModel.View, SearchTransitionAnimator.SearchTransitionView {

    /**
     * Stays null until bind. The click handlers use model!!, so taps that happen before bind would
     * throw.
     */
    internal var model: RecordSurveyViewModel? = null
    private val binding: RecordSurveySightingsBinding = RecordSurveySightingsBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * Gives the search transition the search button only while it is visible. When bind hides the
     * button for the "rgh" program, this returns null.
     */
    override fun searchBarElement(): View? {
        return if (binding.searchButton.visibility == VISIBLE) binding.searchButton else null
    }

    init {
        id = R.id.record_survey_sightings_view
        binding.main.setFrameColor(ContextCompat.getColor(context, R.color.dark_blue))
        binding.main.setTitleText("Survey Sightings")
        binding.main.setTitleIcon(R.drawable.survey_details)

        binding.searchButton.setOnClickListener { showSpeciesSearch() }
        binding.addBirdButton.setOnClickListener { showSpeciesSearch() }
        binding.addRaptorNestButton.setOnClickListener {
            // Applies the same gate as species search, so a survey that is paused or not started
            // cannot gain a raptor nest sighting either.
            if (!model!!.canAddSighting()) {
                showAddSightingErrorMessageIfNecessary()
                return@setOnClickListener
            }
            val details = SightingDetailsView(context)
            val dummySighting = model!!.getSightingModel(-1)
            // Raptor nest sightings start with their type preset to "nest"
            (dummySighting.field("sightingType") as? TextField)?.value?.set("nest")
            details.bind(dummySighting)
            ViewUtil.root(this)!!.push(details, true)
        }
        binding.sightings.setAdapter(Adapter())
        binding.sightings.setOnItemClickListener { adapterView, view, i, l ->
            val sighting = (view as SightingItem).sighting!!
            val newSighting = SightingModel(sighting)
            // Sightings of the unidentifiable dead bird species open the mortality details screen,
            // and all other species open the normal details screen. Either screen gets a new
            // SightingModel built from the tapped row's sighting.
            if (newSighting.speciesID == MortalityExtension.unidentifiableDeadBirdSpecies.id) {
                val details = SightingMortalityDetailsView(context)
                details.bind(newSighting)
                ViewUtil.root(this)!!.push(details, true)
            } else {
                val details = SightingDetailsView(context)
                details.bind(newSighting)
                ViewUtil.root(this)!!.push(details, true)
            }
        }

        binding.nextButton.setOnClickListener { model?.goToNextTab() }
    }

    /**
     * Reads model.sortedSightings on every call and keeps no list of its own. getItem and
     * getItemId are never needed, because the item click listener takes the sighting straight from
     * the SightingItem row.
     */
    private inner class Adapter : BaseAdapter() {

        override fun getItem(i: Int): Any? {
            return null
        }

        override fun getItemId(i: Int): Long {
            return 0
        }

        override fun getCount(): Int {
            // Reports zero rows before bind, so getView, which uses model!!, only runs once a
            // model exists.
            return if (model == null) 0 else model!!.sortedSightings.get().size
        }

        override fun getView(i: Int, view: View?, parent: ViewGroup): View {

            // Reuses a recycled row when it is a SightingItem and only inflates a new one
            // otherwise.
            val item = if (view is SightingItem) view else SightingItem(context)
            item.setSighting(model!!.sortedSightings.get()[i])
            return item
        }
    }

    private fun showAddSightingErrorMessageIfNecessary() {
        showAddSightingErrorMessageIfNecessary(context, model!!)
    }

    private fun showSpeciesSearch() {

        if (!model!!.canAddSighting()) {
            showAddSightingErrorMessageIfNecessary()
            return
        }

        val speciesSearch = SpeciesSearchView(context)
        speciesSearch.create(model)
        ViewUtil.root(this)!!.push(speciesSearch, true)
    }

    override fun bind(model: RecordSurveyViewModel) {
        // A second bind does nothing, so subscriptions are never duplicated and the first model
        // stays bound.
        if (this.model != null) return
        this.model = model

        // Each change to the sorted list redraws the rows and updates the title, for example three
        // sightings give "Survey Sightings (3)".
        model.sortedSightings.subscribe { sightings ->
            (binding.sightings.adapter as BaseAdapter).notifyDataSetChanged()
            binding.main.setTitleText("Survey Sightings (" + sightings.size + ")")
        }

        model.surveyPointInfo.subscribe { (binding.sightings.adapter as BaseAdapter).notifyDataSetChanged() }
        // Rows show program-dependent details such as the counter visibility, so the list is
        // redrawn when the program changes and when the survey point info changes.
        model.program.value.subscribe { (binding.sightings.adapter as BaseAdapter).notifyDataSetChanged() }

        // The "rgh" program swaps the single search button for the custom add buttons. Any other
        // program, or none, shows only the search button.
        model.program.value.subscribe { p ->
            if (p?.code == "rgh") {
                binding.rghCustomButtons.visibility = VISIBLE
                binding.searchButton.visibility = GONE
            } else {
                binding.rghCustomButtons.visibility = GONE
                binding.searchButton.visibility = VISIBLE
            }
        }
    }

    private inner class SightingItem(ctx: Context) : LinearLayout(ctx) {
        val binding: RecordSurveySightingItemBinding = RecordSurveySightingItemBinding.inflate(LayoutInflater.from(context), this, true)

        var sighting: SightingModel? = null

        internal fun setSighting(sighting: SightingModel) {
            this.sighting = sighting
            binding.commonName.text = sighting.title()
            binding.commonName.setTextColor(ContextCompat.getColor(context,
                    if (sighting.isInRange == true) R.color.blue else R.color.red))

            // The breeding line is hidden when the value is "none" and otherwise shows the
            // formatted value.
            if (sighting.breedingActivity.`is`("none")) {
                binding.breedingActivity.visibility = GONE
            } else {
                binding.breedingActivity.visibility = VISIBLE
                binding.breedingActivity.text = sighting.breedingActivity.formattedValue()
            }

            // detailsString returning null means there is nothing to show about mortality, so the
            // line is hidden.
            val details = MortalityExtension.detailsString(sighting)
            if (details == null) {
                binding.mortalityDetails.visibility = GONE
            } else {
                binding.mortalityDetails.visibility = VISIBLE
                binding.mortalityDetails.text = details
            }

            // The counter is hidden only when the program explicitly returns false. A missing view
            // model or program keeps it visible. INVISIBLE keeps the row's layout space, unlike
            // GONE.
            binding.countControl.visibility = if (sighting.surveyViewModel?.program()?.enableSightingCounterButtons() == false) INVISIBLE else VISIBLE
            countUpdated()
        }

        init {

            // Each change of the count rereads the count limits, so a button turns off as soon as
            // the count reaches its bound.
            binding.countPlus.setOnClickListener {
                sighting?.count?.increment()
                countUpdated()
            }
            binding.countMinus.setOnClickListener {
                sighting?.count?.decrement()
                countUpdated()
            }
        }

        /**
         * Does nothing before setSighting has run. It shows the count and enables each button only
         * while the count can still move that way.
         */
        private fun countUpdated() {
            sighting?.apply {
                binding.count.text = count.formattedValue()
                setEnabled(binding.countPlus, count.canIncrement())
                setEnabled(binding.countMinus, count.canDecrement())
            }
        }

        private fun setEnabled(view: View, enabled: Boolean) {
            view.isEnabled = enabled
            // Disabled buttons are drawn at half opacity as well as ignoring taps.
            view.alpha = if (enabled) 1f else 0.5f
        }
    }

    companion object {

        /**
         * Shows nothing when a sighting may be added, and nothing for states outside the two
         * groups checked below. Living in the companion object lets other views show the same
         * message from just a context and a model.
         */
        fun showAddSightingErrorMessageIfNecessary(context: Context, model: RecordSurveyViewModel) {
            if (!model.canAddSighting()) {
                if (model.surveyActivityState.get() == RecordSurveyViewModel.SurveyActivityState.PAUSED
                        || model.surveyActivityState.get() == RecordSurveyViewModel.SurveyActivityState.RESUME_FAILED
                        || model.surveyActivityState.get() == RecordSurveyViewModel.SurveyActivityState.RESUMING) {
                    // Paused, resuming and failed-resume states all count as paused. The positive
                    // button in this dialog and in the not-started dialog calls the same
                    // startOrResumeSurveyActivity.
                    AlertDialog.Builder(context)
                            .setTitle("Survey Paused")
                            .setMessage("Sightings cannot be added while survey is paused")
                            .setPositiveButton("Resume Survey") { dialog, which -> model.startOrResumeSurveyActivity() }
                            .setNegativeButton("Cancel", null)
                            .show()
                } else if (model.surveyActivityState.get() == RecordSurveyViewModel.SurveyActivityState.UNSTARTED
                        || model.surveyActivityState.get() == RecordSurveyViewModel.SurveyActivityState.START_FAILED
                        || model.surveyActivityState.get() == RecordSurveyViewModel.SurveyActivityState.STARTING) {
                    AlertDialog.Builder(context)
                            .setTitle("Survey Not Started")
                            .setMessage("Sightings cannot be added until the survey has been started")
                            .setPositiveButton("Start Survey") { dialog, which -> model.startOrResumeSurveyActivity() }
                            .setNegativeButton("Cancel", null)
                            .show()
                }
            }
        }
    }
}
