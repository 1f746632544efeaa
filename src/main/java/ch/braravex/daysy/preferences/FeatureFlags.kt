/*
 * Keeps the partner-export map in one shared field; every query goes through flag with its own key
 * and default. Until a map arrives every query returns its default, true except for
 * hideEmptyPlaceholder.
 */
package ch.braravex.daysy.preferences

import ch.braravex.daysy.util.getOptionalBoolean
import com.facebook.react.bridge.ReadableMap

/**
 * Which kinds of data the partner export shares, as JS last sent them through
 * RNEventReceiver.partnerExportData; a flag never sent keeps its default.
 */
object FeatureFlags {
    private var partnerExportData: ReadableMap? = null

    /**
     * Replaces the earlier map rather than merging into it, so a key left out of the newer map
     * reads as its default again.
     */
    fun exportPartnerData(data: ReadableMap) {
        partnerExportData = data
    }

    private fun flag(key: String, default: Boolean) = partnerExportData?.getOptionalBoolean(key) ?: default

    fun isMenstruationEnabled() = flag("menstruation", true)
    fun isCoitusEnabled() = flag("coitus", true)
    fun isOvulationEnabled() = flag("ovulation", true)
    fun isProtectionEnabled() = flag("protection", true)
    fun isFlowLevelEnabled() = flag("flowLevel", true)
    fun isCervicalFluidEnabled() = flag("cervicalFluid", true)

    fun hasHeartData() = flag("heartData", true)
    fun hasMoodData() = flag("moodData", true)
    fun hasSymptomData() = flag("symptomData", true)
    fun hasNoteData() = flag("noteData", true)
    fun hideEmptyPlaceholder() = flag("hideEmptyPlaceholder", false)
    fun isMoreIconEnabled() = flag("moreIcon", true)
}
