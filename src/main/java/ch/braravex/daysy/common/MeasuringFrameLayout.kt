/*
 * Frame layout that, after each layout request, posts a pass that measures and lays itself out
 * again at its current exact size and position. It also caches child lookups by id.
 */
package ch.braravex.daysy.common

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import java.util.HashMap

/**
 * Measuring frame layout.
 */
open class MeasuringFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrs, defStyle) {

    /**
     * Forces an exact measure and layout pass after every layout request.
     */
    override fun requestLayout() {
        super.requestLayout()
        post(relayoutRunnable)
    }

    private val relayoutRunnable = Runnable {
        measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        layout(left, top, right, bottom)
    }

    private var viewCache: HashMap<Int, View?>? = null

    fun findCachedViewById(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }

        // getOrPut treats a stored null as absent, so an id that was not found is searched again
        // on each call, while views that were found are reused.
        return viewCache?.getOrPut(id) { findViewById(id) }
    }
}
