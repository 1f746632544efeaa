package ch.braravex.daysy.dataentry.holders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import ch.braravex.daysy.dataentry.entries.EntryItem

/**
 * Common base type so EntryAdapter can return any entry holder from one adapter, and bind it to
 * the current entry of its page.
 */
abstract class EntryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    abstract fun bind(entry: EntryItem)
}
