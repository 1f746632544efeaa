/*
 * Shows a row of day entities as a horizontal list, plus a separate layer of seven overlay circles
 * used by the shared element animation in place of the first list items. Assigning entities builds
 * the list adapter, gives the first overlay circles matching badges, and after a delay moves each
 * overlay circle over the circle of the matching list item. During the animation the delegate
 * shows that layer, hides the list circles on screen, moves and scales each overlay circle every
 * frame and fades the list; reset undoes this. Clicks go to the EntitySelector, whose listener
 * marks and scrolls to the matching item.
 */
package ch.braravex.daysy.timeline.view

import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import timber.log.Timber

import ch.braravex.daysy.R
import ch.braravex.daysy.common.BadgeDrawable
import ch.braravex.daysy.model.DaysyEntity
import ch.braravex.daysy.model.EntitySelector
import ch.braravex.daysy.timeline.view.animation.SharedElementAnimationDelegate
import ch.braravex.daysy.timeline.view.animation.SharedElementAnimationPage
import ch.braravex.daysy.util.ViewHelper

class TimelineCalendarView(context: Context) : FrameLayout(context), SharedElementAnimationPage {

    init {
        View.inflate(context, R.layout.timeline_calendar, this)

        // Children are not clipped, so the overlay circles can still be drawn while they are
        // translated and scaled past this view's bounds.
        clipChildren = false
        clipToPadding = false
    }

    var entitySelectionModel: EntitySelector? = null
        set(value) {
            field = value
            // Every selection reported by the selector, whether from clicks here or from
            // elsewhere, is routed to selectEntity.
            value?.addListener { entity -> selectEntity(entity) }
        }

    /**
     * The item view currently drawn as selected; set by markItemSelected and also by binding an
     * entity flagged as selected.
     */
    private var selectedView: View? = null
    var entities: List<DaysyEntity>? = null
        set(value) {
            field = value
            // A null list only clears the field and leaves the list already shown in place.
            if (value != null) {
                setupCalendar(value)
            }
        }
    /**
     * Overlay circles in the same order as the first seven entities; seven matches the item width
     * of one seventh set in bindEntity.
     */
    private val circleIds = intArrayOf(
            R.id.circleCalendar1,
            R.id.circleCalendar2,
            R.id.circleCalendar3,
            R.id.circleCalendar4,
            R.id.circleCalendar5,
            R.id.circleCalendar6,
            R.id.circleCalendar7
    )
    /**
     * Passing the normal border width makes BadgeBorderScaler use the inverse of its computed
     * factor.
     */
    private val borderScaler = BadgeBorderScaler(context, R.dimen.badge_border_width)

    private val entityClickListener = OnClickListener { v ->
        val entity = v.tag as DaysyEntity
        entitySelectionModel?.selectEntity(entity)
    }

    private val sharedElementDelegate = object : SharedElementAnimationDelegate {

        /** The bounds of the first day circle in the calendar view */
        override val sharedElementBounds: Rect get() {
            // The first circle is the reference point; the other circles are offset relative to it
            // in applyFrameToView.
            val circle = findViewById<View>(R.id.circleCalendar1)
            return Rect().apply {
                ViewHelper.getViewBounds(circle, this)
            }
        }

        override fun prepare() {
            val fakeCalendar = findViewById<FrameLayout>(R.id.fakeCalendar)
            fakeCalendar.visibility = View.VISIBLE

            setCircleVisibility(false)
        }

        override fun applyAnimationFrame(progress: Float, sharedElementTranslationX: Float,
                                         sharedElementTranslationY: Float, sharedElementScaleX: Float,
                                         sharedElementScaleY: Float) {
            // Bounds are read once per frame and shared by all circles.
            val bounds = sharedElementBounds
            getCircleViews().forEach { circle ->
                applyFrameToView(bounds, circle, progress, sharedElementTranslationX, sharedElementTranslationY,
                        sharedElementScaleX, sharedElementScaleY)
            }

            // Fade the calendar row with the animation progress
            val clampedProgress = ViewHelper.normalizeValue(progress)
            val currentMonthRow = findViewById<TimelineCalendarRecyclerView>(R.id.recyclerView)
            currentMonthRow.alpha = clampedProgress
        }

        private fun applyFrameToView(bounds: Rect, view: View, progress: Float, sharedElementTranslationX: Float,
                                     sharedElementTranslationY: Float, sharedElementScaleX: Float,
                                     sharedElementScaleY: Float) {
            val xOffset = view.left - bounds.left.toFloat()
            // Only 0.3 of the scaled offset is added: a circle 120 px right of the first, at scale
            // 2, gets 120 × 1 × 0.3 = 36 px on top of the shared translation, less than the 120 px
            // that full scaling around the first circle would add.
            val translationX = sharedElementTranslationX + xOffset * (sharedElementScaleX - 1) * 0.3f
            Timber.d("xOffset=$xOffset, translationX=$sharedElementTranslationX, " +
                    "xOffset*scaleX=${xOffset * sharedElementScaleX}, depTranslationX=$translationX")
            // Only circles holding a BadgeDrawable also get their outline width adjusted for the
            // progress.
            ViewHelper.applyTransform(view, translationX, sharedElementTranslationY, sharedElementScaleX,
                    sharedElementScaleY)

            (view as? ImageView)?.drawable
                    ?.let { it as? BadgeDrawable }
                    ?.let { borderScaler.applyScale(it, progress) }
        }

        // Reverses prepare and restores the list opacity that applyAnimationFrame changed.
        override fun reset() {
            val fakeCalendar = findViewById<FrameLayout>(R.id.fakeCalendar)
            fakeCalendar.visibility = View.GONE

            setCircleVisibility(true)

            val currentMonthRow = findViewById<TimelineCalendarRecyclerView>(R.id.recyclerView)
            currentMonthRow.alpha = 1f
        }

        private fun getCircleViews(): List<View> {
            return circleIds.map { findViewById<View>(it) }
        }

        private fun setCircleVisibility(visible: Boolean) {
            val recycler = findViewById<TimelineCalendarRecyclerView>(R.id.recyclerView)
            val layoutManager = recycler.layoutManager as? LinearLayoutManager
            if (layoutManager != null) {
                // Only positions laid out right now are changed; items bound later keep their
                // default visibility.
                for (i in layoutManager.findFirstVisibleItemPosition()..layoutManager.findLastVisibleItemPosition()) {
                    // Skips a position with no attached view, such as -1 before the first layout.
                    val child = layoutManager.findViewByPosition(i) ?: continue
                    val circle = child.findViewById<View>(R.id.circle)
                    circle.visibility = if (visible) View.VISIBLE else View.INVISIBLE
                }
            }
        }
    }

    private fun setupCalendar(entities: List<DaysyEntity>) {
        // Each call installs a new horizontal layout manager and adapter, replacing any earlier
        // ones.
        val layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        val recyclerView = findViewById<TimelineCalendarRecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = EntityAdapter(entities)

        // With fewer than seven entities, for example three, only the first three overlay circles
        // are set; the rest keep what they showed before.
        for (i in 0 until Math.min(circleIds.size, entities.size)) {
            val entity = entities[i]
            val circleView = findViewById<ImageView>(circleIds[i])
            val dayStyle = entity.dayStyle
            val badgeSize = ViewHelper.getCalendarBadgeSize(context, dayStyle.resolveSize())
            val badge = ViewHelper.createSizedBadgeDrawable(context, dayStyle, badgeSize)
            circleView.setImageDrawable(badge)
            circleView.tag = entity
            circleView.setOnClickListener(entityClickListener)
        }

        // Align the fake circles with the list items after a short delay
        postDelayed(::positionFakeCircles, 500)
    }

    private fun selectEntity(entity: DaysyEntity?) {
        val entities = entities
        // Null entities and entities not in the current list are ignored; otherwise the first
        // index of a matching entity is used as the list position.
        if (entities != null && entity != null && entities.contains(entity)) {
            markItemSelected(entity, entities.indexOf(entity))
        }
    }

    private fun markItemSelected(entity: DaysyEntity, position: Int) {
        Timber.d("markItemSelected: entity=$entity, position=$position")
        val recyclerView = findViewById<TimelineCalendarRecyclerView>(R.id.recyclerView)
        // Requires setupCalendar to have run, since that is the only place the layout manager is
        // set.
        val layoutManager = recyclerView.layoutManager!!
        // This is null when the item is not laid out, for example when it is off screen. In that
        // case the old view is cleared, no view is marked and selectedView becomes null, but the
        // list still scrolls there.
        val selectedView = layoutManager.findViewByPosition(position)
        val oldSelectedView = this.selectedView
        if (oldSelectedView != null && oldSelectedView != selectedView) {
            oldSelectedView.isSelected = false
        }
        selectedView?.isSelected = true
        this.selectedView = selectedView

        layoutManager.smoothScrollToPosition(recyclerView, null, position)
    }

    private fun positionFakeCircles() {
        val recyclerView = findViewById<TimelineCalendarRecyclerView>(R.id.recyclerView)
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager

        // Each margin adds up three offsets: the list within this view, the item within the list,
        // and the circle within the item. For example, list left 16, item left 100 and circle left
        // 8 give leftMargin 124.
        val outerLeft = recyclerView.left
        val outerTop = recyclerView.top

        for (i in circleIds.indices) {
            // Skips a circle whose item is not attached, for example with a list shorter than
            // seven entities.
            val item = layoutManager.findViewByPosition(i) ?: continue
            val fakeCircle = findViewById<FrameLayout>(R.id.fakeCalendar).findViewById<View>(circleIds[i])
            val circle = item.findViewById<View>(R.id.circle)

            val innerLeft = circle.left

            val params = fakeCircle.layoutParams as MarginLayoutParams
            params.leftMargin = item.left + innerLeft + outerLeft
            params.topMargin = item.top + circle.top + outerTop
        }
        // The margins were changed in place on the existing params, so a layout pass is requested
        // for them to take effect.
        findViewById<FrameLayout>(R.id.fakeCalendar).requestLayout()
    }

    override val sharedElementAnimationDelegate: SharedElementAnimationDelegate get() {
        return sharedElementDelegate
    }

    /** Adapter showing one EntityViewHolder per entity. */
    inner class EntityAdapter(private val entities: List<DaysyEntity>) : RecyclerView.Adapter<EntityViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EntityViewHolder {
            val view = LayoutInflater.from(context)
                    .inflate(R.layout.timeline_calendar_item, parent, false)
            return EntityViewHolder(view)
        }

        override fun onBindViewHolder(holder: EntityViewHolder, position: Int) {
            holder.bindEntity(entities[position])
        }

        override fun getItemCount(): Int {
            return entities.size
        }
    }

    /** ViewHolder for a single day of the calendar */
    inner class EntityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val dayNameView: TextView = itemView.findViewById(R.id.day_name)
        private val dateView: TextView = itemView.findViewById(R.id.date)
        private val circleView: ImageView = itemView.findViewById(R.id.circle)

        fun bindEntity(entity: DaysyEntity) {
            val dayOfMonth = entity.date.dayOfMonth
            val dayStyle = entity.dayStyle
            val badgeSize = ViewHelper.getCalendarBadgeSize(context, dayStyle.resolveSize())
            val badge = ViewHelper.createSizedBadgeDrawable(context, dayStyle, badgeSize)

            dayNameView.text = ViewHelper.getShortDayName(entity.date.dayOfWeek)
            dateView.text = dayOfMonth.toString()
            // The date is bold only when it equals the device's current local date.
            dateView.setTypeface(null, if (entity.date == org.threeten.bp.LocalDate.now()) Typeface.BOLD else Typeface.NORMAL)
            circleView.setImageDrawable(badge)

            val params = itemView.layoutParams
            val padding = resources.getDimensionPixelOffset(R.dimen.calendar_padding)
            // The width comes from this calendar view's own parent, not from the list. For
            // example, a width of 1080 px with 24 px padding gives (1080 - 48) / 7 = 147 px after
            // integer division.
            params.width = (parent as View).width - padding * 2
            params.width = params.width / 7
            itemView.layoutParams = params

            // Item clicks go through the selector, so its listener does the marking and scrolling.
            itemView.setOnClickListener { entitySelectionModel?.selectEntity(entity) }
            // Selection is set again on every bind because a recycled view may still show the
            // state of an earlier entity.
            itemView.isSelected = entity.isSelected
            if (entity.isSelected) {
                selectedView = itemView
            }
        }
    }

}
