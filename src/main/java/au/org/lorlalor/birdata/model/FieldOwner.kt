/*
 * Something that can validate fields and be written as a string. unserialize maps an "extension:"
 * or "program:" prefix back to an Extension or Program lookup by the remaining name, and returns
 * null for any other string.
 */
package au.org.lorlalor.birdata.model

import au.org.lorlalor.birdata.extensions.Extension
import au.org.lorlalor.birdata.extensions.Program
import au.org.lorlalor.birdata.model.field.Field
import au.org.lorlalor.birdata.util.ValidationMessage

interface FieldOwner {
    fun validate(field: Field<*>): List<ValidationMessage>
    fun serialize(): String

    companion object {
        fun unserialize(serialized: String): FieldOwner? {
            if (serialized.startsWith("extension:")) {
                return Extension.get(serialized.removePrefix("extension:"))
            }
            if (serialized.startsWith("program:")) {
                return Program.get(serialized.removePrefix("program:"))
            }
            return null
        }
    }
}
