/*
 * Shows today's entity as the middle page of the visual pager, as a round badge drawn by
 * BadgeDrawable and a status label. Through its SharedElementAnimationDelegate, a page transformer
 * reads the circle's bounds and drives each frame. Each frame scales the badge border, moves and
 * scales the circle, and fades the label. The daysyEntity setter must run before any frame, since
 * frames cast the circle's drawable to the BadgeDrawable that setter creates.
 */
package ch.braravex.daysy.timeline.view

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import ch.braravex.daysy.R
import ch.braravex.daysy.common.BadgeDrawable
import ch.braravex.daysy.model.DaysyEntity
import ch.braravex.daysy.notes.style.DayFill
import ch.braravex.daysy.notes.style.DayStyle
import ch.braravex.daysy.timeline.view.animation.SharedElementAnimationDelegate
import ch.braravex.daysy.timeline.view.animation.SharedElementAnimationPage
import ch.braravex.daysy.util.ViewHelper
import kotlinx.android.synthetic.main.timeline_today.*
import timber.log.Timber

class TodayView(context: Context) : FrameLayout(context), SharedElementAnimationPage {

    override val sharedElementAnimationDelegate: SharedElementAnimationDelegate = object : SharedElementAnimationDelegate {

        // Nothing to prepare, since each call reads its state fresh from the views.
        override fun prepare() {
        }

        // Computed on every read, so it reflects the circle's current layout and transform.
        override val sharedElementBounds: Rect get() {
            val bounds = Rect()
            ViewHelper.getViewBounds(circleView, bounds)
            return bounds
        }

        override fun applyAnimationFrame(
            fraction: Float,
            translationX: Float,
            translationY: Float,
            scaleX: Float,
            scaleY: Float,
        ) {
            Timber.d("onSharedElementAnimationUpdate: fraction=$fraction, translationX=$translationX, scaleX=$scaleX")
            // Requires daysyEntity to have been set. Only that setter installs a BadgeDrawable on
            // the circle, and any other drawable fails this cast.
            val badgeDrawable = circleToday.drawable as BadgeDrawable
            borderScaler.applyScale(badgeDrawable, fraction)
            ViewHelper.applyTransform(circleView, translationX, translationY, scaleX, scaleY)
            // The label's opacity follows the animation fraction as passed through
            // ViewHelper.normalizeValue.
            fertilityStatus.alpha = ViewHelper.normalizeValue(fraction)
        }

        // Undoes only the horizontal translation; vertical translation and scale stay as the last
        // frame left them.
        override fun reset() {
            circleView.translationX = 0F
        }

        // Looked up on every access rather than cached.
        private val circleView: View get() = findViewById(R.id.circleToday)
    }

    var daysyEntity: DaysyEntity? = null
        set(entity) {
            field = entity
            // A null entity leaves the previous badge and label on screen.
            if (entity != null) {
                val badgeSize = ViewHelper.getTodayBadgeSize(context)
                // Builds a new drawable on every assignment, sized to the today badge.
                val badge = createBadgeDrawable(entity.dayStyle, badgeSize)
                findViewById<ImageView>(R.id.circleToday).setImageDrawable(badge)

                // Outlined badges take their text colour from the style's colour; every other fill
                // uses white.
                val badgeColor = if (entity.dayStyle.resolveFill() == DayFill.OUTLINED) {
                    ViewHelper.getBadgeColor(context, entity.dayStyle.resolveColor())
                } else {
                    ContextCompat.getColor(context, R.color.white)
                }
                findViewById<TextView>(R.id.fertilityStatus).text = entity.statusLabel
                findViewById<TextView>(R.id.fertilityStatus).setTextColor(badgeColor)
            }
        }

    private val borderScaler = BadgeBorderScaler(context, R.dimen.badge_border_width_today)

    init {
        // base
        View.inflate(context, R.layout.timeline_today, this)

    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        ViewHelper.disableClipping(this)
    }

    private fun createBadgeDrawable(style: DayStyle, size: Int): Drawable {
        return BadgeDrawable(context).apply {
            // Same dimension as borderScaler, so the scaler's animation starts from the border width
            // drawn here.
            borderWidth = context.resources.getDimension(R.dimen.badge_border_width_today)
            badge = style
        }.also { ViewHelper.setDrawableSize(it, size) }
    }

}
