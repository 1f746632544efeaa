/*
 * Holds one value and calls every registered observer with it on each assignment, through the
 * property or set(); observers run in registration order.
 */
package ch.braravex.daysy.common.observable

class ObservableValue<T>(initialValue: T) {

    var value: T = initialValue
        set(value) {
            field = value
            // Observers are called even when the new value equals the old one.
            notifyObservers()
        }

    private val observers = mutableListOf<(T) -> Unit>()

    fun get(): T = value

    fun set(value: T) {
        this.value = value
    }

    fun addObserver(observer: (T) -> Unit, notifyNow: Boolean = false) {
        observers.add(observer)
        if (notifyNow) observer(value)
    }

    private fun notifyObservers() {
        observers.forEach { it(value) }
    }

}
