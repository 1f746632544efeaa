/*
 * Runs actions at once while ready; otherwise it queues them in order until setReady(true) runs
 * them all and empties the queue.
 */
package ch.braravex.daysy.util

class DeferredActionQueue {

    private var ready = false
    private val pending = mutableListOf<() -> Unit>()

    fun setReady(value: Boolean) {
        ready = value
        if (ready) flushPending()
    }

    fun runWhenReady(action: () -> Unit) {
        if (ready) action()
        else pending += action
    }

    private fun flushPending() {
        pending.forEach { it() }
        pending.clear()
    }

}
