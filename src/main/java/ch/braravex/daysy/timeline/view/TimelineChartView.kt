/*
 * Shows a chart of entities with an overlay of badge images that acts as the shared element in a
 * page transition. Setting entities passes them to the inner chart and, after a delay, rebuilds
 * the overlay with one badge per entity that has a temperature and a positive pixel x. During the
 * transition, prepare shows the overlay and stops the chart drawing its data. Each animation frame
 * moves and scales every badge relative to the last badge's bounds and sets the chart alpha from
 * the fraction. reset hides the overlay and turns data drawing back on.
 */
package ch.braravex.daysy.timeline.view

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import ch.braravex.daysy.R
import ch.braravex.daysy.common.BadgeDrawable
import ch.braravex.daysy.model.DaysyEntity
import ch.braravex.daysy.model.EntitySelector
import ch.braravex.daysy.timeline.view.animation.SharedElementAnimationDelegate
import ch.braravex.daysy.timeline.view.animation.SharedElementAnimationPage
import ch.braravex.daysy.util.ViewHelper
import kotlinx.android.synthetic.main.timeline_chart.view.*
import timber.log.Timber

class TimelineChartView(context: Context) : FrameLayout(context), SharedElementAnimationPage {

    /**
     * Built once in init and returned by sharedElementAnimationDelegate; its bounds getter runs
     * again on every animation frame.
     */
    private val sharedElementDelegate: SharedElementAnimationDelegate
    private val borderScaler: BadgeBorderScaler

    /**
     * The selector, including null, is passed straight to the inner chart.
     */
    var entitySelectionModel: EntitySelector? = null
        set(value) {
            field = value
            chartView.entitySelectionModel = field
        }

    /**
     * Assigning null leaves the chart and overlay as they were. Each non-null assignment schedules
     * its own rebuild, which reads the latest list when it runs.
     */
    var entities: List<DaysyEntity>? = null
        set(value) {
            field = value
            value?.let {
                chartView.setEntities(it, refresh = true)
                // Waits before placing badges, presumably so the chart has laid out the new data
                // and toPixelPoint returns real pixel positions.
                chartView.postDelayed({ updateFakeChart() }, 500)
            }
        }

    init {
        View.inflate(context, R.layout.timeline_chart, this)
        chartView.extraDays = 1L
        chartView.canSelectToday = false
        // With clipping off, badges that are translated or scaled past this view's edges stay
        // visible during the animation.
        clipChildren = false
        clipToPadding = false
        borderScaler = BadgeBorderScaler(context, R.dimen.badge_border_width)
        sharedElementDelegate = object : SharedElementAnimationDelegate {
            // Returns an all-zero rect while the overlay is empty, for example before the delayed
            // rebuild has run.
            override val sharedElementBounds: Rect get() {
                val rect = Rect()
                if (fakeChart.childCount > 0) {
                    val lastDot = fakeChart.getChildAt(fakeChart.childCount - 1)
                    ViewHelper.getViewBounds(lastDot, rect)
                }
                return rect
            }

            override fun prepare() {
                fakeChart.visibility = View.VISIBLE
                setDataVisibility(false)
            }

            override fun applyAnimationFrame(fraction: Float, translationX: Float, translationY: Float, scaleX: Float, scaleY: Float) {
                Timber.d("onSharedElementAnimationUpdate CHART: fraction=$fraction, translationX=$translationX, scaleX=$scaleX")
                // Read once per frame so every badge in this frame uses the same pivot.
                val pivotBounds = sharedElementBounds
                // The pivot badge is in this loop too; its xOffset is zero, so it gets no extra
                // space.
                for (i in 0..fakeChart.childCount - 1) {
                    val dependentView = fakeChart.getChildAt(i)
                    applyFrameToView(pivotBounds, dependentView, fraction, translationX, translationY, scaleX, scaleY)
                }
                Timber.d("fraction=$fraction")
                val chartAlpha = ViewHelper.normalizeValue(fraction)
                chartView.alpha = chartAlpha
            }

            override fun reset() {
                fakeChart.visibility = View.GONE
                setDataVisibility(true)
            }

            // moves each badge relative to the last one, spreading them apart as the scale changes
            private fun applyFrameToView(pivotBounds: Rect, view: View, fraction: Float, translationX: Float, translationY: Float, scaleX: Float, scaleY: Float) {
                val xOffset = view.left - pivotBounds.left.toFloat()
                // Example: pivot width 40 and fraction 0.5 give 100 px of extra space for every
                // badge whose left edge differs from the pivot's.
                val extraSpace = if (xOffset != 0f) (pivotBounds.width() * fraction * 5) else 0f
                // Example: scaleX 2, xOffset -200 and translationX 10 give 1 * -200 * 0.8 + 10 =
                // -150 before extra space, so badges left of the pivot move further left as the
                // scale grows.
                val depTranslationX = (scaleX - 1) * xOffset * 0.8f + translationX + extraSpace
                Timber.d("xOffset=$xOffset, translationX=$translationX, xOffset*scaleX=${xOffset * scaleX}, depTranslationX=$depTranslationX")
                view.translationX = depTranslationX
                view.translationY = translationY
                view.scaleX = scaleX
                view.scaleY = scaleY

                (view as? ImageView)?.drawable?.let {
                    if (it is BadgeDrawable) {
                        borderScaler.applyScale(it, fraction)
                    }
                }
            }
        }
    }

    override val sharedElementAnimationDelegate: SharedElementAnimationDelegate get() = sharedElementDelegate

    // places a badge over each chart data point for the shared element transition
    private fun updateFakeChart() {
        // Clearing first stops repeated rebuilds from stacking duplicate badges.
        fakeChart.removeAllViews()
        entities?.let { list ->
            for (entity in list) {
                val pointX = getEntityPosition(entity)
                // Entities without a temperature get no badge; the temperature is converted for
                // display before it is mapped to pixels.
                val temperature: Float = entity.fertilityInformation?.temperature?.let { chartView.toDisplayTemperature(it).toFloat() } ?: continue
                val pixelPosition = chartView.toPixelPoint(pointX, temperature)
                Timber.d("pixel coordinates: $pixelPosition")
                // Points mapping to x of zero or less are skipped.
                if (pixelPosition.x > 0) {
                    val badgeView = ImageView(context)
                    val dayStyle = entity.dayStyle
                    val badgeWidth = ViewHelper.getChartBadgeSize(context, dayStyle.resolveSize())
                    val drawable = ViewHelper.createSizedBadgeDrawable(context, dayStyle, badgeWidth)
                    badgeView.setImageDrawable(drawable)
                    val lp = FrameLayout.LayoutParams(badgeWidth, badgeWidth)
                    // Centres the badge on the point: x 300 with width 24 gives leftMargin 288.
                    lp.leftMargin = pixelPosition.x.toInt() - (badgeWidth / 2)
                    lp.topMargin = pixelPosition.y.toInt() - (badgeWidth / 2)
                    fakeChart.addView(badgeView, lp)
                }
            }

            // set pivot element
            val pivotElement = fakeChart.getChildAt(fakeChart.childCount - 1)
            pivotElement?.id = R.id.circle_chart_last
        }
    }

    private fun getEntityPosition(entity: DaysyEntity): Float {
        // The date's epoch day is the chart x value, e.g. 1970-01-02 gives 1.0.
        return entity.date.toEpochDay().toFloat()
    }

    private fun setDataVisibility(enabled: Boolean) {
        // prepare turns this off and reset turns it back on, so data points are hidden only while
        // the badge overlay is shown.
        chartView.renderDataEnabled = enabled
    }
}
