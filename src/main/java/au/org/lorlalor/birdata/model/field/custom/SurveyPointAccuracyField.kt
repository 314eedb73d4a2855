/*
 * Integer field holding survey point accuracy in metres, shown as a fixed label when it matches a
 * preset value and as a GPS distance otherwise.
 */
package au.org.lorlalor.birdata.model.field.custom

import au.org.lorlalor.birdata.model.SurveyPoint
import au.org.lorlalor.birdata.model.field.Field
import au.org.lorlalor.birdata.util.Util

class SurveyPointAccuracyField(name: String, sortIndex: Int?) : Field<Int>(name, sortIndex) {

    companion object {
        val ACCURACY_OPTIONS = arrayOf("Within survey area", "Within 200m of survey area", "Within 500m of survey area", "Within 1km of survey area", "> 1km from survey area")
        /**
         * Parallel to ACCURACY_OPTIONS: the same index gives the label for each value.
         */
        val ACCURACY_VALUES = intArrayOf(0, 200, 500, 1000, SurveyPoint.MAX_ACCURACY)
    }

    override fun formattedValue(): String {
        // A null value displays like 0, as "Within survey area"; a value such as 350 falls through
        // to the GPS text.
        val value = this.value.get() ?: 0
        return if (value in ACCURACY_VALUES) {
            ACCURACY_OPTIONS[ACCURACY_VALUES.indexOf(value)]
        } else {
            "${ Util.INTEGER_NUMBER_FORMAT.format(value) } m (from GPS)"
        }
    }

    override fun jsonValue(value: Any?) {
        if (value == null) {
            this.value.set(null)
        } else if (value is Int) {
            this.value.set(value)
        }
    }
}
