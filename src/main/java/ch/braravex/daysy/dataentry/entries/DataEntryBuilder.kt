/*
 * Builds the four row models of the data entry screen from one fertility note and its editability
 * flags. Each row's callback writes the new value straight into that same note object and then
 * emits the whole note to JS as a DataEntryChanged event. With a null note the rows show defaults,
 * and the callbacks neither change nor emit anything. With null editability the toggle and select
 * rows are enabled.
 */
package ch.braravex.daysy.dataentry.entries

import ch.braravex.daysy.R
import ch.braravex.daysy.events.EventEmitter
import ch.braravex.daysy.events.EventType
import ch.braravex.daysy.fertility.CervicalFluid
import ch.braravex.daysy.fertility.FertilityEditability
import ch.braravex.daysy.fertility.FertilityNote
import ch.braravex.daysy.fertility.FlowLevel
import ch.braravex.daysy.fertility.ProtectionType
import ch.braravex.daysy.model.NoteMapper
import ch.braravex.daysy.model.Translations
import ch.braravex.daysy.util.ViewHelper
import timber.log.Timber

class DataEntryBuilder {

  fun buildEntries(note: FertilityNote?, editability: FertilityEditability?): List<EntryItem> {
    // UNKNOWN is left out of the flow choices, and a cleared choice (null) is stored as UNKNOWN.
    // For example, turning the period off with no level writes actualFlowLevel = UNKNOWN.
    val menstruationEntry = ToggleOptionEntry(
        title = Translations.translate("period"),
        selected = note?.actualMenstruation ?: false,
        enabled = editability?.menstruationEditable ?: true,
        subtitle = editability?.menstruationEditableText,
        icon = R.drawable.btn_radio_blood,
        onValueChanged = { menstruation, flowLevel ->
          Timber.d("setting menstruation=$menstruation, flowLevel=$flowLevel")
          note?.actualMenstruation = menstruation
          note?.actualFlowLevel = flowLevel ?: FlowLevel.UNKNOWN
          emitEntry(note)
        },
        options = OptionSet(
            title = Translations.translate("flow_level"),
            value = note?.actualFlowLevel,
            values = FlowLevel.values().filter { it != FlowLevel.UNKNOWN }.toTypedArray(),
            stringProvider = { v -> ViewHelper.getFlowLevelName(v) }
        )
    )

    // The row uses the sex_intercourse title, which setSelectedRow also accepts. Protection
    // follows the same UNKNOWN rule as flow level.
    val coitusEntry = ToggleOptionEntry(
        title = Translations.translate("sex_intercourse"),
        selected = note?.actualCoitus ?: false,
        enabled = editability?.coitusEditable ?: true,
        subtitle = null,
        icon = R.drawable.btn_radio_heart,
        onValueChanged = { coitus, protectionType ->
          Timber.d("setting coitus=$coitus, protection=$protectionType")
          note?.actualCoitus = coitus
          note?.actualProtection = protectionType ?: ProtectionType.UNKNOWN
          emitEntry(note)
        },
        options = OptionSet(
            title = Translations.translate("protection"),
            value = note?.actualProtection,
            values = ProtectionType.values().filter { it != ProtectionType.UNKNOWN }.toTypedArray(),
            stringProvider = { v -> ViewHelper.getProtectionName(v) }
        )
    )

    // The row shows UNKNOWN when there is no value, although UNKNOWN is not selectable, and a null
    // selection is saved as UNKNOWN.
    val cervicalFluidEntry = SelectField(
        title = Translations.translate("cervical_fluid"),
        value = note?.actualCervicalFluid ?: CervicalFluid.UNKNOWN,
        values = CervicalFluid.values().filter { it != CervicalFluid.UNKNOWN }.toTypedArray(),
        enabled = editability?.cervicalFluidEditable ?: true,
        subtitle = Translations.translate("cm_footer"),
        stringProvider = { item -> ViewHelper.getCervicalFluidTitle(item) },
        secondaryProvider = { item -> ViewHelper.getCervicalFluidDescription(item) },
        tertiaryProvider = { item -> ViewHelper.getCervicalFluidTimeDescription(item) },
        onValueChanged = { cervicalFluid ->
          Timber.d("setting cervical fluid: $cervicalFluid")
          note?.actualCervicalFluid = cervicalFluid ?: CervicalFluid.UNKNOWN
          emitEntry(note)
        }
    )

    // Editability does not affect the note row, since the row has no enabled flag.
    val noteEntry = NoteEntry(
        title = Translations.translate("notes"),
        value = note?.note,
        placeholder = Translations.translate("note_placeholder"),
        onValueChanged = { item ->
          Timber.d("setting note=$item")
          note?.note = item
          emitEntry(note)
        }
    )

    // This order sets row positions 0 to 3, which setSelectedRow relies on.
    return listOf(menstruationEntry, coitusEntry, cervicalFluidEntry, noteEntry)
  }

  // Sends the changed note to the JS side
  private fun emitEntry(note: FertilityNote?) {
    note ?: return
    // The full note is serialized, not just the changed field.
    val map = NoteMapper().fertilityNoteToMap(note)
    EventEmitter.emit(EventType.DataEntryChanged, map)
  }
}
