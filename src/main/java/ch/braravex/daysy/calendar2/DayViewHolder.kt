/*
 * Binds one calendar day to a RecyclerView row and reports taps on its data rows as an event. bind
 * stores the entity, hands it to a DayCard, and copies that object's texts, color, visibility
 * flags and editable flags into the views. Two posted checks then adjust the text once layout has
 * measured it. The period, cervical fluid, intercourse and note rows share this holder as their
 * click listener, and onClick turns the tapped row's id into a translated row name.
 * emitRowSelected packs that name with the last bound entity's date and note into an event, so
 * bind must run before a click sends anything.
 */
package ch.braravex.daysy.calendar2

import android.graphics.Color
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ch.braravex.daysy.R
import ch.braravex.daysy.common.ThemeColors
import ch.braravex.daysy.events.EventEmitter
import ch.braravex.daysy.events.EventType
import ch.braravex.daysy.model.DaysyEntity
import ch.braravex.daysy.model.Translations
import ch.braravex.daysy.preferences.FeatureFlags
import ch.braravex.daysy.preferences.Preferences
import ch.braravex.daysy.util.ViewHelper

import com.facebook.react.bridge.WritableNativeMap

import org.threeten.bp.format.DateTimeFormatter

/**
 * source is passed on as the event's source, so listeners can tell which screen sent a row
 * selection.
 */
class DayViewHolder(itemView: View, private val source: String) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
    private val context = itemView.context
    /**
     * The same DayCard instance is reused on every rebind, so its properties hold the values of
     * the entity bound last and must be read after formatter.bind.
     */
    private val formatter = DayCard(context)

    val date: TextView = itemView.findViewById(R.id.date)
    val fertilityStatus: TextView = itemView.findViewById(R.id.fertilityStatus)

    private val cycleDay: TextView = itemView.findViewById(R.id.cycleDay)
    private val cycleDayLabel: TextView = itemView.findViewById(R.id.cycleDayLabel)

    private val temperature: TextView = itemView.findViewById(R.id.temperature)
    private val temperatureLabel: TextView = itemView.findViewById(R.id.temperatureLabel)

    private val measurementTimeRow: View = itemView.findViewById(R.id.measurementTimeRow)
    private val measurementTime: TextView = itemView.findViewById(R.id.measurementTime)
    private val measurementTimeLabel: TextView = itemView.findViewById(R.id.measurementTimeLabel)

    private val periodRow: View = itemView.findViewById(R.id.periodRow)
    private val period: TextView = itemView.findViewById(R.id.period)
    val periodLabel: TextView = itemView.findViewById(R.id.periodLabel)
    val periodSeparator: View = itemView.findViewById(R.id.periodSeparator)

    private val cervicalFluidRow: View = itemView.findViewById(R.id.cervicalFluidRow)
    private val cervicalFluid: TextView = itemView.findViewById(R.id.cervicalFluid)
    val cervicalFluidLabel: TextView = itemView.findViewById(R.id.cervicalFluidLabel)
    val cervicalFluidSeparator: View = itemView.findViewById(R.id.cervicalFluidSeparator)

    private val coitusRow: View = itemView.findViewById(R.id.coitusRow)
    private val coitus: TextView = itemView.findViewById(R.id.coitus)
    val coitusLabel: TextView = itemView.findViewById(R.id.coitusLabel)
    val coitusSeparator: View = itemView.findViewById(R.id.coitusSeparator)

    private val noteRow: View = itemView.findViewById(R.id.noteRow)
    val note: TextView = itemView.findViewById(R.id.note)
    val noteLabel: TextView = itemView.findViewById(R.id.noteLabel)
    val noteSeparator: View = itemView.findViewById(R.id.noteSeparator)

    val dataRows: View = itemView.findViewById(R.id.dataRows)

    private val highlightedRows: View = itemView.findViewById(R.id.highlightedRows)

    /**
     * Set by bind and read on click. It stays null until the first bind, and in that case a click
     * emits nothing.
     */
    private var currentEntity: DaysyEntity? = null

    /**
     * Labels are set once per holder rather than per bind because they do not depend on the
     * entity. The four listeners registered here are the only views onClick accepts.
     */
    init {
        cycleDayLabel.text = Translations.translate("cycle_day")
        temperatureLabel.text = Translations.translate("temperature")
        measurementTimeLabel.text = Translations.translate("measurement_time")
        periodLabel.text = Translations.translate("period")

        cervicalFluidLabel.text = Translations.translate("cervical_fluid")
        coitusLabel.text = Translations.translate("sex_intercourse")
        noteLabel.text = Translations.translate("notes")

        periodRow.setOnClickListener(this)
        cervicalFluidRow.setOnClickListener(this)
        coitusRow.setOnClickListener(this)
        noteRow.setOnClickListener(this)
    }

    fun bind(entity: DaysyEntity) {
        currentEntity = entity
        formatter.bind(entity)

        date.text = formatter.formattedDate
        fertilityStatus.text = formatter.title
        val color = formatter.color

        fertilityStatus.setTextColor(color)
        // The size is reset on each bind because a recycled holder may still carry the 15f set for
        // an earlier day.
        fertilityStatus.textSize = 20f
        // Shrink a predicted status that does not fit on one line
        fertilityStatus.post {
            // This runs after layout, when getEllipsisCount can be read. Before layout the layout
            // is null, the count falls back to 0, and nothing shrinks. For example, a predicted
            // title cut off by two characters has a count of 2 and drops from 20f to 15f.
            if (formatter.title.contains(Translations.translate("predicted")) && (fertilityStatus.layout?.getEllipsisCount(0) ?: 0) > 0) {
                fertilityStatus.textSize = 15f
            }
        }

        highlightedRows.setBackgroundResource(formatter.backgroundRes)
        // mutate gives this view its own drawable state, so tinting it does not recolor other
        // views loaded from the same background resource.
        highlightedRows.background.mutate()
        highlightedRows.background.setTint(color)

        cycleDay.text = formatter.cycleDayText
        temperature.text = formatter.temperatureText

        // GONE collapses the row rather than leaving a blank gap, so the rows below move up.
        measurementTimeRow.visibility = if (formatter.isNotDaysy1) View.VISIBLE else View.GONE
        measurementTime.text = formatter.timeText

        periodRow.visibility = if (formatter.hasHeartData) View.VISIBLE else View.GONE
        // The text color comes from the current theme's background color and is read fresh on each
        // bind, so a theme change shows at the next rebind.
        period.setTextColor(Color.parseColor(ThemeColors.backgroundColors[Preferences.themeName.get()]))
        period.text = formatter.bloodText
        // This only changes the TextView's enabled state. Taps still reach onClick because the
        // listener sits on periodRow, not on this view.
        period.isEnabled = formatter.isMenstruationEditable

        coitusRow.visibility = if (formatter.hasMoodData) View.VISIBLE else View.GONE
        coitus.setTextColor(Color.parseColor(ThemeColors.backgroundColors[Preferences.themeName.get()]))
        coitus.text = formatter.heartText
        coitus.isEnabled = formatter.isCoitusEditable

        cervicalFluidRow.visibility = if (formatter.hasSymptomData) View.VISIBLE else View.GONE
        cervicalFluid.setTextColor(Color.parseColor(ThemeColors.backgroundColors[Preferences.themeName.get()]))
        cervicalFluid.text = formatter.cervicalFluidText
        cervicalFluid.isEnabled = formatter.isCervicalFluidEditable

        noteRow.visibility = if (formatter.hasNoteData) View.VISIBLE else View.GONE
        note.text = formatter.notes

        // Append the "more" icon to a note that got cut off
        if (FeatureFlags.isMoreIconEnabled()) {
            note.post {
                // Like the title check, this waits for layout. The text is replaced with
                // formatter.notes plus the icon only when the first line is truncated.
                if ((note.layout?.getEllipsisCount(0) ?: 0) > 0) {
                    note.text = ViewHelper.appendIcon(context, R.drawable.more, formatter.notes.toString(), true)
                }
            }
        }
    }

    override fun onClick(view: View) {
        // Maps the clicked row id to the name sent as selectedRow. Listeners receive a display
        // string in the current language, not a fixed key.
        val row =
            if (view.id == R.id.periodRow) {
                Translations.translate("period")
            } else if (view.id == R.id.coitusRow) {
                Translations.translate("sexual_intercourse")
            } else if (view.id == R.id.cervicalFluidRow) {
                Translations.translate("cervical_fluid")
            } else if (view.id == R.id.noteRow) {
                Translations.translate("notes")
            } else {
                // Reached only if this listener is attached to a view other than the four
                // registered in init.
                throw RuntimeException("Invalid view clicked: $view")
            }

        emitRowSelected(row)
    }

    private fun emitRowSelected(row: String) {
        currentEntity?.let { entity ->
            val ev = WritableNativeMap()
            ev.putString("currentDate", entity.date.format(DateTimeFormatter.ISO_LOCAL_DATE))
            ev.putString("selectedRow", row)
            ev.putString("note", entity.fertilityNote?.note)
            // Read at click time from the note view's current layout, so it reflects the measured
            // text of the last bind.
            ev.putBoolean("isNoteEllipsized", (note.layout?.getEllipsisCount(0) ?: 0) > 0)
            ev.putString("source", source)

            // Sent as NotesClicked whichever row was tapped; selectedRow tells the rows apart.
            EventEmitter.emit(EventType.NotesClicked, ev)
        }
    }
}
