/*
 * Choices attached to a toggle row, where stringProvider gives each option its displayed label.
 */
package ch.braravex.daysy.dataentry.entries

class OptionSet<T>(
    val title: String,
    val value: T?,
    val values: Array<T>,
    val stringProvider: (value: T) -> String
)
