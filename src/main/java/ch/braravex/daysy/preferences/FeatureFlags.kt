package ch.braravex.daysy.preferences

import ch.braravex.daysy.util.keys
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType

/**
 * Which kinds of data the partner export shares, as JS last sent them through
 * RNEventReceiver.partnerExportData; a flag never sent keeps its default.
 */
object FeatureFlags {
    private var flags = mapOf<String, Boolean>()

    fun exportPartnerData(data: ReadableMap) {
        flags = data.keys().filter { data.getType(it) == ReadableType.Boolean }.associateWith { data.getBoolean(it) }
    }

    private fun flag(key: String, default: Boolean) = flags[key] ?: default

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
