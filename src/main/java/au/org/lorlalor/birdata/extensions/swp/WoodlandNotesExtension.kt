/*
 * Tailors the sighting "notes" field for three threatened species: configure puts a
 * species-specific placeholder prompt on it, and validate rejects blank notes for those species.
 * Both methods act only when the field belongs to a sighting being edited and is named notes. Both
 * look the species up by the sighting's speciesID and match on its common name.
 */
package au.org.lorlalor.birdata.extensions.swp

import au.org.lorlalor.birdata.extensions.Extension
import au.org.lorlalor.birdata.model.Species
import au.org.lorlalor.birdata.model.field.Field
import au.org.lorlalor.birdata.model.field.TextField
import au.org.lorlalor.birdata.util.ValidationMessage

class WoodlandNotesExtension: Extension("woodland_notes") {

    override fun configure(field: Field<*>) {
        if (field.sightingEditingContext == null || field.name != "notes") {
            return
        }

        // The !! relies on the null check above; an unknown ID gives a null species, which leaves
        // the placeholder unchanged.
        val species = Species.withID(field.sightingEditingContext!!.speciesID)
        val commonName = species?.commonName

        if (commonName != null) {
            when (commonName) {
                "Australasian Bittern" -> field.placeholder = "For this endangered species, please provide further information. Describe its plumage, size, if heard, please describe the call (frequency, etc)."
                "Regent Honeyeater" -> field.placeholder = "For this critically endangered species, please provide further information.  E.g. how distinguished from similar species, behaviour, leg colour band combinations – if any, were photos or other recordings made, etc."
                "Swift Parrot" -> field.placeholder = "For this critically endangered species, please provide further information.  E.g. how distinguished from similar species, behaviour, foraging, were photos or other recordings made, etc."
            }
        }
    }

    override fun validate(field: Field<*>): List<ValidationMessage> {
        // The TextField check lets field.value be read as text below; any other field, or a field
        // with no sighting context, gets only the base validation.
        if (field.sightingEditingContext == null || field.name != "notes" || field !is TextField) {
            return super.validate(field)
        }

        val species = Species.withID(field.sightingEditingContext!!.speciesID)
        val commonName = species?.commonName

        if (commonName != null) {
            when (commonName) {
                "Australasian Bittern", "Regent Honeyeater", "Swift Parrot" ->
                    if (field.value.get().isNullOrBlank()) {
                        // Returns only this message and skips super.validate; non-blank notes, or
                        // any other species, fall through to the base result.
                        return listOf(ValidationMessage("Notes are required", "Notes are required for $commonName sightings"))
                    }
            }
        }

        return super.validate(field)
    }
}
