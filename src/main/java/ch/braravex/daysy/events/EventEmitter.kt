/*
 * Sends native events to the JavaScript side. Constructing the module stores it in a shared static
 * slot. The companion's emit forwards through that slot to the React Native device event emitter,
 * and the enum constant's name becomes the event name.
 */
package ch.braravex.daysy.events

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import timber.log.Timber

class EventEmitter(reactContext: ReactApplicationContext)
    : ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val REACT_CLASS = "RNEventEmitter"
        /**
         * Only the most recently constructed module is kept here.
         */
        private lateinit var instance: EventEmitter

        /**
         * Calling this before any EventEmitter has been constructed throws, because the lateinit
         * instance is still uninitialized.
         */
        fun emit(event: EventType, params: Any?) = instance.sendEvent(event, params)
    }

    init {
        instance = this
    }

    fun sendEvent(event: EventType, params: Any?) {
        Timber.d("sendEvent: $event, params: $params")
        reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(event.name, params)
    }

    override fun getName(): String = REACT_CLASS

}
