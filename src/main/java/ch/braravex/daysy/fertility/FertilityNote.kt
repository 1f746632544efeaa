/*
 * Holds the user's recorded values for one day, each nullable; the IfEnabled getters hide any
 * value whose feature flag is off.
 */
package ch.braravex.daysy.fertility

import ch.braravex.daysy.preferences.FeatureFlags
import org.threeten.bp.LocalDate

/**
 * Generated equals and copy use the raw fields, so notes can differ only in a value that is
 * currently hidden.
 */
data class FertilityNote(
    var date: LocalDate,
    val id: Int?,
    var note: String?,
    var actualCoitus: Boolean?,
    var actualProtection: ProtectionType?,
    var actualMenstruation: Boolean?,
    var actualFlowLevel: FlowLevel?,
    var actualCervicalFluid: CervicalFluid?
) {
    // Each value is reported only while its feature is enabled
    fun actualCoitusIfEnabled() = if (FeatureFlags.isCoitusEnabled()) actualCoitus else false
    /**
     * Nullable enum values come back as null when disabled, whereas the Boolean ones return false.
     */
    fun actualProtectionIfEnabled() = if (FeatureFlags.isProtectionEnabled()) actualProtection else null
    fun actualMenstruationIfEnabled() = if (FeatureFlags.isMenstruationEnabled()) actualMenstruation else false
    fun actualFlowLevelIfEnabled() = if (FeatureFlags.isFlowLevelEnabled()) actualFlowLevel else null
    fun actualCervicalFluidIfEnabled() = if (FeatureFlags.isCervicalFluidEnabled()) actualCervicalFluid else null
}
