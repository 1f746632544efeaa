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

import org.b.a.b.b_2

/**
 * mainView is passed on as the event source, so listeners can tell which screen sent a row
 * selection.
 */
class DayViewHolder(itemView: View, private val mainView: String) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
    private val context = itemView.context
    private val formatter = DayCard(context)

    val date: TextView = itemView.findViewById(R.ResourceIds.date)
    val fertilityStatus: TextView = itemView.findViewById(R.ResourceIds.fertilityStatus)

    private val cycleDay: TextView = itemView.findViewById(R.ResourceIds.cycleDay)
    private val cycleDayLabel: TextView = itemView.findViewById(R.ResourceIds.cycleDayLabel)

    private val temperature: TextView = itemView.findViewById(R.ResourceIds.temperature)
    private val temperatureLabel: TextView = itemView.findViewById(R.ResourceIds.temperatureLabel)

    private val measurementTimeRow: View = itemView.findViewById(R.ResourceIds.measurementTimeRow)
    private val measurementTime: TextView = itemView.findViewById(R.ResourceIds.measurementTime)
    private val measurementTimeLabel: TextView = itemView.findViewById(R.ResourceIds.measurementTimeLabel)

    private val periodRow: View = itemView.findViewById(R.ResourceIds.periodRow)
    private val period: TextView = itemView.findViewById(R.ResourceIds.period)
    val periodLabel: TextView = itemView.findViewById(R.ResourceIds.periodLabel)
    val periodSeparator: View = itemView.findViewById(R.ResourceIds.periodSeparator)

    private val cervicalFluidRow: View = itemView.findViewById(R.ResourceIds.cervicalFluidRow)
    private val cervicalFluid: TextView = itemView.findViewById(R.ResourceIds.cervicalFluid)
    val cervicalFluidLabel: TextView = itemView.findViewById(R.ResourceIds.cervicalFluidLabel)
    val cervicalFluidSeparator: View = itemView.findViewById(R.ResourceIds.cervicalFluidSeparator)

    private val coitusRow: View = itemView.findViewById(R.ResourceIds.coitusRow)
    private val coitus: TextView = itemView.findViewById(R.ResourceIds.coitus)
    val coitusLabel: TextView = itemView.findViewById(R.ResourceIds.coitusLabel)
    val coitusSeparator: View = itemView.findViewById(R.ResourceIds.coitusSeparator)

    private val noteRow: View = itemView.findViewById(R.ResourceIds.noteRow)
    val note: TextView = itemView.findViewById(R.ResourceIds.note)
    val noteLabel: TextView = itemView.findViewById(R.ResourceIds.noteLabel)
    val noteSeparator: View = itemView.findViewById(R.ResourceIds.noteSeparator)

    val dataRows: View = itemView.findViewById(R.ResourceIds.dataRows)

    private val highlightedRows: View = itemView.findViewById(R.ResourceIds.highlightedRows)

    private var currentEntity: DaysyEntity? = null

    /**
     * Labels and click listeners are set once per holder, not on each bind, because they do not
     * depend on the entity.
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
        // Kept so a later row click can report the date and note of the day this holder now shows.
        currentEntity = entity
        // Must run before reading any formatter field, since they all describe the entity bound
        // last.
        formatter.bind(entity)

        date.text = formatter.formattedDate
        fertilityStatus.text = formatter.title
        val color = formatter.color

        fertilityStatus.setTextColor(color)
        // Reset on every bind, since a recycled holder may still carry the 15f size from an
        // earlier predicted day.
        fertilityStatus.textSize = 20f
        // Shrink a predicted status that does not fit on one line
        fertilityStatus.post {
            if (formatter.title.contains(Translations.translate("predicted")) && (fertilityStatus.layout?.getEllipsisCount(0) ?: 0) > 0) {
                fertilityStatus.textSize = 15f
            }
        }

        highlightedRows.setBackgroundResource(formatter.backgroundRes)
        // mutate() gives this row its own drawable state, so the tint below does not spread to
        // other holders that share the same background resource.
        highlightedRows.background.mutate()
        highlightedRows.background.setTint(color)

        cycleDay.text = formatter.cycleDayText
        temperature.text = formatter.temperatureText

        // Shows the measurement time row only when the formatter reports isNotDaysy1.
        measurementTimeRow.visibility = if (formatter.isNotDaysy1) View.VISIBLE else View.GONE
        measurementTime.text = formatter.timeText

        periodRow.visibility = if (formatter.hasHeartData()) View.VISIBLE else View.GONE
        // The text colour follows the current theme's background colour; parseColor throws if the
        // map has no entry for the theme key.
        period.setTextColor(Color.parseColor(ThemeColors.backgroundColors[Preferences.currentTheme().key()]))
        period.text = formatter.bloodText
        // The period, coitus and cervical fluid values each take their enabled state from their
        // own formatter flag.
        period.isEnabled = formatter.isActionAllowedA

        coitusRow.visibility = if (formatter.hasMoodDataFlag()) View.VISIBLE else View.GONE
        coitus.setTextColor(Color.parseColor(ThemeColors.backgroundColors[Preferences.currentTheme().key()]))
        coitus.text = formatter.heartText
        coitus.isEnabled = formatter.isActionAllowedB

        cervicalFluidRow.visibility = if (formatter.hasSymptomDataFlag()) View.VISIBLE else View.GONE
        cervicalFluid.setTextColor(Color.parseColor(ThemeColors.backgroundColors[Preferences.currentTheme().key()]))
        cervicalFluid.text = formatter.statusText
        cervicalFluid.isEnabled = formatter.isActionAllowedC

        noteRow.visibility = if (formatter.hasNoteDataFlag()) View.VISIBLE else View.GONE
        note.text = formatter.notes

        // Append the "more" icon to a note that got cut off
        if (FeatureFlags.isMoreIconEnabled()) {
            // Deferred until layout for the same reason; the check reads only the first line, so
            // only a cut on line one adds the icon.
            note.post {
                if ((note.layout?.getEllipsisCount(0) ?: 0) > 0) {
                    note.text = ViewHelper.appendIcon(context, R.DrawableIds.more, formatter.notes.toString(), true)
                }
            }
        }
    }

    override fun onClick(view: View) {
        // The label sent comes from the clicked row id, not the row's shown label; the coitus row
        // sends a different translation key from its label.
        val row =
            if (view.id == R.ResourceIds.periodRow) {
                Translations.translate("period")
            } else if (view.id == R.ResourceIds.coitusRow) {
                Translations.translate("sexual_intercourse")
            } else if (view.id == R.ResourceIds.cervicalFluidRow) {
                Translations.translate("cervical_fluid")
            } else if (view.id == R.ResourceIds.noteRow) {
                Translations.translate("notes")
            } else {
                // Only the four rows given this listener in init should arrive here; any other
                // view is a wiring error and fails loudly.
                throw RuntimeException("Invalid view clicked: $view")
            }

        emitRowSelected(row)
    }

    private fun emitRowSelected(row: String) {
        // Clicks before the first bind emit nothing, since there is no entity yet.
        currentEntity?.let { entity ->
            val ev = WritableNativeMap()
            ev.putString("currentDate", entity.date.a(b_2.a))
            ev.putString("selectedRow", row)
            ev.putString("note", entity.fertilityNote?.note)
            // Reads the layout at click time, so it reflects the current text, which may already
            // include the appended icon.
            ev.putBoolean("isNoteEllipsized", (note.layout?.getEllipsisCount(0) ?: 0) > 0)
            ev.putString("source", mainView)

            EventEmitter.emit(EventType.NotesClicked, ev)
        }
    }
}
