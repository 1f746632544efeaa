/*
 * Recycler adapter that shows one detail card per entity, inflating the card layout and then
 * binding the entity and recoloring labels, separators and the data-row background for the current
 * theme. Theme and entity list are plain mutable state read on every bind, so changes only show on
 * cards bound afterwards. The source string is handed unchanged to each view holder.
 */
package ch.braravex.daysy.calendar2

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ch.braravex.daysy.R
import ch.braravex.daysy.common.ThemeColors
import ch.braravex.daysy.model.DaysyEntity

class CardAdapter(
        private var entities: List<DaysyEntity> = emptyList(),
        private val source: String = "calendar"
) : RecyclerView.Adapter<DayViewHolder>() {

    /**
     * Key looked up in the ThemeColors text, surface and background color tables on every bind.
     */
    var theme: String = "light"

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DayViewHolder =
            createHolder(parent, viewType)

    override fun onBindViewHolder(holder: DayViewHolder, position: Int) =
            bindCard(holder, position)

    /**
     * Replaces the list without notifying the RecyclerView, so the caller must trigger a notify
     * call for visible cards to update.
     */
    fun setEntities(entities: List<DaysyEntity>) {
        this.entities = entities
    }

    fun createHolder(parent: ViewGroup, viewType: Int): DayViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because the RecyclerView attaches item views itself.
        val view = inflater.inflate(R.layout.detail_card, parent, false)
        return DayViewHolder(view, source)
    }

    fun bindCard(holder: DayViewHolder, position: Int) {
        holder.bind(entities[position])

        // The theme must be a key in each color table, or parseColor has no color string to parse.
        holder.date.setTextColor(Color.parseColor(ThemeColors.textColors.get(theme)))
        // Mutating first gives this card its own drawable state, so tinting does not spread to
        // other views sharing the same background.
        holder.dataRows.background.mutate()
        holder.dataRows.background.setTint(Color.parseColor(ThemeColors.surfaceColors.get(theme)))

        holder.periodLabel.setTextColor(Color.parseColor(ThemeColors.textColors.get(theme)))
        holder.periodSeparator.setBackgroundColor(Color.parseColor(ThemeColors.backgroundColors.get(theme)))
        holder.coitusLabel.setTextColor(Color.parseColor(ThemeColors.textColors.get(theme)))
        holder.coitusSeparator.setBackgroundColor(Color.parseColor(ThemeColors.backgroundColors.get(theme)))
        holder.note.setTextColor(Color.parseColor(ThemeColors.textColors.get(theme)))
        holder.noteLabel.setTextColor(Color.parseColor(ThemeColors.textColors.get(theme)))
        holder.noteSeparator.setBackgroundColor(Color.parseColor(ThemeColors.backgroundColors.get(theme)))
        holder.cervicalFluidLabel.setTextColor(Color.parseColor(ThemeColors.textColors.get(theme)))
        holder.cervicalFluidSeparator.setBackgroundColor(Color.parseColor(ThemeColors.backgroundColors.get(theme)))
    }

    override fun getItemCount(): Int {
        return entities.size
    }
}
