package ch.braravex.daysy.dataentry.holders

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Common base type so EntryAdapter can return any entry holder from one adapter.
 */
abstract class EntryViewHolder(view: View) : RecyclerView.ViewHolder(view)
