/*
 * Wraps a calendar month with a loading flag and a month name, computed once at construction, in
 * full text style in the device locale when its language is listed in Translations.languages and
 * in English otherwise.
 */
package ch.braravex.daysy.calendar.model

import ch.braravex.daysy.model.Translations
import com.kizitonwose.calendarview.model.CalendarMonth
import java.util.Locale
import org.threeten.bp.format.TextStyle

class MonthModel(private val month: CalendarMonth, private val loading: Boolean) {

    /**
     * A device language not found in Translations.languages falls back to Locale.ENGLISH.
     */
    private val locale = if (Translations.languages.contains(Locale.getDefault().language)) Locale.getDefault() else Locale.ENGLISH
    private val displayName = month.yearMonth.month.getDisplayName(TextStyle.FULL, locale)

    fun getDisplayName(): String {
        return this.displayName
    }

    fun getMonth(): CalendarMonth {
        return month
    }

    fun isLoading(): Boolean {
        return loading
    }
}
