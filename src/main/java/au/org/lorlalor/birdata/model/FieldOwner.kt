package au.org.lorlalor.birdata.model

import au.org.lorlalor.birdata.extensions.Extension
import au.org.lorlalor.birdata.extensions.Program
import au.org.lorlalor.birdata.model.field.Field
import au.org.lorlalor.birdata.util.ValidationMessage

interface FieldOwner {
    fun validate(field: Field<*>): List<ValidationMessage>
    fun serialize(): String

    companion object {
        /**
         * Reverses serialize: "extension:<name>" or "program:<name>" looks up that owner. Any
         * other string gives null.
         */
        fun unserialize(str: String): FieldOwner? {
            if (str.startsWith("extension:")) {
                return Extension.get(str.removePrefix("extension:"))
            }
            if (str.startsWith("program:")) {
                return Program.get(str.removePrefix("program:"))
            }
            return null
        }
    }
}
