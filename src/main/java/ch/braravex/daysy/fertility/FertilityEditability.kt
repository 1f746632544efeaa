/*
 * Holds per-day edit permissions read from a React Native map; every field stays null until
 * loadFromJson runs, which fills all of them.
 */
package ch.braravex.daysy.fertility

import com.facebook.react.bridge.ReadableMap
import ch.braravex.daysy.util.getOptionalBoolean
import ch.braravex.daysy.util.getOptionalString
import org.threeten.bp.LocalDate

class FertilityEditability {
    var menstruationEditable: Boolean? = null
    var menstruationEditableText: String? = null
    var coitusEditable: Boolean? = null
    var cervicalFluidEditable: Boolean? = null
    var notesEditable: Boolean? = null

    private lateinit var date: LocalDate

    // Missing flags default to editable
    fun loadFromJson(json: ReadableMap) {
        // The date is parsed first, so a malformed date throws before any flag is overwritten.
        date = LocalDate.parse(json.getString("date"))
        menstruationEditable = json.getOptionalBoolean("menstruationEditable") ?: true
        // Missing text becomes an empty string, so after loading this field is never null.
        menstruationEditableText = json.getOptionalString("menstruationEditableText") ?: ""
        coitusEditable = json.getOptionalBoolean("coitusEditable") ?: true
        cervicalFluidEditable = json.getOptionalBoolean("cervicalFluidEditable") ?: true
        notesEditable = json.getOptionalBoolean("notesEditable") ?: true
    }
}
