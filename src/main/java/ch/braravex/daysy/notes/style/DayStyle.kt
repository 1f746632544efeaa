/*
 * Derives how one calendar day is drawn from its fertility information: fill, size and status
 * color. A null day, meaning no data, yields the plain defaults FILLED, SMALL and GRAY. Each
 * resolver reads the showPastFertility preference at call time, so its result follows the current
 * setting.
 */
package ch.braravex.daysy.notes.style

import ch.braravex.daysy.fertility.FertilityInformation
import ch.braravex.daysy.fertility.FertilityPhase
import ch.braravex.daysy.preferences.Preferences
import ch.braravex.daysy.util.DateFormatter

class DayStyle(
    private val day: FertilityInformation?
) {

    fun resolveFill() = when (day) {
        null -> DayFill.FILLED
        else -> when {
            // This check comes before the ovulation one, so a past ovulation day with past
            // fertility hidden is drawn filled, not animated.
            DateFormatter.isPast(day.date) && !Preferences.showPastFertility.get() -> DayFill.FILLED
            day.isOvulation() -> DayFill.ANIMATED
            day.isMenstruation() -> DayFill.OUTLINED
            else -> DayFill.FILLED
        }
    }

    fun resolveSize() = when (day) {
        null -> DaySize.SMALL
        else -> when {
            // Menstruation is checked before the past-day rule, so menstruation days keep their
            // size even when past fertility is hidden: predicted ones are BIG and recorded ones
            // EXTRA.
            day.isMenstruation() && day.isPredicted -> DaySize.BIG
            day.isMenstruation() && !day.isPredicted -> DaySize.EXTRA
            DateFormatter.isPast(day.date) && !Preferences.showPastFertility.get() -> DaySize.SMALL
            day.isPredicted -> DaySize.SMALL
            else -> DaySize.BIG

        }
    }

    fun resolveColor() = when (day) {
        null -> FertilityColor.GRAY
        else -> when {
            DateFormatter.isPast(day.date) && !Preferences.showPastFertility.get() -> FertilityColor.GRAY
            day.phase == FertilityPhase.FERTILE && day.isCurrentCycleOvulation -> FertilityColor.RED
            day.phase == FertilityPhase.UNCERTAIN && day.isCurrentCycleOvulation -> FertilityColor.YELLOW
            day.isCurrentCycleOvulation -> FertilityColor.GREEN
            day.phase == FertilityPhase.UNCERTAIN -> FertilityColor.YELLOW
            day.phase in listOf(
                FertilityPhase.POSSIBLY_PREGNANT,
                FertilityPhase.CERTAINLY_PREGNANT,
                FertilityPhase.PROBABLY_PREGNANT
            ) -> FertilityColor.BLUE
            // A null phase also lands here. So a day with no phase, no menstruation and no
            // ovulation comes out RED, while an INFERTILE day comes out GREEN.
            day.phase != FertilityPhase.FERTILE && !day.isOvulation() -> when {
                day.phase != FertilityPhase.INFERTILE && !day.isMenstruation() -> FertilityColor.RED
                else -> FertilityColor.GREEN
            }
            else -> FertilityColor.RED
        }
    }
}
