/*
 * Event names sent to JavaScript; each constant's name is the event string.
 */
package ch.braravex.daysy.events

enum class EventType {
    ReloadData,
    NotesClicked,
    SelectedDateChanged,
    DataEntryChanged,
    GetAppInstalledDate,
}
