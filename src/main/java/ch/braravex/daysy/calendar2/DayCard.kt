/*
 * Turns one DaysyEntity into the display strings and edit flags of a calendar day card. bind must
 * run before any getter: it stores the entity, writes a FertilityEditability onto that entity, and
 * records whether the date lies after today. Every getter reads the stored entity again on each
 * access, so results follow the entity's current fields. Measured values show "-" when missing,
 * while user-entered fields show emptyText. Edit rules come from buildEditState and
 * isEditableDate, both compared against LocalDate.now() at bind time.
 */
package ch.braravex.daysy.calendar2

import android.content.Context
import ch.braravex.daysy.R
import ch.braravex.daysy.fertility.CervicalFluid
import ch.braravex.daysy.fertility.DaysyModel
import ch.braravex.daysy.fertility.FertilityEditability
import ch.braravex.daysy.model.DaysyEntity
import ch.braravex.daysy.model.Translations
import ch.braravex.daysy.preferences.FeatureFlags
import ch.braravex.daysy.preferences.Preferences
import ch.braravex.daysy.preferences.TimeFormat
import ch.braravex.daysy.util.DateFormatter
import ch.braravex.daysy.util.ViewHelper
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter
import java.util.Locale

class DayCard(private val context: Context) {
    /**
     * These flags are read once, when the card is constructed.
     */
    val hasHeartData = FeatureFlags.hasHeartData()
    val hasMoodData = FeatureFlags.hasMoodData()
    val hasSymptomData = FeatureFlags.hasSymptomData()
    val hasNoteData = FeatureFlags.hasNoteData()

    // Configuration
    val backgroundRes: Int = if (hasHeartData || hasSymptomData || hasMoodData || hasNoteData) {
        // The highlighted background is used when any one of the four data flags is on.
        R.drawable.card_background_highlighted_rows
    } else {
        R.drawable.card_background
    }

    companion object {
        /**
         * Fixed once, when the companion is first used: an empty string when the hide flag is set,
         * otherwise a single placeholder character.
         */
        private val emptyText = if (FeatureFlags.hideEmptyPlaceholder()) "" else "\uff0b"
    }

    // Entity Bound
    private lateinit var entity: DaysyEntity
    private var isAfterToday: Boolean = false

    fun bind(entity: DaysyEntity) {
        this.entity = entity

        // The edit state is stored on the entity itself. The is*Editable getters read it from
        // there and fall back to true when it is null.
        entity.fertilityEditable = buildEditState(entity)
        isAfterToday = entity.date.isAfter(LocalDate.now())
    }

    // Details Header
    val formattedDate: String
        get() = DateFormatter.formatDate(entity.date)

    val title: String
        get() = entity.statusLabel

    val color: Int
        get() = ViewHelper.getBadgeColor(context, entity.dayStyle.resolveColor())

    val cycleDayText: String
        get() {
            // A cycle day of 0 counts as missing. Null or 0 gives "-", and 12 gives "12".
            return entity.fertilityInformation?.cycleDay?.takeIf { it != 0 }?.toString() ?: "-"
        }

    // Temperature
    val temperatureText: String
        get() {
            val unit = Preferences.temperatureUnit.get()
            val info = entity.fertilityInformation

            info?.let {
                // The fever and low-temperature labels win over the number. If neither applies and
                // the temperature is null, feverText is null and the getter falls through to "-".
                val feverText = when {
                    it.hasFever() -> Translations.translate("unusual_high")
                    it.hasLowTemperature() -> Translations.translate("unusual_low")
                    else -> it.temperature?.let { temp ->
                        ViewHelper.formatTemperature(
                            temp,
                            unit,
                            appendUnit = false,
                            convertUnit = true
                        )
                    }
                }

                // Return value if valid
                feverText?.let { return it }
            }

            // Default
            return "-"
        }

    val timeText: String
        get() {
            val info = entity.fertilityInformation

            // A stored time is shown only when a temperature exists; without one the result is
            // "-".
            if (info == null || !info.hasTemperature()) {
                return "-"
            }

            val time = info.time
            if (time != null) {
                // A null preference falls back to 24-hour format, and a new formatter is built on
                // every access.
                val timeFormat = Preferences.timeFormat.get() ?: TimeFormat.FORMAT_24
                return DateTimeFormatter.ofPattern(timeFormat.pattern).format(time)
            }

            return "-"
        }

    val isNotDaysy1: Boolean
        get() {
            val model = entity.fertilityInformation?.model
            // Any model other than DAYSY1 counts as not Daysy 1, including a null model or missing
            // fertility information.
            return when (model) {
                DaysyModel.DAYSY1 -> false
                else -> true
            }
        }

    // Blood
    val bloodText: CharSequence
        get() {
            // A null note or a null flag counts as no menstruation.
            val actual = entity.fertilityNote?.actualMenstruation ?: false

            return if (actual) {
                var text = Translations.translate("yes")
                val level = entity.fertilityNote?.actualFlowLevel
                val levelName = level?.let { ViewHelper.getFlowLevelName(it) }

                // The level name is appended only when it is non-empty, and the whole text is then
                // lowercased in the default locale.
                if (!levelName.isNullOrEmpty()) {
                    text += ", $levelName"
                }

                ViewHelper.createIconText(
                    context,
                    R.drawable.blood,
                    text.lowercase(Locale.getDefault())
                )
            } else {
                emptyText
            }
        }

    val isMenstruationEditable: Boolean
        get() = entity.fertilityEditable?.menstruationEditable ?: true

    // Heart
    val heartText: CharSequence
        get() {
            // Follows the same pattern as bloodText, using the coitus flag and the protection
            // level.
            val actual = entity.fertilityNote?.actualCoitus ?: false

            return if (actual) {
                var text = Translations.translate("yes")
                val level = entity.fertilityNote?.actualProtection
                val levelName = level?.let { ViewHelper.getProtectionName(it) }

                if (!levelName.isNullOrEmpty()) {
                    text += ", $levelName"
                }

                ViewHelper.createIconText(
                    context,
                    R.drawable.heart_filled,
                    text.lowercase(Locale.getDefault())
                )
            } else {
                emptyText
            }
        }

    val isCoitusEditable: Boolean
        get() = entity.fertilityEditable?.coitusEditable ?: true

    // Fluid
    val cervicalFluidText: CharSequence
        get() {
            val cervicalFluid = entity.fertilityNote?.actualCervicalFluid
            // UNKNOWN is treated the same as no entry.
            return if (cervicalFluid == null || cervicalFluid == CervicalFluid.UNKNOWN) {
                emptyText
            } else {
                ViewHelper.getCervicalFluidName(cervicalFluid).lowercase(Locale.getDefault())
            }
        }

    val isCervicalFluidEditable: Boolean
        get() = entity.fertilityEditable?.cervicalFluidEditable ?: true

    // Bottom
    val notes: CharSequence
        get() {
            val note = entity.fertilityNote?.note

            return if (note.isNullOrEmpty()) {
                emptyText
            } else {
                note
            }
        }

    // MARK: Building State

    private fun buildEditState(entity: DaysyEntity): FertilityEditability {
        val state = FertilityEditability()
        val info = entity.fertilityInformation
        val isFuture = entity.date.isAfter(LocalDate.now())
        // True only for dates from three days before today through today.
        val isEditable = isEditableDate(entity.date)

        // Menstruation
        if (info != null && info.isMissed && isEditable) {
            // A missed measurement on an editable date blocks menstruation editing until the
            // device syncs.
            state.menstruationEditable = false
            state.menstruationEditableText = Translations.translate("sync_daysy_before_editing")
        }

        // Placed after the missed check so an out-of-range date replaces the sync message with
        // the permission alert.
        if (!isEditable) {
            state.menstruationEditable = false
            state.menstruationEditableText = Translations.translate("mens_edit_permission_alert")
        }

        // This check runs last, so it overrides both earlier messages. Example: a date five days
        // ago with null info first gets the permission alert, which is then replaced by the
        // before-first-day alert.
        if (info == null && !isFuture) {
            state.menstruationEditable = false
            state.menstruationEditableText = Translations.translate("mens_edit_before_first_day_alert")
        }

        // Coitus
        state.coitusEditable = !isFuture

        // CervicalFluid
        state.cervicalFluidEditable = !isFuture

        // Notes
        state.notesEditable = true
        // Coitus and cervical fluid are locked only for future dates, regardless of the three-day
        // window. Notes are always editable.
        return state
    }

    // Editable only from three days ago up to today
    private fun isEditableDate(date: LocalDate): Boolean {
        // Both ends are inclusive. If today is the 10th, the 7th through the 10th pass, while the
        // 6th and the 11th do not.
        val today = LocalDate.now()
        val threeDaysAgo = today.minusDays(3)
        return !date.isBefore(threeDaysAgo) && !date.isAfter(today)
    }
}
