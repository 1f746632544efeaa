/*
 * Keeps two ViewPager2 instances scrolling together by letting the pager the user touches drive
 * the other one through fake drags. A touch-down on a pager's inner RecyclerView records that
 * pager as the touched one and asks the predicate whether the other pager may be dragged. The
 * touched pager's scroll events then forward each dx, negated and delayed by 300 ms, to the other
 * pager's fakeDragBy. When a pager's scroll state turns idle, its IdleScrollListener ends the fake
 * drag on the partner pager after another 300 ms.
 */
package ch.braravex.daysy.timeline.view

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import timber.log.Timber

class ViewPagerSynchronizer {

    /**
     * Consulted on every touch-down with the untouched pager, and replaced on each attach call.
     */
    private lateinit var canFakeDragPredicate: (ViewPager2) -> Boolean

    /**
     * Holds the pager that last received a touch-down. Only that pager's scrolls are forwarded, so
     * scrolls caused by a fake drag are not echoed back. detach clears it, which stops forwarding
     * until the next touch-down.
     */
    var viewPager: ViewPager2? = null
        private set

    /**
     * Caches the predicate result from the last touch-down, shared by both pagers' listeners.
     */
    private var fakeDragging = false

    fun attach(viewPagerA: ViewPager2, viewPagerB: ViewPager2, canFakeDragPredicate: (ViewPager2) -> Boolean) {
        this.canFakeDragPredicate = canFakeDragPredicate

        // Listeners are registered in both directions so either pager can lead.
        attachListeners(viewPagerA, viewPagerB)
        attachListeners(viewPagerB, viewPagerA)
    }

    fun detach() {
        viewPager = null
    }

    private fun attachListeners(viewPager: ViewPager2, otherPager: ViewPager2) {
        // true if the scrolled view pager is the one currently touched
        fun canFakeDrag(dx: Int): Boolean {
            val currentlyTouchedViewPager = this@ViewPagerSynchronizer.viewPager
            Timber.d("ViewPager[${viewPager.tag}] onScrolled dx=$dx, currentlyTouchedViewPager=${currentlyTouchedViewPager?.let { it.tag.toString() }}")
            // Matches only when this listener's own pager is the one last touched.
            return currentlyTouchedViewPager == viewPager
        }

        val halfDelayMillis = 300

        fun fakeDragOtherViewPager(dx: Int) {
            // The fake drag is begun once and later scroll steps only add to it.
            if (!otherPager.isFakeDragging) {
                Timber.d("ViewPager [${otherPager.tag}] beginFakeDrag")
                // take over the slide
                otherPager.beginFakeDrag()
            }

            // Each step runs 300 ms later, so the other pager trails the touched one. dx is
            // negated because a scroll forward corresponds to a negative drag offset.
            otherPager.postDelayed({
                Timber.d("fakeDrag ViewPager[${otherPager.tag}] by ${-dx} px")
                otherPager.fakeDragBy(-dx.toFloat())
            }, halfDelayMillis.toLong())
        }

        (viewPager.getChildAt(0) as RecyclerView).also { recyclerView ->

            // on scrolled, take over the scrolling if this view pager is currently touched
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Drops scrolls of the pager that is not being touched, including those
                    // produced by fakeDragBy.
                    if (!canFakeDrag(dx)) {
                        return
                    }

                    // if a scroll action happened, fake drag the other view pager
                    if (fakeDragging) {
                        if (dx != 0) {
                            fakeDragOtherViewPager(dx)
                        }
                    }
                }
            })

            // remember the touched view pager and whether the other one may be fake dragged
            recyclerView.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {

                // Only ACTION_DOWN is inspected, and returning false leaves all touch handling to
                // the pager itself.
                override fun onInterceptTouchEvent(recyclerView: RecyclerView, event: MotionEvent): Boolean {
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        this@ViewPagerSynchronizer.viewPager = viewPager
                        this@ViewPagerSynchronizer.fakeDragging = canFakeDragPredicate(otherPager)
                    }
                    return false
                }

                override fun onTouchEvent(recyclerView: RecyclerView, event: MotionEvent) {
                }

                override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
                }
            })
        }

        // end the fake drag of this view pager once the other one is idle
        otherPager.registerOnPageChangeCallback(IdleScrollListener(otherPager, viewPager))
    }

    /**
     * Registered on one pager to end the fake drag of the other, so each pager's idle state ends
     * its partner's drag.
     */
    internal class IdleScrollListener(private val pager: ViewPager2,
                                      private val other: ViewPager2) : ViewPager2.OnPageChangeCallback() {

        override fun onPageScrollStateChanged(state: Int) {
            if (state == ViewPager2.SCROLL_STATE_IDLE) {
                Timber.d("ViewPager[${pager.tag}]: scroll state idle")
                // Uses the same 300 ms delay as the queued fakeDragBy steps.
                other.postDelayed({
                    Timber.d("endFakeDrag ViewPager[${other.tag}] (scroll state idle)")
                    other.endFakeDrag()
                }, 300)
            }
        }
    }
}
