/*
 * Free-text note row: current text, placeholder, and a callback that takes nullable text.
 */
package ch.braravex.daysy.dataentry.entries

class NoteEntry(
    val title: String,
    val value: String?,
    val placeholder: String?,
    val onValueChanged: (value: String?) -> Unit
) : EntryItem
