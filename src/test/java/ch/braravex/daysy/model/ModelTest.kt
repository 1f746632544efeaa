/*
 * Checks how NoteMapper converts between React bridge maps and the fertility model, and checks
 * CalendarStore's list of days and its selection. The mapper tests feed hand-built maps that
 * include missing and unparseable values, then check the fallback each parser uses. The store
 * tests set the config first, because a store without one throws when notes are set, and then read
 * the entities it builds for every day of its months. These are plain JUnit tests without
 * Robolectric.
 */
package ch.braravex.daysy.model

import ch.braravex.daysy.fertility.CervicalFluid
import ch.braravex.daysy.fertility.DaysyModel
import ch.braravex.daysy.fertility.FertilityPhase
import ch.braravex.daysy.fertility.FlowLevel
import ch.braravex.daysy.fertility.ProtectionType
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.YearMonth

class ModelTest {
    private val mapper = NoteMapper()

    /**
     * Any value that is not a Boolean, Int or Double is written as its string form.
     */
    private fun map(vararg entries: Pair<String, Any>) = WritableNativeMap().apply {
        for ((key, value) in entries) when (value) {
            is Boolean -> putBoolean(key, value)
            is Int -> putInt(key, value)
            is Double -> putDouble(key, value)
            else -> putString(key, value.toString())
        }
    }

    @Test
    fun parseDaysReadsEachDayWithItsDefaults() {
        val days = mapper.parseDays(WritableNativeMap().apply {
            // The first day sets every field. The second leaves most fields out and gives values
            // that do not parse.
            putMap("2026-03-01", map("date" to "2026-03-01", "id" to 7, "time" to "07:15", "phase" to 1,
                "coitus" to true, "temperature" to 36.55, "ovulation" to true, "menstruationForDisplay" to true,
                "isMissed" to true, "cycleDay" to 14, "isPredicted" to true, "deviceType" to "daysy2"))
            // A time of "-", an unknown phase number and a device type with a capital letter.
            putMap("2026-03-02", map("date" to "2026-03-02", "time" to "-", "phase" to 42, "deviceType" to "Daysy2"))
        })

        assertEquals(setOf(LocalDate.of(2026, 3, 1), LocalDate.of(2026, 3, 2)), days.keys)
        val first = days.getValue(LocalDate.of(2026, 3, 1))
        assertEquals(7, first.id)
        assertEquals(LocalTime.of(7, 15), first.time)
        assertEquals(FertilityPhase.FERTILE, first.phase)
        assertTrue(first.isCoitus() && first.isOvulation() && first.isMenstruation() && first.isPredicted)
        assertEquals(36.55, first.temperature!!, 0.0)
        assertEquals(14, first.cycleDay)
        // The lower-case "daysy2" maps to DAYSY2, while "Daysy2" on the second day maps to no
        // model at all.
        assertEquals(DaysyModel.DAYSY2, first.model)

        val second = days.getValue(LocalDate.of(2026, 3, 2))
        // A missing id reads as 0 for days, while for notes it stays null.
        assertEquals(0, second.id)
        assertNull(second.time)
        assertEquals(FertilityPhase.UNKNOWN, second.phase)
        assertFalse(second.isCoitus() || second.isOvulation() || second.isMenstruation() || second.isPredicted)
        assertNull(second.temperature)
        assertNull(second.model)
    }

    @Test
    fun parseFertilityNotesKeysThemByDateAndWritesThemBack() {
        val notes = mapper.parseFertilityNotes(WritableNativeArray().apply {
            pushMap(map("date" to "2026-03-01", "id" to 1, "note" to "first"))
            pushMap(map("date" to "2026-03-01", "id" to 2, "note" to "second", "coitus" to true, "protection" to 3,
                "menstruation" to true, "flowLevel" to 2, "cervicalFluid" to 3))
            // 9 is out of range for both fields.
            pushMap(map("date" to "2026-03-02", "cervicalFluid" to 9, "flowLevel" to 9))
        })

        val note = notes.getValue(LocalDate.of(2026, 3, 1))
        // Two notes share one date, and the later one in the array is kept.
        assertEquals(2, note.id)
        // Protection 3 maps to WITHDRAWAL, flow level 2 to MEDIUM and cervical fluid 3 to
        // EGG_WHITE.
        assertEquals(ProtectionType.WITHDRAWAL, note.actualProtection)
        assertEquals(FlowLevel.MEDIUM, note.actualFlowLevel)
        assertEquals(CervicalFluid.EGG_WHITE, note.actualCervicalFluid)
        val other = notes.getValue(LocalDate.of(2026, 3, 2))
        // Cervical fluid 9 falls back to UNKNOWN, but flow level 9 becomes null.
        assertEquals(CervicalFluid.UNKNOWN, other.actualCervicalFluid)
        assertNull(other.actualFlowLevel)
        assertNull(other.id)

        // When written back, each enum goes out as the number it was read from.
        val written = mapper.fertilityNoteToMap(note)
        assertEquals("2026-03-01", written.getString("date"))
        assertEquals("second", written.getString("note"))
        assertEquals(3, written.getInt("protection"))
        assertEquals(2, written.getInt("flowLevel"))
        assertEquals(3, written.getInt("cervicalFluid"))
        // A note without an id writes no id key, rather than writing null.
        assertFalse(mapper.fertilityNoteToMap(other).hasKey("id"))
    }

    @Test
    fun parseTemperatureRangesReadsTheSpans() {
        val ranges = mapper.parseTemperatureRanges(WritableNativeArray().apply {
            pushMap(map("startDay" to "2026-03-01", "endDay" to "2026-03-10", "avgTemperature" to 36.4))
            pushMap(map("startDay" to "2026-03-11", "endDay" to "2026-03-20", "isHigh" to true))
        })

        // A missing isHigh reads as false and a missing average as 0.0.
        assertEquals(HighLowAvgLineData(LocalDate.of(2026, 3, 1), LocalDate.of(2026, 3, 10), 36.4, false), ranges[0])
        assertEquals(HighLowAvgLineData(LocalDate.of(2026, 3, 11), LocalDate.of(2026, 3, 20), 0.0, true), ranges[1])
    }

    @Test
    fun calendarStoreHasOneEntityPerDayOfItsMonths() {
        val store = CalendarStore()
        val info = mapper.parseDays(WritableNativeMap().apply { putMap("2026-02-10", map("date" to "2026-02-10", "id" to 3)) })
        // January through February, with weeks starting on Monday.
        store.config = CalendarConfig(YearMonth.of(2026, 1), YearMonth.of(2026, 2), DayOfWeek.MONDAY)
        store.fertilityInfos = info

        // 31 January days plus 28 February days: one entity per day and no extra days to fill out
        // the weeks.
        assertEquals(31 + 28, store.entities.size)
        assertEquals(LocalDate.of(2026, 1, 1), store.entities.first().date)
        assertEquals(LocalDate.of(2026, 2, 28), store.entities.last().date)
        // The parsed info is attached to the entity for its date.
        assertEquals(3, store.findEntity(LocalDate.of(2026, 2, 10))!!.fertilityInformation!!.id)
        // A date outside the configured months has no entity.
        assertNull(store.findEntity(LocalDate.of(2026, 3, 1)))
    }

    @Test
    fun calendarStoreSelectsOneDayAndTellsItsListenersOnce() {
        val store = CalendarStore()
        store.config = CalendarConfig(YearMonth.of(2026, 1), YearMonth.of(2026, 1), DayOfWeek.MONDAY)
        val selected = mutableListOf<DaysyEntity?>()
        // The listener receives the selected entity whenever the selection changes.
        store.addListener { selected += it }

        store.selectDate(LocalDate.of(2026, 1, 5))
        // Selecting the same day again does not notify.
        store.selectDate(LocalDate.of(2026, 1, 5))
        // A date outside the months is ignored, and the selection stays as it was.
        store.selectDate(LocalDate.of(2026, 2, 5))
        store.selectDate(LocalDate.of(2026, 1, 6))

        assertEquals(listOf(LocalDate.of(2026, 1, 5), LocalDate.of(2026, 1, 6)), selected.map { it!!.date })
        // Index 5 is the sixth day in the zero-based list, and selecting it cleared the flag on
        // the fifth.
        assertEquals(5, store.selectedIndex)
        assertFalse(store.entities[4].isSelected)
        assertTrue(store.entities[5].isSelected)
        assertSame(store.entities[5], store.selectedEntity)
    }

    @Test(expected = IllegalStateException::class)
    fun calendarStoreRefusesNotesBeforeItsConfig() {
        // Setting notes on a store with no config throws IllegalStateException.
        CalendarStore().fertilityNotes = emptyMap()
    }
}
