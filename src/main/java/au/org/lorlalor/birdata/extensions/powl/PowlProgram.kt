/*
 * Configures the "powl" program: extension sighting fields only for species whose common name is
 * exactly "Powerful Owl", and two fixed survey types. The territory field holds either a territory
 * picked from a nearby lookup, which has an id, or a new territory named by the user, which has no
 * id. updateTerritories fetches territories near a point and auto-selects one when it is the only
 * result. The view offers "None", the fetched names and "New Territory" in a dialog, and shows a
 * text box for a new name. It subscribes to the field value so that typed text and the value stay
 * in sync in both directions.
 */
package au.org.lorlalor.birdata.extensions.powl

import android.app.AlertDialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import au.org.lorlalor.birdata.BirdataAPI
import au.org.lorlalor.birdata.databinding.FieldTextWithOptionsBinding
import au.org.lorlalor.birdata.extensions.Program
import au.org.lorlalor.birdata.model.Lookup
import au.org.lorlalor.birdata.model.Species
import au.org.lorlalor.birdata.model.field.Field
import au.org.lorlalor.birdata.util.L
import au.org.lorlalor.birdata.util.Util
import au.org.lorlalor.birdata.util.ValidationMessage
import au.org.lorlalor.birdata.view.field.FieldView

import com.renlevan.bind.Subscriber

import java.io.Serializable

import org.json.JSONException
import org.json.JSONObject

class PowlProgram : Program("powl") {

    override fun sightingFields(species: Species?) =
        if (species?.commonName == "Powerful Owl") super.sightingFields(species) else emptyList()

    override fun surveyTypeOptions() =
        listOf(
            Lookup.item("incidental_search", "Incidental sighting", null),
            Lookup.item("breeding_territory_monitoring", "Breeding territory monitoring", null)
        )

    /**
     * A null id marks a user-entered territory. Because org.json's put removes a key given a null
     * value, toJSON then writes only "name".
     */
    class Territory : Serializable {
        internal var id: Int? = null
        internal var name: String? = null

        fun toJSON(): JSONObject {
            return JSONObject().put("id", id).put("name", name)
        }
    }

    class TerritoryField(json: JSONObject) : Field<Territory>(json) {
        internal var territories = mutableListOf<Territory>()
        /**
         * The last point starts at 0.0, 0.0, so a first call at exactly that point makes no
         * request.
         */
        private var lastLat = 0.0
        private var lastLon = 0.0

        fun updateTerritories(lat: Double, lon: Double) {
            // Repeating the same point makes no new request.
            if (lat == lastLat && lon == lastLon) return
            lastLat = lat
            lastLon = lon

            BirdataAPI.INSTANCE.nearbyTerritories(lat, lon).success { json ->
                L.debug("Territories: $json")
                // Each successful response replaces the whole list; a dialog opened afterwards
                // sees the new entries.
                territories = ArrayList(json.length())
                for (i in 0 until json.length()) {
                    val terrJson = json.optJSONObject(i)
                    val t = Territory()
                    t.id = terrJson.optInt("id")
                    t.name = terrJson.optString("name")
                    territories.add(t)
                }

                // Auto-selection happens only with exactly one result and no current value, so it
                // never overrides a choice.
                if (territories.size == 1 && value.`is`(null)) {
                    value.set(territories[0])
                }
            }
        }

        /**
         * "name" is required: a missing name makes getString throw, which is logged, and the value
         * is left unchanged. A missing or 0 id becomes null, so the stored territory counts as
         * new. Values that are not a JSONObject are ignored.
         */
        override fun jsonValue(value: Any?) {
            if (value is JSONObject) {
                try {
                    val t = Territory()
                    t.name = value.getString("name")
                    t.id = value.optInt("id", 0)
                    if (t.id != null && t.id == 0) t.id = null
                    this.value.set(t)
                } catch (e: JSONException) {
                    L.error("Invalid territory json", e)
                }

            }
        }

        override fun formattedValue() = value.get()?.name ?: "None"

        /**
         * No value, or a territory with an id, passes; a new territory fails only when its name is
         * null or blank after trimming.
         */
        override fun validate(): List<ValidationMessage> =
            value.get()?.let { t ->
                when {
                    t.id == null && t.name?.trim().isNullOrEmpty() -> {
                        //if t.id != null, we have already chosen the territory by id
                        listOf(ValidationMessage("Territory name has not been specified"))
                    }
                    else -> listOf()
                }
            } ?: listOf()

        override fun jsonValue(): JSONObject? {
            return value.get()?.toJSON()
        }

    }

    class TerritoryFieldView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
        : LinearLayout(context, attrs, defStyleAttr), FieldView<TerritoryField>,
        Subscriber<Territory> {

        internal lateinit var field: TerritoryField
        private val binding = FieldTextWithOptionsBinding.inflate(LayoutInflater.from(context), this, true)
        /**
         * Set when "New Territory" is chosen; changed() uses it to pick the displayed text.
         */
        private var showOtherField = false

        private fun showOtherField(show: Boolean) {
            showOtherField = show
            binding.fieldEditText.visibility = if (show) View.VISIBLE else View.GONE
        }

        private fun showOptionsMenu() {
            val list = field.territories

            val options = ArrayList<String>()
            options.add("None")
            options.addAll(list.mapNotNull { it.name })
            options.add("New Territory")

            val territory = field.value.get()
            // Dialog indices are list indices plus one because "None" comes first. With three
            // territories, a value whose id matches the second gives 2, a value with no id gives 4
            // ("New Territory"), and an id not in the list gives -1, so nothing is checked.
            val selected = when {
                territory == null -> 0
                territory.id != null -> {
                    val index = list.indexOfFirst { t -> Util.equals(t.id, territory.id) }
                    if (index < 0) -1 else index + 1
                }
                else -> list.size + 1
            }

            AlertDialog.Builder(context).setTitle(field.label)
                .setSingleChoiceItems(options.toTypedArray(), selected) { di, i ->
                    if (i == 0) {
                        // None
                        showOtherField(false)
                        field.value.set(null)

                    } else if (i == options.size - 1) {
                        // A blank Territory has no id, so the name box is shown and validation
                        // then requires a name.
                        showOtherField(true)
                        field.value.set(Territory())
                    } else {
                        showOtherField(false)
                        // Subtracting one undoes the "None" offset.
                        field.value.set(list[i - 1])
                    }
                    di.dismiss()
                }
                .setNegativeButton("Cancel", null)
                .create().show()

        }

        override fun setField(field: TerritoryField) {
            this.field = field
            val territory = field.value.get()
            // Restoring a saved new territory shows the name box at once.
            showOtherField(territory != null && territory.id == null)
            binding.fieldLabel.text = field.label
            binding.fieldLabel.hint = field.placeholder

            binding.fieldLabel.isClickable = false
            getChildAt(0).let {
                it.isClickable = true
                it.setOnClickListener { showOptionsMenu() }
            }

            // After this, every value change calls changed(), including changes from
            // auto-selection in updateTerritories.
            field.value.subscribe(this as Subscriber<Territory?>)

            binding.fieldEditText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable) {
                    val territory = field.value.get()
                    // map custom name
                    if (territory?.name != s.toString()) {
                        // check for changing value
                        val newTerritory = Territory()
                        newTerritory.name = s.toString()
                        field.value.set(newTerritory)
                    }
                }
            })
        }

        override fun fieldClass(): Class<TerritoryField> {
            return TerritoryField::class.java
        }

        override fun changed(newValue: Territory?) {
            // Text is written only for new territories and only when it differs, so the view's own
            // typing is not echoed back into the box.
            if (newValue != null && newValue.id == null && !Util.equals(newValue.name, binding.fieldEditText.text.toString())) {
                binding.fieldEditText.setText(newValue.name)
            }
            // While the name box is shown, the label reads "New Territory"; otherwise it shows the
            // name, or "None" when there is no value.
            binding.fieldValue.text = if (showOtherField) "New Territory" else newValue?.name ?: "None"
        }
    }
}
