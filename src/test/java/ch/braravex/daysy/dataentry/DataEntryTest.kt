/*
 * Drives the data entry screen through its React view manager. Props set the selected day and its
 * note, and taps or edits on the pager's pages must come back as DataEntryChanged events that
 * carry the edited note. Pages 0 to 3 hold period, intercourse, cervical fluid and notes, as the
 * selectedRow test pins down. Every prop update and tap is followed by idling the main looper, so
 * posted work and rebinding finish before views are read. The context's emittedEvents list holds
 * the events in order, so tests read the last one or count them.
 */
package ch.braravex.daysy.dataentry

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import ch.braravex.daysy.R
import ch.braravex.daysy.showView
import ch.braravex.daysy.viewManager
import ch.braravex.daysy.fertility.CervicalFluid
import ch.braravex.daysy.fertility.FlowLevel
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DataEntryTest {
    private val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    private val manager = viewManager(context, "RCTDaysyEntry") as DataEntryManager
    private val screen = manager.showView(context)
    private val pager = screen.findViewById<ViewPager2>(R.id.viewPager)

    /**
     * Runs only what is already due on the main looper, without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Builds a bridge map from typed pairs. Any value that is not a String, Int or Boolean is cast
     * to a ReadableMap, so nested maps can be passed straight in.
     */
    private fun map(vararg values: Pair<String, Any>) = WritableNativeMap().apply {
        for ((key, value) in values) when (value) {
            is String -> putString(key, value)
            is Int -> putInt(key, value)
            is Boolean -> putBoolean(key, value)
            else -> putMap(key, value as ReadableMap)
        }
    }

    private fun setProps(vararg props: Pair<String, Any>) {
        manager.updateProperties(screen, map(*props))
        idle()
    }

    /**
     * The three props share one date, and the note always carries date and id, followed by any
     * extra fields. The info text is the message the period page shows when editing is off.
     */
    private fun showDay(date: String, id: Int, menstruationEditable: Boolean = true, vararg note: Pair<String, Any>) = setProps(
        "selectedDay" to date,
        "selectedNote" to map("date" to date, "id" to id, *note),
        "selectedDayNoteEditableInfo" to map("date" to date, "menstruationEditable" to menstruationEditable,
            "menstruationEditableText" to "Recorded by the device")
    )

    /**
     * ViewPager2 keeps its pages in a RecyclerView at child 0. Jumping without animation and then
     * idling lets the page at that position be bound before it is looked up.
     */
    private fun page(position: Int): View {
        pager.setCurrentItem(position, false)
        idle()
        return (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Rows are the children of the page's RadioGroup, in display order.
     */
    private fun row(page: View, index: Int) = page.findViewById<RadioGroup>(R.id.radioGroup).getChildAt(index)

    /**
     * A down then an up at (1, 1) inside the view makes a click on it.
     */
    private fun tap(view: View) {
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
        }
        idle()
    }

    /**
     * Fails unless the newest event is a data entry change. Earlier events are not checked.
     */
    private fun lastChange(): ReadableMap {
        val (name, payload) = context.emittedEvents.last()
        assertEquals("DataEntryChanged", name)
        return payload as ReadableMap
    }

    @Test
    fun choosingAFlowAndTypingANoteEmitTheChangedNote() {
        showDay("2026-03-02", 7, true, "note" to "tired", "menstruation" to false)
        // The row index is the flow level's ordinal minus one. Tapping MEDIUM's row also turns
        // menstruation on, though the note started without it.
        tap(row(page(0), FlowLevel.MEDIUM.ordinal - 1))
        assertTrue(lastChange().getBoolean("menstruation"))
        assertEquals(FlowLevel.MEDIUM.ordinal, lastChange().getInt("flowLevel"))

        // setText alone is enough to emit the change.
        page(3).findViewById<EditText>(R.id.editText).setText("cramps")
        assertEquals("cramps", lastChange().getString("note"))
        // The emitted note keeps the date it was shown with.
        assertEquals("2026-03-02", lastChange().getString("date"))
    }

    @Test
    fun aSecondNoteReplacesTheFirstOnScreenAndInTheNextChange() {
        showDay("2026-03-02", 7, true, "note" to "tired", "menstruation" to true, "flowLevel" to 3)
        // The second note has no menstruation or flow, so the period page must clear what the
        // first note set.
        showDay("2026-03-03", 8, true, "note" to "fine")
        val period = page(0)
        assertFalse(period.findViewById<CheckBox>(R.id.checkbox).isChecked)
        assertFalse(row(period, 2).findViewById<RadioButton>(R.id.radio).isChecked)
        assertEquals("fine", page(3).findViewById<EditText>(R.id.editText).text.toString())
        // Showing notes emits nothing; only edits do.
        assertTrue(context.emittedEvents.isEmpty())

        // Row 0 on the cervical fluid page gives DRY, and the change carries the second note's id
        // and date.
        tap(row(page(2), 0))
        assertEquals(8, lastChange().getInt("id"))
        assertEquals("2026-03-03", lastChange().getString("date"))
        assertEquals(CervicalFluid.DRY.value, lastChange().getInt("cervicalFluid"))
        // Tapping the checked row again clears it to UNKNOWN.
        tap(row(page(2), 0))
        assertEquals(CervicalFluid.UNKNOWN.value, lastChange().getInt("cervicalFluid"))
        // One event for each tap.
        assertEquals(2, context.emittedEvents.size)
    }

    @Test
    fun thePeriodCheckboxKeepsTheCheckedFlowAndIgnoresTapsWhenNotEditable() {
        showDay("2026-03-02", 7, true, "menstruation" to false, "flowLevel" to FlowLevel.HEAVY.ordinal)
        // Checking the box brings back the note's HEAVY flow.
        tap(page(0).findViewById(R.id.checkbox))
        assertTrue(lastChange().getBoolean("menstruation"))
        assertEquals(FlowLevel.HEAVY.ordinal, lastChange().getInt("flowLevel"))

        // The same day is shown again with menstruation locked.
        showDay("2026-03-02", 7, false, "menstruation" to false)
        val period = page(0)
        assertEquals("Recorded by the device", period.findViewById<TextView>(R.id.infoText).text.toString())
        tap(period.findViewById(R.id.checkbox))
        tap(row(period, 0))
        assertFalse(period.findViewById<CheckBox>(R.id.checkbox).isChecked)
        assertFalse(row(period, 0).findViewById<RadioButton>(R.id.radio).isChecked)
        // Only the first checkbox tap emitted. The two taps on the locked page emitted nothing and
        // left both controls unchecked.
        assertEquals(1, context.emittedEvents.size)
    }

    @Test
    fun theSelectedRowPicksItsPage() {
        showDay("2026-03-02", 7)
        // Both spellings of the intercourse row lead to page 1.
        for ((row, position) in listOf("notes" to 3, "sexual_intercourse" to 1, "sex_intercourse" to 1, "cervical_fluid" to 2, "period" to 0)) {
            setProps("selectedRow" to row)
            // The row name is the failure message.
            assertEquals(row, position, pager.currentItem)
        }
        setProps("selectedRow" to "notes")
        // An unknown row name falls back to the period page, even when the pager was on page 3.
        setProps("selectedRow" to "anything else")
        assertEquals(0, pager.currentItem)
    }
}
