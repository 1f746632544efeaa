package cz.selvinix.daysyview.ttrs.sync

import com.sun.jna.Callback
import com.sun.jna.Structure
import cz.selvinix.daysyview.ttrs.SyncData
import cz.selvinix.daysyview.ttrs.cycle.Record
import cz.selvinix.daysyview.ttrs.jna.DaysyTTRSLibrary

/**
 * Each subclass wraps one native request and response pair: it stores the native callback object
 * and reports progress through onResult.
 */
abstract class BaseSync<NATIVE_MESSAGE: Structure, NATIVE_CALLBACK: Callback?, INTERNAL_REPRESENTATION: Record>(
    daysyData: SyncData
) {
    /**
     * Keeping the callback in a field holds a reference to it while the native side may still call
     * it.
     */
    @JvmField
    protected var callback: NATIVE_CALLBACK? = null

    private var library: DaysyTTRSLibrary? = null

    // does nothing until setup() supplies a callback
    protected var onResult: ((isLast: Boolean) -> Unit) = {}
        private set

    /**
     * Must be called before any response arrives, otherwise results are handed to the no-op
     * default.
     */
    fun setup(daysyTTRSLibrary: DaysyTTRSLibrary, cb: ((isLast: Boolean) -> Unit)) {
        library = daysyTTRSLibrary
        this.onResult = cb
    }

    /** Sends the request. */
    open fun sendRequest() {}

    /** The native callback, kept in callback while native code may call it. */
    open fun getCallback(): NATIVE_CALLBACK? = callback

    open fun convert(message: NATIVE_MESSAGE): INTERNAL_REPRESENTATION? = null
}
