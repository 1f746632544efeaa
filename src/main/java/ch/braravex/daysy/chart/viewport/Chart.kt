/*
 * A custom View that draws up to three ChartLayer renderers and turns touch into viewport moves
 * and a selection marker. Touch goes to GestureHandler, which moves the ChartTransformer's
 * viewport through ChartScroller and zooming. computeScroll keeps a running scroll going frame by
 * frame, and when it ends the marker is snapped through SelectionHandler. The transformer gets the
 * view size, padding and both margin sets only in onSizeChanged, and then a pending action may
 * run.
 */
package ch.braravex.daysy.chart.viewport

import android.content.Context
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import androidx.core.view.ViewCompat
import ch.braravex.daysy.chart.data.DataLineSet
import ch.braravex.daysy.chart.data.DataSet
import ch.braravex.daysy.chart.data.Viewport
import timber.log.Timber

class Chart(context: Context) : View(context) {
    internal val scroller = ChartScroller(context)
    internal val transformer = ChartTransformer()
    /**
     * SelectionHandler and GestureHandler read transformer and scroller from this chart in their
     * constructors, so those two fields must stay declared above them.
     */
    internal val selectionHandler = SelectionHandler(this)
    private val gestureHandler = GestureHandler(context, this)

    init {
        // A finished scroll or fling refreshes the selection, so the marker snaps to a whole
        // value.
        gestureHandler.onAnimationEnd = { onScrollEnded() }
    }

    /**
     * Set margins for labels and axis.
     * These margins get subtracted from the view content size
     * and have an effect on how the the currentViewport gets
     * converted to pixels.
     *
     * Set right margin to make space for axis labels.
     * Set bottom margin to make space for x labels.
     */
    val axisMargin: Rect = Rect()
    /**
     * Both margin rects are read only in onSizeChanged, so changes to them take effect on the next
     * size change.
     */
    val contentMargin: Rect = Rect()

    var data: DataSet? = null
        set(value) {
            // Setting data drops every layer's cache and requests a redraw.
            field = value
            invalidateRenderers()
        }

    var dataLines: DataLineSet? = null
        set(value) {
            field = value
            invalidateRenderers()
        }

    var chartRenderer: ChartLayer? = null
    var chartForegroundRenderer: ChartLayer? = null
    var chartBackgroundRenderer: ChartLayer? = null

    fun setViewport(left: Float, top: Float, right: Float, bottom: Float) {
        // Goes through the gesture handler's zoom controller rather than the transformer directly,
        // then redraws.
        gestureHandler.zoomController.applyZoomPadding(transformer, left, top, right, bottom)
        invalidate()
    }

    fun setMaxViewport(left: Float, top: Float, right: Float, bottom: Float) {
        // Unlike setViewport, this does not request a redraw.
        transformer.setMaxViewport(left, top, right, bottom)
    }

    /*
     * Chart selection.
     */
    fun hasSelection() = selectionHandler.markerPixelX != null
    fun selectValue(value: Float) = selectionHandler.selectValue(value)
    fun scrollSelection(toX: Float) {
        selectionHandler.scrollSelection(toX)
        ViewCompat.postInvalidateOnAnimation(this)
    }
    fun setDataPointSelectedListener(listener: (xPos: Float) -> Unit) {
        selectionHandler.selectionListener = listener
    }
    /**
     * Moves the marker without calling the selection listener, unlike selectValue.
     */
    fun setMarkerToValue(value: Float) = selectionHandler.setSelectedValue(value)
    fun getDataPointAtMarkerPosition() = selectionHandler.getSelectedPoint()
    fun mapToPixels(x: Float, y: Float) = transformer.toPixels(x, y)

    fun setViewportChangeListener(viewportChangeListener: (Viewport) -> Unit) {
        transformer.setOnChangeListener(viewportChangeListener)
    }

    private var pendingAction: (() -> Unit)? = null

    /**
     * Runs [action] once on the next size change.
     */
    fun setPendingAction(action: () -> Unit) {
        // Only one action is held, so a later call replaces one that has not run yet.
        pendingAction = action
    }

    /**
     * Runs [action] at once when the plot area is already laid out, otherwise on the next size change.
     */
    fun doOnViewportApplied(action: () -> Unit) {
        if (isLaidOut) action() else setPendingAction(action)
    }

    private fun invalidateRenderers() {
        chartBackgroundRenderer?.invalidate()
        chartRenderer?.invalidate()
        chartForegroundRenderer?.invalidate()
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        Timber.d("onTouchEvent: $event")

        // Gesture handling comes first, and the base View sees the event only when no gesture used
        // it. A frame is posted in both cases.
        var needsInvalidate = gestureHandler.handleTouch(event)

        if (!needsInvalidate) {
            needsInvalidate = super.onTouchEvent(event)
        }

        ViewCompat.postInvalidateOnAnimation(this)

        return needsInvalidate
    }

    // When visibility changes or before activity gets destroyed.
    override fun onDetachedFromWindow() {
        stopRendererAnimations()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        if (visibility != VISIBLE) {
            stopRendererAnimations()
        }
        super.onVisibilityChanged(changedView, visibility)
    }

    private fun stopRendererAnimations() {
        Timber.d("stopRendererAnimations")

        chartBackgroundRenderer?.stopAnimations()
        chartRenderer?.stopAnimations()
        chartForegroundRenderer?.stopAnimations()
    }

    override fun onDraw(canvas: Canvas) {
        // Drawn back to front, so the foreground layer paints over the other two.
        chartBackgroundRenderer?.draw(canvas)
        chartRenderer?.draw(canvas)
        chartForegroundRenderer?.draw(canvas)
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        transformer.setDimensions(
                width,
                height,
                paddingLeft,
                paddingTop,
                paddingRight,
                paddingBottom
        )
        transformer.apply {
            applyInsets(
                    axisMargin.left,
                    axisMargin.top,
                    axisMargin.right,
                    axisMargin.bottom)
            applyInnerInsets(
                    contentMargin.left,
                    contentMargin.top,
                    contentMargin.right,
                    contentMargin.bottom)
        }

        // Runs after the transformer has the new size and margins, so the action sees the updated
        // plot area. Clearing it makes it fire only once.
        pendingAction?.invoke()
        pendingAction = null

        super.onSizeChanged(width, height, oldWidth, oldHeight)
    }

    override fun computeScroll() {
        // Continue scrolling and fling animation.
        if (gestureHandler.advanceScrollAnimation()) {
            // While the scroller still moves, the posted frame calls computeScroll again. Once it
            // stops and no drag is active, the gesture handler ends the animation state, which
            // calls onScrollEnded.
            ViewCompat.postInvalidateOnAnimation(this)
        }
    }

    private fun onScrollEnded() {
        Timber.d("scroll ended -> selecting point closest to marker")
        selectionHandler.refreshSelection()
        ViewCompat.postInvalidateOnAnimation(this)
    }
}
