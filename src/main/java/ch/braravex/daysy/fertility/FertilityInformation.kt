/*
 * Describes one day of fertility data, pairing a nullable temperature with phase, cycle day and
 * event markers. Menstruation, coitus and ovulation pass through FeatureFlags, so what callers see
 * depends on flag state at each call.
 */
package ch.braravex.daysy.fertility

import ch.braravex.daysy.preferences.FeatureFlags
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime

class FertilityInformation(
    val id: Int, val date: LocalDate, val time: LocalTime?, private var phaseText: String, private var isValid: Boolean,
    var isPredicted: Boolean, private var isCoitus: Boolean, var temperature: Double?, private var isStartingPhase: Boolean,
    var isMissed: Boolean, var phase: FertilityPhase?, private var isOvulation: Boolean,
    private var isMenstruationAsked: Boolean, private var isMenstruation: Boolean, private var isSelected: Boolean,
    var cycleDay: Int, var isCurrentCycleOvulation: Boolean, val model: DaysyModel?
) {
    // Each value is reported only while its feature is enabled
    fun isMenstruation() = if (FeatureFlags.isMenstruationEnabled()) isMenstruation else false
    fun isCoitus() = if (FeatureFlags.isCoitusEnabled()) isCoitus else false
    fun isOvulation() = if (FeatureFlags.isOvulationEnabled()) isOvulation else false

    /**
     * Zero counts as no reading, the same as null.
     */
    fun hasTemperature(): Boolean {
        return temperature != null && temperature != 0.0
    }

    fun hasFever(): Boolean {
        // Copied to a local so the smart cast from Double? holds, since the property is a mutable
        // var.
        val temperature = temperature
        return temperature != null && temperature >= 38
    }

    /**
     * Range is above 0 up to 35 inclusive: 35.0 is low and 0.0 is not, while 38.0 counts as fever
     * instead.
     */
    fun hasLowTemperature(): Boolean {
        val temperature = temperature
        return temperature != null && temperature > 0 && temperature <= 35
    }

    /**
     * Private fields such as phaseText are left out, and the gated getters print false for
     * disabled features.
     */
    override fun toString(): String {
        return "FertilityInformation(" +
                "id=$id, " +
                "date=$date, " +
                "time=$time, " +
                "isPredicted=$isPredicted, " +
                "coitus=${isCoitus()}, " +
                "temperature=$temperature, " +
                "phase=$phase, " +
                "ovulation=${isOvulation()}, " +
                "menstruation=${isMenstruation()}, " +
                "cycleDay=${cycleDay}, " +
                "isCurrentCycleOvulation=$isCurrentCycleOvulation)"
    }
}
