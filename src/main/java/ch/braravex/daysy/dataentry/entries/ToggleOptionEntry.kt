/*
 * Row with an on/off state plus an OptionSet, whose callback gets the new state together with the
 * chosen option, which may be null.
 */
package ch.braravex.daysy.dataentry.entries

class ToggleOptionEntry<T>(
    val title: String,
    val selected: Boolean,
    val options: OptionSet<T>,
    val enabled: Boolean,
    val subtitle: String?,
    val icon: Int?,
    val onValueChanged: (selected: Boolean, value: T?) -> Unit
) : EntryItem
