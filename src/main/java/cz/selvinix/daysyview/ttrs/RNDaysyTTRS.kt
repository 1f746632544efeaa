/*
 * Exposes device sync to JavaScript as the "DaysyTTRS" module, and also reads notes for migration.
 * sync and alterMenstruation both write selection, autoPlay and syncQueue onto the shared
 * DaysyPlaybackManager and refuse to start while DaysyTTRSService reports running. They then
 * attach callbacks that turn manager events into JavaScript device events, and call startIfNeeded.
 * sync resolves its promise at once with the start result, so callers follow progress through
 * events. alterMenstruation instead holds its promise until the first terminal callback. A
 * receiver for headset plug and USB attach/detach broadcasts is registered when the module is
 * built.
 */
package cz.selvinix.daysyview.ttrs

import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import cz.selvinix.daysyview.model.NoteRepository
import cz.selvinix.daysyview.a.a.Note
import cz.selvinix.daysyview.b.DataLoader
import cz.selvinix.daysyview.d.DaysyLog
import cz.selvinix.daysyview.ttrs.cycle.CycleStatus

class RNDaysyTTRS(val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String {
        return "DaysyTTRS"
    }

    val TAG = DaysyLog.tag("RNDaysyTTRS")

    init {
      // The headset-plug broadcast reaches only receivers registered at run time.
      reactContext.registerReceiver(HeadsetReceiver(), IntentFilter(Intent.ACTION_HEADSET_PLUG).apply {
        addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
      })
    }

    @ReactMethod
    fun alterMenstruation(updateQueue: ReadableArray, promise: Promise) {
      DaysyLog.debug(TAG, "alter mens")
      // An empty queue is rejected before anything on the shared manager changes.
      if (updateQueue.size() == 0) { promise.reject("no_data", "empty update queue"); return }

      val statusQueue = arrayOfNulls<CycleStatus>(updateQueue.size())
      for (i in 0 until updateQueue.size()) {
        // Each entry must be a map with an int "id" and a boolean "menstruation".
        val item = updateQueue.getMap(i)!!
        val status = CycleStatus()
        status.position = item.getInt("id")
        status.isMenstruation = item.getBoolean("menstruation")
        statusQueue[i] = status
      }

      // select ten positions before the last queued entry
      DaysyPlaybackManager.getOrCreate().selection = statusQueue[statusQueue.size - 1]!!.position - 10
      // This path never auto-plays, unlike sync, where the caller chooses.
      DaysyPlaybackManager.getOrCreate().autoPlay = false
      // Selection and queue are stored on the shared manager before the running check, so a
      // rejected call still replaces them.
      DaysyPlaybackManager.getOrCreate().syncQueue = statusQueue.requireNoNulls()

      // Captured by every callback below so the promise is settled at most once. The first of
      // disconnect, error, failure, data or start failure decides it, and later callbacks still
      // send their events.
      var settled = false
      // A running sync makes this call reject with service_running, after the queue has already
      // been replaced.
      if (DaysyTTRSService.isRunning()) {
        if(!settled) { settled = true; promise.reject("service_running", "sync service already running") }
        return
      }

      // Connection only emits an event and does not settle the promise.
      DaysyPlaybackManager.getOrCreate().onStarted {
        val event: WritableMap = WritableNativeMap()
        sendEvent(reactContext, "daysyDeviceConnected", event)
        DaysyLog.debug(TAG, "device connected")
      }

      // Here a disconnect rejects the promise and sends no event, whereas sync emits
      // daysyDeviceDisconnected instead.
      DaysyPlaybackManager.getOrCreate().onPaused {
        DaysyLog.debug(TAG, "device disconnected")
        if(!settled) { settled = true; promise.reject("sync_device_disconnected", "daysy disconnected") }
      }

      DaysyPlaybackManager.getOrCreate().onStopped {
        DaysyLog.debug(TAG, "cable connected")
        val event: WritableMap = WritableNativeMap()
        sendEvent(reactContext, "daysyCableConnected", event)
      }

      DaysyPlaybackManager.getOrCreate().onCompleted {
        DaysyLog.debug(TAG, "cable disconnected")
        val event: WritableMap = WritableNativeMap()
        sendEvent(reactContext, "daysyCableDisconnected", event)
      }

      // The payload is ignored and an empty map is sent, and the promise resolves true. sync
      // instead forwards the data through daysyDataToMap.
      DaysyPlaybackManager.getOrCreate().onData {
        DaysyLog.debug(TAG, "sync done")
        val event: WritableMap = WritableNativeMap()
        sendEvent(reactContext, "daysySynchronisationDone", event)
        if(!settled) { settled = true; promise.resolve(true) }
      }

      DaysyPlaybackManager.getOrCreate().onError {
        DaysyLog.debug(TAG, "error: $it")
        val event: WritableMap = WritableNativeMap()
        // The same string fills both "error" and "code".
        event.putString("error", it)
        event.putString("code", it)
        sendEvent(reactContext, "daysySynchronisationError", event)
        if(!settled) { settled = true; promise.reject("sync_error", it) }
      }

      DaysyPlaybackManager.getOrCreate().onFailed {
        DaysyLog.debug(TAG, "failed")
        val event: WritableMap = WritableNativeMap()
        sendEvent(reactContext, "daysySynchronisationFailed", event)
        if(!settled) { settled = true; promise.reject("sync_failure", "sync failure") }
      }

      // A false start rejects at once with the message headset_unplugged. On true, the promise
      // stays pending until one of the callbacks above settles it.
      if (!DaysyPlaybackManager.startIfNeeded(reactContext)) {
        DaysyLog.debug(TAG, "sync start failed")
        if(!settled) { settled = true; promise.reject("sync_failure", "headset_unplugged") }
      }
    }

    /**
     * JavaScript listeners subscribe to these names on the device event emitter, and the map is
     * the event payload.
     */
    private fun sendEvent(reactContext: ReactContext, eventName: String, params: WritableMap) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    @ReactMethod
    fun sync(selection: Int, autoPlay: Boolean = false, promise: Promise) {
      DaysyPlaybackManager.getOrCreate().selection = selection
      DaysyPlaybackManager.getOrCreate().autoPlay = autoPlay
      // A null syncQueue selects the plain sync path, in contrast to the queue given by
      // alterMenstruation.
      DaysyPlaybackManager.getOrCreate().syncQueue = null

      // An already running sync resolves false rather than rejecting, so JavaScript tells the
      // cases apart by value.
      if (DaysyTTRSService.isRunning()) { promise.resolve(false); return }

      DaysyPlaybackManager.getOrCreate().onStarted {
        val event: WritableMap = WritableNativeMap()
        sendEvent(reactContext, "daysyDeviceConnected", event)
        DaysyLog.debug(TAG, "device connected")
      }

      // Unlike alterMenstruation, a disconnect here is reported only as an event.
      DaysyPlaybackManager.getOrCreate().onPaused {
        DaysyLog.debug(TAG, "device disconnected")
        val event: WritableMap = WritableNativeMap()
        sendEvent(reactContext, "daysyDeviceDisconnected", event)
      }

      DaysyPlaybackManager.getOrCreate().onStopped {
        DaysyLog.debug(TAG, "cable connected")
        val event: WritableMap = WritableNativeMap()
        sendEvent(reactContext, "daysyCableConnected", event)
      }

      DaysyPlaybackManager.getOrCreate().onCompleted {
        DaysyLog.debug(TAG, "cable disconnected")
        val event: WritableMap = WritableNativeMap()
        sendEvent(reactContext, "daysyCableDisconnected", event)
      }

      DaysyPlaybackManager.getOrCreate().onData {
        DaysyLog.debug(TAG, "sync done")
        val event: WritableMap = daysyDataToMap(it)
        sendEvent(reactContext, "daysySynchronisationDone", event)
      }

      DaysyPlaybackManager.getOrCreate().onError {
        DaysyLog.debug(TAG, "error: $it")
        val event: WritableMap = WritableNativeMap()
        event.putString("error", it)
        event.putString("code", it)
        sendEvent(reactContext, "daysySynchronisationError", event)
      }

      DaysyPlaybackManager.getOrCreate().onFailed {
        DaysyLog.debug(TAG, "failed")
        val event: WritableMap = WritableNativeMap()
        sendEvent(reactContext, "daysySynchronisationFailed", event)
      }

      // Resolves with whether a start happened; sync results arrive later only as
      // daysySynchronisation* events.
      promise.resolve(DaysyPlaybackManager.startIfNeeded(reactContext))
    }

    @ReactMethod
    fun cancel(promise: Promise) {
      // Resolves true whatever state the player was in.
      DaysyPlaybackManager.getOrCreate().stopPlayer()
      promise.resolve(true)
    }

    @ReactMethod
    fun getMigratableNotes(serial: String, promise: Promise) {
      val array = WritableNativeArray()
      try {
        val dataMode = DataLoader.load(reactContext)
        val noteRepository = NoteRepository.getInstance(reactContext)
        val notes = DataLoader.loadNotes(reactContext)

        // Refused while playback runs, after the data has already been loaded.
        if (DaysyPlaybackManager.isPlaying()) {
          promise.reject("sync_running", "migration_failed")
          return
        }
        val storedSerial = dataMode.configurationSettings?.serialNumber
        // Both serials must be non-empty. The given one is not trimmed here, so "  " passes and
        // then trims to "" and is rejected below as wrong_serial.
        if (!serial.isNotEmpty() || storedSerial?.isNotEmpty() != true) { promise.reject("no_data", "migration_failed"); return }
        if (storedSerial != serial.trim()) { promise.reject("wrong_serial", "migration_failed"); return }

        for(measurement in dataMode.measurements) {
          // A measurement without a stored note gets an empty text.
          val note = notes.get(measurement.id, Note(0, ""))

          val isCoitus = noteRepository.isCoitus(measurement)
          // A measurement is exported only if either source marks coitus or it has note text.
          if(!measurement.coitus && !isCoitus && note.text.isEmpty()) continue

          val map = WritableNativeMap()
          map.putInt("id", measurement.id)
          // True when either the measurement flag or the repository reports coitus.
          map.putBoolean("coitus", measurement.coitus || isCoitus)
          map.putString("notes", note.text)
          // ISODateTimeFormat.date() gives the yyyy-MM-dd form.
          map.putString("date", measurement.date.toString(org.joda.time.format.ISODateTimeFormat.date()))

          array.pushMap(map)
        }

        promise.resolve(array)
      } catch (e: Throwable) {
        promise.reject("migration_failed", "migration_failed")
        return
      }
    }

}
