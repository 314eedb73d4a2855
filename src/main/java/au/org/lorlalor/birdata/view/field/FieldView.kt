/*
 * Contract for views that edit one kind of Field; setFieldSafe checks the runtime class from
 * fieldClass before the unchecked cast, logging mismatches instead of throwing.
 */
package au.org.lorlalor.birdata.view.field

import au.org.lorlalor.birdata.model.field.Field
import au.org.lorlalor.birdata.util.L

interface FieldView<T : Field<*>> {

    fun fieldClass(): Class<T>

    fun setField(field: T)

    fun setFieldSafe(field: Field<*>) {
        if (fieldClass().isInstance(field)) {
            @Suppress("UNCHECKED_CAST")
            setField(field as T)
        } else {
            L.warn("Attempted to set field $field to incompatible field view: $this")
        }
    }
}
