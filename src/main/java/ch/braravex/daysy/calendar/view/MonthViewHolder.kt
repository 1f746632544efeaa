package ch.braravex.daysy.calendar.view

import android.view.View
import android.widget.TextView
import ch.braravex.daysy.R
import ch.braravex.daysy.calendar.model.MonthModel
import com.kizitonwose.calendarview.ui.ViewContainer

class MonthViewHolder(view: View) : ViewContainer(view) {

    val monthText = view.findViewById<TextView>(R.id.month)
    private val loadingSkeleton = view.findViewById<View>(R.id.loading_skeleton)

    fun bind(model: MonthModel) {
        // While loading, the skeleton shows and the month text stays INVISIBLE, so it keeps its
        // layout space.
        loadingSkeleton.visibility = if (model.isLoading()) View.VISIBLE else View.GONE
        val displayName = model.getDisplayName()
        monthText.visibility = if (model.isLoading()) View.INVISIBLE else View.VISIBLE
        monthText.text = displayName
    }
}
