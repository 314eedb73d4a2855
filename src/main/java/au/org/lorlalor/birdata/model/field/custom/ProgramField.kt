/*
 * Option field titled "Program" whose choices are the PROGRAM lookup items, placed at sortIndex.
 */
package au.org.lorlalor.birdata.model.field.custom

import au.org.lorlalor.birdata.model.Lookup
import au.org.lorlalor.birdata.model.field.OptionField

class ProgramField(sortIndex: Int): OptionField(
        name = "Program",
        options = Lookup.PROGRAM.items(),
        sortIndex = sortIndex)
