/*
 * Serves a fixed list of ready-made views as pager pages. Each position gets its own view type, so
 * every view is given to exactly one holder, sized to fill the parent, and nothing is bound
 * afterward.
 */
package ch.braravex.daysy.timeline.view

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class TimelinePagerAdapter(private val views: List<View>) : RecyclerView.Adapter<TimelinePagerAdapter.ItemViewHolder>() {
    override fun getItemCount(): Int {
        return views.size
    }

    /**
     * With one type per position, the parameter named position in onCreateViewHolder receives the
     * view type, which equals the index into views.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onCreateViewHolder(parent: ViewGroup, position: Int): ItemViewHolder {
        val itemLayoutView = views.get(position)
        itemLayoutView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return ItemViewHolder(itemLayoutView)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // nothing to bind
    }

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
