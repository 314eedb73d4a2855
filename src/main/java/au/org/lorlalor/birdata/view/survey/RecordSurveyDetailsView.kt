/*
 * Builds the survey details tab as a column of field rows that are added and removed as field
 * visibility changes. bind attaches to the view model once and subscribes to point locking,
 * program and extension field lists, visibility changes and the values of a few fields. Each of
 * these only asks for a row refresh. Refreshes are merged through a delayed post, and updateRows
 * compares the visible, sorted fields with the previously shown list to remove and insert child
 * views. bindChild hands the first media field to photo detail children.
 */
package au.org.lorlalor.birdata.view.survey

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

import au.org.lorlalor.birdata.R
import au.org.lorlalor.birdata.databinding.RecordSurveyDetailsBinding
import au.org.lorlalor.birdata.model.field.Field
import au.org.lorlalor.birdata.model.field.MediaField
import au.org.lorlalor.birdata.util.ViewUtil
import au.org.lorlalor.birdata.view.field.FieldViews
import au.org.lorlalor.birdata.view.field.PhotoDetailView

import com.renlevan.android.ChildViewBinder
import com.renlevan.bind.Subscriber

class RecordSurveyDetailsView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), RecordSurveyViewModel.View, ChildViewBinder {

    private val binding: RecordSurveyDetailsBinding
    internal var model: RecordSurveyViewModel? = null
    /**
     * Set while subscribeToFields attaches listeners, so callbacks raised during subscription
     * don't schedule refreshes.
     */
    private var ignoreFieldChanges = false
    private var updateScheduled = false
    /**
     * Fields currently shown, in the same order as the children of fieldParent, because updateRows
     * removes views by this list's indexes.
     */
    private var oldFields = listOf<Field<*>>()
    private var firstUpdate = true

    init {
        binding = RecordSurveyDetailsBinding.inflate(LayoutInflater.from(context), this, true)
        id = R.id.record_survey_details_view
        binding.main.setFrameColor(ContextCompat.getColor(context, R.color.dark_blue))
        binding.main.setTitleText("Survey Details")
        binding.main.setTitleIcon(R.drawable.survey_details)
        binding.nextButton.setOnClickListener {
            model?.goToNextTab()
        }
        // Touching the scroll area hides the keyboard, and returning false lets the scroll view
        // still handle the touch.
        binding.mainScrollView.setOnTouchListener { _ , _ ->
            ViewUtil.hideKeyboard(this)
            false}
    }

    override fun bind(model: RecordSurveyViewModel) {
        // A second bind is ignored, so subscriptions are never attached twice.
        if (this.model != null) return
        this.model = model
        model.surveyPointLocked.subscribe {
            scheduleUpdateRows()
        }
        subscribeToFields(model.coreFields)
        model.programFields.subscribe {
            subscribeToFields(it)
            scheduleUpdateRows()
        }
        model.extensionFields.subscribe {
            subscribeToFields(it)
            scheduleUpdateRows()
        }
        model.fieldVisibilityChanged.subscribe {
            scheduleUpdateRows()
        }
    }

    /**
     * Subscribe to any fields that might determine a field's visibility
     */
    private fun subscribeToFields(fields: List<Field<*>>) {
        ignoreFieldChanges = true
        try {
            fields.forEach { field ->
                field.value.subscribe(Subscriber { fieldChanged(field) })
            }
        } finally {
            ignoreFieldChanges = false
        }
    }

    private fun fieldChanged(f: Field<*>) {
        if (ignoreFieldChanges) return
        // Only changes to these named fields schedule a refresh; edits to any other field leave
        // the rows alone.
        when (f.name) {
            "surveyType",
            "partOfCoordinatedShorebirdAreaCount",
            "program",
            "surveyPeriod",
            "lookedForLegBands" -> scheduleUpdateRows()
        }
    }


    private fun scheduleUpdateRows() {
        // Requests made before the post runs collapse into one updateRows call. The first refresh
        // waits 250 ms and later ones wait 100 ms.
        if (!updateScheduled) {
            updateScheduled = true
            postDelayed({
                model?.let { updateRows(it) }
                updateScheduled = false
            }, if (firstUpdate) 250 else 100)
            firstUpdate = false
        }
    }

    private fun updateRows(model: RecordSurveyViewModel) {
        val allVisibleFields = model.allFields.get().filter { f ->
            model.isVisible(f)
        }.sortedBy { it.sortIndex }

        // Remove fields no longer visible starting from the end
        oldFields.withIndex().reversed().forEach { (i, f) ->
            if(!allVisibleFields.contains(f)){
                // Walking from the end keeps lower indexes valid. For example, with three old rows
                // where rows 0 and 2 are gone, row 2 is removed before row 0.
                binding.fieldParent.removeViewAt(i)
            }
        }

        // Add new fields
        allVisibleFields.forEachIndexed { rowIndex, field ->
            if (!oldFields.contains(field)) {
                (FieldViews.forField(field, context) as? View)?.let { view ->
                    binding.fieldParent.addView(view, rowIndex, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                }
            }
        }
        // The next refresh compares against this list.
        oldFields = allVisibleFields
    }

    override fun bindChild(view: View?) {
        (view as? PhotoDetailView)?.let { view ->
            val model = model!!
            // Uses the first MediaField in allFields, and the photo view's index picks the item
            // within it.
            val mediaField = model.allFields.get().first {
                it is MediaField
            } as? MediaField
            mediaField?.let { field ->
                view.index?.let {
                    view.setField(field, it)
                }
            }
        }
    }
}
