/*
 * Keeps a horizontal list from giving up its drag to an enclosing scrolling parent while the list
 * can still move in the drag's direction. On a down event it asks the parent not to intercept and
 * records where the touch started. Each move then compares the current x to that start; once the
 * list cannot scroll further that way, it lifts the request and declines the event so the parent
 * can take over. Up and cancel also lift the request.
 */
package ch.braravex.daysy.timeline.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.recyclerview.widget.RecyclerView
import timber.log.Timber

class TimelineCalendarRecyclerView : RecyclerView {

    private var touchStartX = 0f

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        val intercept = super.onInterceptTouchEvent(e)
        Timber.d("onInterceptTouchEvent: action=${MotionEvent.actionToString(e.action)}, intercept=$intercept")
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                parent.requestDisallowInterceptTouchEvent(true)
                touchStartX = e.x
            }
        }
        return intercept
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        var canScroll = false
        when (e.action) {
            MotionEvent.ACTION_UP -> {
                parent.requestDisallowInterceptTouchEvent(false)
            }
            MotionEvent.ACTION_CANCEL -> {
                parent.requestDisallowInterceptTouchEvent(false)
            }
            MotionEvent.ACTION_MOVE -> {
                // The sign is flipped because a finger moving left (x below touchStartX) reveals
                // content toward the end, which is direction 1.
                val direction = -Math.signum(e.x - touchStartX).toInt()
                canScroll = canScrollHorizontally(direction)
            }
        }
        val handled = super.onTouchEvent(e)
        Timber.d("onTouch: ${MotionEvent.actionToString(e.action)}, handled=$handled, canScrollHorizontally=$canScroll")

        // Only keep capturing events if this view can be scrolled horizontally
        if (e.action == MotionEvent.ACTION_MOVE && !canScroll) {
            parent.requestDisallowInterceptTouchEvent(false)
            return false
        }
        return handled
    }
}
