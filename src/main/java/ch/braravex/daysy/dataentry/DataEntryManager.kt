/*
 * Exposes the native data entry screen to React Native under the name RCTDaysyEntry. React Native
 * calls createViewInstance to make a DataEntryScreen, then calls the @ReactProp setters whenever
 * props change. Each setter turns the incoming string or map into the screen's own types and
 * assigns it. A null day or null map leaves the view's current value in place, and a note that
 * fails to parse is only logged.
 */
package ch.braravex.daysy.dataentry

import ch.braravex.daysy.dataentry.holders.DataEntryScreen
import ch.braravex.daysy.model.NoteMapper
import ch.braravex.daysy.model.Translations
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import org.threeten.bp.LocalDate
import timber.log.Timber

class DataEntryManager(var callerContext: ReactApplicationContext) : SimpleViewManager<DataEntryScreen>() {

  override fun getName(): String {
    // JS asks for the component by this exact name, so changing REACT_CLASS breaks the JS side.
    return REACT_CLASS
  }

  public override fun createViewInstance(context: ThemedReactContext): DataEntryScreen {
    return DataEntryScreen(context)
  }

  @ReactProp(name = "selectedDay")
  fun setSelectedDay(view: DataEntryScreen, value: String?) {
    Timber.d("setSelectedDay: $value")
    if (value != null) {
      // LocalDate.parse expects ISO-8601 year-month-day text.
      view.selectedDate = LocalDate.parse(value)
    }
  }

  @ReactProp(name = "selectedRow")
  fun setSelectedRow(view: DataEntryScreen, selectedRow: String) {
    Timber.d("selectedRow: $selectedRow")
    // Row titles map to their position in the entry list; unknown titles fall back to the first row.
    // The intercourse row is matched by its title in the entry list and by the label the calendar
    // sends for that row.
    val position = when {
      selectedRow == Translations.translate("period") -> 0
      selectedRow == Translations.translate("sexual_intercourse") || selectedRow == Translations.translate("sex_intercourse") -> 1
      selectedRow == Translations.translate("cervical_fluid") -> 2
      selectedRow == Translations.translate("notes") -> 3
      else -> 0
    }
    // These positions follow the order in which DataEntryBuilder.buildEntries lists its rows:
    // period, intercourse, cervical fluid, notes.
    view.selectPosition(position)
  }

  @ReactProp(name = "selectedNote")
  fun setSelectedNote(view: DataEntryScreen, map: ReadableMap?) {
    Timber.d("setSelectedNote: $map")
    map ?: return
    try {
      // A new NoteMapper is built on each call, and if parsing throws, the view keeps its previous
      // note.
      view.fertilityNote = NoteMapper().parseFertilityNote(map)
    } catch (ex: Exception) {
      Timber.e(ex, "Could not read note: $map")
    }
  }

  @ReactProp(name = "selectedDayNoteEditableInfo")
  fun setSelectedDayNoteEditableInfo(view: DataEntryScreen, map: ReadableMap?) {
    Timber.d("selectedDayNoteEditableInfo: $map")
    map ?: return
    try {
      view.fertilityEditableInfo = NoteMapper().parseEditableInfo(map)
    } catch (e: Exception) {
      Timber.e(e, "Could not read editable info: $map")
    }
  }

  @ReactProp(name = "screenMode")
  fun setScreenMode(view: DataEntryScreen, screenMode: String) {
    Timber.d("setScreenMode: $screenMode")
    // The mode string is stored as given, with no check against known modes here.
    view.screenMode = screenMode
  }

  companion object {
    const val REACT_CLASS = "RCTDaysyEntry"
  }
}
