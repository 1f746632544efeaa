/*
 * Formats dates as abbreviated weekday, day and month, with or without year, in the device locale
 * when Translations lists its language, else English; it also tells whether a date is before
 * today.
 */
package ch.braravex.daysy.util

import ch.braravex.daysy.model.Translations
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter
import java.util.Locale

object DateFormatter {

    var locale: Locale =
            if (Translations.languages.contains(Locale.getDefault().language)) Locale.getDefault()
            else Locale.ENGLISH

    var dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern(
            "EEE dd MMM"
    ).withLocale(locale)

    var dateFormatterWithYear: DateTimeFormatter = DateTimeFormatter.ofPattern(
            "EEE dd MMM yyyy"
    ).withLocale(locale)

    fun formatDate(date: LocalDate): String = dateFormatter.format(date)

    fun formatDateWithYear(date: LocalDate): String = dateFormatterWithYear.format(date)

    /**
     * Compares against today from the system clock, so today itself is not past.
     */
    fun isPast(date: LocalDate): Boolean = date.isBefore(LocalDate.now())

}
