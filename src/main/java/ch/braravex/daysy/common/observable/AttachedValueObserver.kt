package ch.braravex.daysy.common.observable

import android.view.View

/**
 * Forwards values to [observer] only while [view] is attached to a window;
 * the latest value is delivered once the view gets attached again.
 */
class AttachedValueObserver<T>(
        private val view: View,
        private val observer: (T) -> Unit
) : View.OnAttachStateChangeListener, (T) -> Unit {

    /**
     * Null means no value has arrived yet, so attaching delivers nothing.
     */
    private var pendingValue: T? = null
    /**
     * Kept so a reattach does not redeliver a value the observer already received.
     */
    private var appliedValue: T? = null

    init {
        view.addOnAttachStateChangeListener(this)
    }

    override fun invoke(value: T) = setPendingValue(value)

    override fun onViewAttachedToWindow(view: View) {
        pendingValue?.let { value ->
            if (value != appliedValue) applyValue(value)
        }
    }

    override fun onViewDetachedFromWindow(view: View) {
        /* Nothing to do there */
    }

    /**
     * While attached, every value is delivered at once, even one equal to the last applied value.
     */
    fun setPendingValue(value: T) {
        pendingValue = value
        if (view.isAttachedToWindow) applyValue(value)
    }

    private fun applyValue(value: T) {
        observer(value)
        appliedValue = value
    }

}
