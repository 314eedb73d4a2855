/*
 * Integer count held between 0 and 99999, where 0 displays as "P" for present; step controls can
 * check canIncrement or canDecrement and then move the count by one.
 */
package au.org.lorlalor.birdata.model.field.custom

import au.org.lorlalor.birdata.model.field.IntegerField
import kotlin.math.max
import kotlin.math.min

class CountField(
        name: String,
        sortIndex: Int?) : IntegerField(name, sortIndex) {

    private val minValue: Int = 0

    init {
        this.placeholder = "Present"
        this.maxValue = 99999
    }

    override fun formattedValue(): String {
        return if (this.value.get() == 0) "P" else "${this.value.get()}"
    }

    fun increment() {
        add(1)
    }

    fun canIncrement(): Boolean = canAdd(1)

    fun decrement() {
        add(-1)
    }

    fun canDecrement(): Boolean = canAdd(-1)

    private fun canAdd(x: Int): Boolean {
        return (this.minValue..this.maxValue!!).contains(this.value.get()!! + x)
    }

    fun add(x: Int) {
        val count = this.value.get()!!
        // Clamps rather than rejects: at 99999, add(1) leaves 99999, and at 2, add(-5) gives 0.
        // Throws if the value is null.
        this.value.set(max(this.minValue, min(this.maxValue!!, count + x)))
    }
}
