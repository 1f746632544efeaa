package ch.braravex.daysy.dataentry.holders

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ch.braravex.daysy.R
import ch.braravex.daysy.common.ThemeColors
import ch.braravex.daysy.dataentry.entries.EntryItem
import ch.braravex.daysy.dataentry.entries.NoteEntry
import ch.braravex.daysy.dataentry.entries.PlainEntry
import ch.braravex.daysy.dataentry.entries.SelectField
import ch.braravex.daysy.dataentry.entries.ToggleOptionEntry
import ch.braravex.daysy.preferences.Preferences

class EntryAdapter : RecyclerView.Adapter<EntryViewHolder>() {

    var entries: List<EntryItem>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EntryViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // The view type is the position (see getItemViewType), so every holder is built for the
        // kind of one page's entry, and entries must be non-null here.
        val entry = entries!![viewType]

        return when (entry) {
            is ToggleOptionEntry<*> -> {
                val optionsView = inflater.inflate(R.layout.entry_page_selection_with_options, parent, false)
                OptionsEntryHolder<Any?>(optionsView)
            }
            is PlainEntry -> {
                val booleanView = inflater.inflate(R.layout.entry_page_boolean, parent, false)
                BooleanEntryHolder(booleanView)
            }
            is SelectField<*> -> {
                val enumView = inflater.inflate(R.layout.entry_page_enum, parent, false)
                EnumEntryHolder<Any?>(enumView)
            }
            is NoteEntry -> {
                val textView = inflater.inflate(R.layout.entry_page_text, parent, false)
                TextFieldViewHolder(textView)
            }
            else -> {
                // Only reached when an entry has a type that none of the branches above handle.
                throw RuntimeException("Invalid viewType: $viewType")
            }
        }
    }

    override fun onBindViewHolder(holder: EntryViewHolder, position: Int) {
        // Bound on every change, so the page shows the current entry in the current theme
        styleRow(holder.itemView)
        holder.bind(entries!![position])
    }

    override fun getItemCount(): Int {
        return entries?.size ?: 0
    }

    /**
     * Returning the position gives each page its own view type, so a holder is only reused for
     * its own page, whose entry keeps its kind; onBindViewHolder binds it to the current entry.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    private fun styleRow(view: View) {
        // Mutate first so that tinting does not change a drawable state shared with other views
        // using the same background.
        view.background.mutate()
        // Colours come from the saved theme name; ThemeColors must hold an entry for every theme
        // name that can be stored.
        view.background.setTint(Color.parseColor(ThemeColors.surfaceColors[Preferences.themeName.get()]))
        view.findViewById<View>(R.id.separator).setBackgroundColor(Color.parseColor(ThemeColors.backgroundColors[Preferences.themeName.get()]))
    }

}
