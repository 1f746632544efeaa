/*
 * Represents one calendar day with optional fertility data, a selection flag and derived display
 * values. statusLabel chooses a translation key from the fertility information, and buildLabel
 * turns it into text with an optional predicted prefix. Equality and hashing use only the date, so
 * entities rebuilt for the same day compare equal even when their fertility data differ.
 */
package ch.braravex.daysy.model

import ch.braravex.daysy.fertility.FertilityEditability
import ch.braravex.daysy.fertility.FertilityInformation
import ch.braravex.daysy.fertility.FertilityNote
import ch.braravex.daysy.fertility.FertilityPhase
import ch.braravex.daysy.notes.style.DayStyle
import ch.braravex.daysy.preferences.Preferences
import org.threeten.bp.LocalDate

class DaysyEntity(
    val date: LocalDate,
    var fertilityInformation: FertilityInformation? = null,
    var fertilityNote: FertilityNote? = null,
    var fertilityEditable: FertilityEditability? = null
) {
    /**
     * Toggled by CalendarStore.selectEntity; it is not part of equality.
     */
    var isSelected: Boolean = false

    /**
     * A new DayStyle is built on every read.
     */
    val dayStyle: DayStyle
        get() = DayStyle(fertilityInformation)

    val statusLabel: String
        get() {
            // Missing data and predictions hidden by the preference both report no prediction.
            if (fertilityInformation == null) {
                return Translations.translate("no_prediction")
            } else if (fertilityInformation!!.isPredicted && !Preferences.showPrediction.get()) {
                return Translations.translate("no_prediction")
            } else if (fertilityInformation!!.isOvulation()) {
                return buildLabel(fertilityInformation, "ovulation")
            } else if (fertilityInformation!!.phase == FertilityPhase.FERTILE) {
                return buildLabel(fertilityInformation, "fertile")
            } else if (fertilityInformation!!.phase == FertilityPhase.INFERTILE) {
                return buildLabel(fertilityInformation, "infertile")
            } else if (fertilityInformation!!.phase == FertilityPhase.UNCERTAIN) {
                return buildLabel(fertilityInformation, "uncertain")
            } else if (fertilityInformation!!.phase == FertilityPhase.POSSIBLY_PREGNANT) {
                return buildLabel(fertilityInformation, "possible_pregnancy")
            } else if (fertilityInformation!!.phase == FertilityPhase.PROBABLY_PREGNANT) {
                return buildLabel(fertilityInformation, "probably_pregnancy")
            } else if (fertilityInformation!!.phase == FertilityPhase.CERTAINLY_PREGNANT) {
                return buildLabel(fertilityInformation, "certain_pregnancy")
            } else {
                // Any phase not listed above falls back to the unknown label.
                return Translations.translate("unknown")
            }
        }

    private fun buildLabel(fertilityInformation: FertilityInformation?, key: String): String {
        var phaseName : String
        // The uncertain phase gets one of two labels depending on how the information id compares
        // with the start day of the first cycle setting.
        if (key.equals("uncertain"))
        {
            val startDayOfFirstCycle = Preferences.startDayOfFirstCycle.get()
            // The comparison is strict: with the setting at 5, id 3 gives learning_phase, while id
            // 5 gives fluctuating.
            if (startDayOfFirstCycle > fertilityInformation!!.id)
                phaseName = Translations.translate("learning_phase")
            else
                phaseName = Translations.translate("fluctuating")
        }
        else
            phaseName = Translations.translate(key)
        // Current-cycle ovulation also gets the prefix, producing the predicted text, a space,
        // then the phase name.
        if (fertilityInformation!!.isPredicted || fertilityInformation!!.isCurrentCycleOvulation) {
            return Translations.translate("predicted") + " " + phaseName
        } else
            return phaseName
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing classes makes a subclass instance never equal to this one.
        if (javaClass != other?.javaClass) return false

        other as DaysyEntity

        if (date != other.date) return false

        return true
    }

    override fun hashCode(): Int {
        // Matches equals, which compares only the date.
        return date.hashCode()
    }

    override fun toString(): String {
        return "DaysyEntity(date=$date, fertilityInformation=$fertilityInformation, fertilityNote=$fertilityNote, fertilityEditable=$fertilityEditable)"
    }
}
