/*
 * Converts between the React Native bridge's map and array types and the fertility model. Incoming
 * day maps, notes, editability data and temperature ranges are read key by key. Absent values get
 * defaults or stay null, and integer or string codes go through each enum's own lookup. Dates
 * travel as ISO local-date strings in both directions. fertilityNoteToMap is the only method that
 * writes a bridge map, turning a note back into one.
 */
package ch.braravex.daysy.model

import ch.braravex.daysy.fertility.CervicalFluid
import ch.braravex.daysy.fertility.DaysyModel
import ch.braravex.daysy.fertility.FertilityEditability
import ch.braravex.daysy.fertility.FertilityInformation
import ch.braravex.daysy.fertility.FertilityNote
import ch.braravex.daysy.fertility.FertilityPhase
import ch.braravex.daysy.fertility.FlowLevel
import ch.braravex.daysy.fertility.ProtectionType
import ch.braravex.daysy.util.getOptionalBoolean
import ch.braravex.daysy.util.getOptionalDouble
import ch.braravex.daysy.util.getOptionalInt
import ch.braravex.daysy.util.getOptionalString
import ch.braravex.daysy.util.keys
import ch.braravex.daysy.util.map
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import timber.log.Timber
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.format.DateTimeFormatter
import java.util.LinkedHashMap

class NoteMapper {

    /**
     * Keys of markedDays are the dates, and each value that is a nested map becomes one day. The
     * LinkedHashMap keeps the order in which keys() yields them. A key for which getMap returns
     * null is skipped instead of failing.
     */
    fun parseDays(markedDays: ReadableMap): Map<LocalDate, FertilityInformation> {
        val days = LinkedHashMap<LocalDate, FertilityInformation>()
        for (key in markedDays.keys()) {
            val date = parseDate(key)
            markedDays.getMap(key)?.let { days[date] = parseDay(it) }
        }
        return days
    }

    /**
     * A fresh FertilityEditability is filled from the whole editableInfo map through its own
     * loadFromJson.
     */
    fun parseEditableInfo(editableInfo: ReadableMap): FertilityEditability = FertilityEditability()
            .apply {
                loadFromJson(editableInfo)
            }

    /**
     * Notes are keyed by their date, and when two entries share a date, associateBy keeps the
     * later one. A null element makes the !! throw.
     */
    fun parseFertilityNotes(array: ReadableArray): Map<LocalDate, FertilityNote> = array
        .map { index -> parseFertilityNote(array.getMap(index)!!) }
        .associateBy { it.date }

    /**
     * Only date is required. Every other field stays null when absent, so callers can tell an
     * unset value from false or zero.
     */
    fun parseFertilityNote(map: ReadableMap) = FertilityNote(
            date = parseDate(map.getString("date")),
            id = map.getOptionalInt("id"),
            note = map.getOptionalString("note"),
            actualCoitus = map.getOptionalBoolean("coitus"),
            actualProtection = parseProtection(map.getOptionalInt("protection")),
            actualMenstruation = map.getOptionalBoolean("menstruation"),
            actualFlowLevel = parseFlowLevel(map.getOptionalInt("flowLevel")),
            actualCervicalFluid = parseCervicalFluid(map.getOptionalInt("cervicalFluid"))
    )

    /**
     * Unlike notes, days get concrete defaults: id and cycleDay 0, validity true, other flags
     * false and an empty phaseText. isMenstruation is read from the menstruationForDisplay key,
     * not from a menstruation key.
     */
    private fun parseDay(map: ReadableMap) = FertilityInformation(
            id = map.getOptionalInt("id") ?: 0,
            date = parseDate(map.getString("date")),
            time = parseTime(map.getOptionalString("time")),
            phaseText = map.getOptionalString("phaseText") ?: "",
            isValid = map.getOptionalBoolean("isValid") ?: true,
            isPredicted = map.getOptionalBoolean("isPredicted") ?: false,
            isCoitus = map.getOptionalBoolean("coitus") ?: false,
            temperature = map.getOptionalDouble("temperature"),
            isStartingPhase = map.getOptionalBoolean("startingPhase") ?: false,
            isSelected = map.getOptionalBoolean("selected") ?: false,
            phase = parsePhase(map.getOptionalInt("phase")),
            isOvulation = map.getOptionalBoolean("ovulation") ?: false,
            isMenstruationAsked = map.getOptionalBoolean("menstruationAsked") ?: false,
            isMenstruation = map.getOptionalBoolean("menstruationForDisplay") ?: false,
            isMissed = map.getOptionalBoolean("isMissed") ?: false,
            cycleDay = map.getOptionalInt("cycleDay") ?: 0,
            isCurrentCycleOvulation = map.getOptionalBoolean("isCurrentCycleOvulation") ?: false,
            model = parseDeviceType(map.getOptionalString("deviceType"))
    )

    /**
     * Expects an ISO yyyy-MM-dd string. A malformed or null value makes LocalDate.parse throw,
     * which aborts the whole parse call.
     */
    private fun parseDate(string: String?): LocalDate = LocalDate.parse(string)

    // "-" and an en dash stand for a missing time
    private fun parseTime(time: String?): LocalTime? = if (time == null || time == "-" || time == "–") null
    else try {
        LocalTime.parse(time)
    } catch (e: Exception) {
        // Any unparsable time, such as an hour of 25, is logged at debug level and treated as
        // missing, so one bad time does not reject the day.
        Timber.d(e, "Could not parse time string: '$time'")
        null
    }

    private fun formatDate(localDate: LocalDate): String = localDate.format(DateTimeFormatter.ISO_LOCAL_DATE)

    private fun parsePhase(value: Int?) = value?.let { FertilityPhase.fromPhase(it) }

    private fun parseCervicalFluid(value: Int?) = value?.let { CervicalFluid.fromValue(it) }

    private fun parseFlowLevel(value: Int?) = value?.let { FlowLevel.fromValue(it) }

    private fun parseProtection(value: Int?) = value?.let { ProtectionType.fromValue(it) }

    private fun parseDeviceType(deviceType: String?) = deviceType?.let { DaysyModel.fromString(it) }
    /**
     * Null fields are left out of the map rather than written as null. Protection and flow level
     * are written by ordinal, and cervical fluid by its value.
     */
    fun fertilityNoteToMap(fertilityNote: FertilityNote): WritableMap = WritableNativeMap().apply {
        putString("date", formatDate(fertilityNote.date))

        fertilityNote.id?.let { putInt("id", it) }
        fertilityNote.note?.let { putString("note", it) }
        fertilityNote.actualCoitus?.let { putBoolean("coitus", it) }
        fertilityNote.actualProtection?.let { putInt("protection", it.ordinal) }
        fertilityNote.actualMenstruation?.let { putBoolean("menstruation", it) }
        fertilityNote.actualFlowLevel?.let { putInt("flowLevel", it.ordinal) }
        fertilityNote.actualCervicalFluid?.let { putInt("cervicalFluid", it.value) }
    }

    fun parseTemperatureRanges(array: ReadableArray): List<HighLowAvgLineData> =
        array.map { index -> parseTemperatureRange(array.getMap(index)!!) }

    /**
     * avgTemperature defaults to 0.0 and isHigh to false. Both dates go straight to parseDate, so
     * a missing startDay or endDay throws.
     */
    private fun parseTemperatureRange(map: ReadableMap) = HighLowAvgLineData(
            startDate = parseDate(map.getOptionalString("startDay")),
            endDate = parseDate(map.getOptionalString("endDay")),
            temperature = map.getOptionalDouble("avgTemperature") ?: 0.0,
            isHigh = map.getOptionalBoolean("isHigh") ?: false
    )
}
