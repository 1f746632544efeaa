/*
 * Binds one DayModel to a calendar cell made of a date text, a badge circle and a heart icon. Days
 * of the shown month that have data are drawn in one of two ways. While loading, a
 * half-transparent, tint-animated circle replaces the date. Otherwise the cell shows the date text
 * and a badge sized from the day's style. Any other day hides all three views. Every bind stores
 * the model, gives it an onRecycle callback that animates the circle in, and sets the cell's
 * selected state from week mode.
 */
package ch.braravex.daysy.calendar.view

import android.animation.ValueAnimator
import android.graphics.Typeface
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import ch.braravex.daysy.R
import ch.braravex.daysy.calendar.model.DayModel
import ch.braravex.daysy.util.ViewHelper
import com.kizitonwose.calendarview.model.DayOwner
import com.kizitonwose.calendarview.ui.ViewContainer

/**
 * Displays the circle and the date text
 */
class DayViewHolder(view: View) : ViewContainer(view) {

    private var model: DayModel? = null
    /**
     * Holds the tint animation from the last loading bind, so a later bind can cancel it before
     * starting another one or drawing the final badge.
     */
    private var animator: ValueAnimator? = null
    val dateText = view.findViewById<TextView>(R.id.date)
    val circleView = view.findViewById<ImageView>(R.id.circle)
    val heartView = view.findViewById<ImageView>(R.id.heart)

    fun getModel(): DayModel? {
        return model
    }

    fun bind(model: DayModel) {
        this.model = model
        val day = model.getDay()
        val context = dateText.context
        // Days owned by a neighbouring month, and days without data, fall to the else branch and
        // show nothing.
        if (day.owner == DayOwner.THIS_MONTH && model.getDayData() != null) {
            heartView.visibility =if (model.isMarked()) View.VISIBLE else View.GONE
            if (model.isLoading()) {
                dateText.visibility = View.INVISIBLE
                circleView.visibility = View.VISIBLE
                circleView.alpha = 0.5F
                // Cancelling first keeps two tint animations from running on the same circle when
                // a loading day is bound again.
                animator?.cancel()
                animator = ViewHelper.startTintAnimation(circleView)
            } else {
                // Stop a running tint animation
                animator?.cancel()

                dateText.text = model.dayText
                dateText.visibility = View.VISIBLE
                dateText.setTypeface(null, if (model.isHighlighted()) Typeface.BOLD else Typeface.NORMAL)
                // isDimmed leaves flagged and week-mode days at full alpha even when they are
                // missed.
                dateText.alpha = if (model.isDimmed()) 0.4F else 1F
                // The !! relies on the getDayData() != null check that guards this branch.
                val dayStyle = model.getDayData()!!.dayStyle

                val size = ViewHelper.getCalendarBadgeSize(context, dayStyle.resolveSize())
                val badge = ViewHelper.createSizedBadgeDrawable(context, dayStyle, size)
                circleView.setImageDrawable(badge)
                circleView.visibility = View.VISIBLE
                // Missed days are drawn translucent, other days at full opacity.
                circleView.alpha = if (model.isMissed()) 0.6F else 1F
                heartView.alpha = if (model.isMissed()) 0.6F else 1F
            }
        } else {
            dateText.visibility = View.GONE
            circleView.visibility = View.GONE
            heartView.visibility = View.GONE
        }
        model.onRecycle = {
            ViewHelper.animateAppear(circleView)
        }
        view.isSelected = model.isWeekMode()
        // Activated is cleared on every bind, so no activated state from an earlier day stays on
        // this cell.
        view.isActivated = false
    }
}
