/*
 * Single-choice row whose current value is non-null while its callback receives a nullable choice,
 * with optional second and third text lines per option.
 */
package ch.braravex.daysy.dataentry.entries

class SelectField<T>(
    val title: String,
    val value: T,
    val values: Array<T>,
    val enabled: Boolean,
    val subtitle: String?,
    val stringProvider: (value: T) -> String,
    val secondaryProvider: ((value: T) -> String)?,
    val tertiaryProvider: ((value: T) -> String)?,
    val onValueChanged: (value: T?) -> Unit
) : EntryItem
