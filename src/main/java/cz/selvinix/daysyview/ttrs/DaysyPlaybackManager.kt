/*
 * Tracks headset state and runs sync sessions for one shared manager instance. Headset and
 * audio-focus events reach handleEvent, which updates a flag shared by every instance and, on
 * unplug or focus loss, stops the current session. startServiceIfNeeded starts DaysyTTRSService
 * only while that flag is set. startPlayer builds a SyncSession from selection, autoPlay and
 * syncQueue, wires it to the single DaysyCallbacks object and drops it when runSync ends. The on*
 * methods store caller handlers in that same callbacks object.
 */
package cz.selvinix.daysyview.ttrs

import android.content.Context
import android.content.Intent
import cz.selvinix.daysyview.d.AudioEvent
import cz.selvinix.daysyview.d.ErrorCode
import cz.selvinix.daysyview.ttrs.cycle.CycleStatus

class DaysyPlaybackManager {

    private var player: SyncSession? = null;
    var selection: Int = -1

    companion object {
        /**
         * Only handleEvent writes this, so it stays false until a HEADSET_PLUGGED event arrives.
         */
        private var headsetConnected: Boolean = false

        /**
         * This reports only the last headset event seen here.
         */
        fun isHeadsetPlugged(): Boolean {
            return headsetConnected
        }

        private var instance : DaysyPlaybackManager? = null

        fun startIfNeeded(context: Context): Boolean {
            return getOrCreate().startServiceIfNeeded(context)
        }

        /**
         * The instance is created on the first call, and every later call returns that same
         * instance.
         */
        fun getOrCreate(): DaysyPlaybackManager {
            instance?.run {
                return this;
            }

            instance = DaysyPlaybackManager();
            return instance!!;
        }

        fun isPlaying(): Boolean {
            // Returns false when no instance exists yet or when the instance holds no session.
            return instance?.player?.isActive() ?: false;
        }
    }

    protected fun releasePlayer() {
        if (player != null) player = null
    }

    protected val callbacks: DaysyCallbacks = DaysyCallbacks()

    /**
     * Returns true only when it actually sent the start intent, meaning a headset is connected and
     * the service reports that it is not running.
     */
    fun startServiceIfNeeded(context: Context): Boolean {
        if (headsetConnected && !DaysyTTRSService.isRunning()) {
            val intent = Intent(context, DaysyTTRSService::class.java)
            context.startService(intent)
            return true
        }

        return false
    }

    var syncQueue: Array<CycleStatus>? = null;

    var autoPlay: Boolean = false

    /**
     * Runs a sync session with the current settings; the session is
     * released once the run ends.
     */
    fun startPlayer(context: Context) {
        // The finally block clears player whether runSync returns or throws, so stopPlayer and
        // isPlaying see a session only while this call is inside runSync. Only Error throwables
        // are reported, as E_EXCEPTION through onSyncError; an Exception still reaches the caller
        // after finally runs.
        try {
            player = SyncSession(context)
            player!!.setListener(callbacks)
            player!!.enabled = autoPlay;
            player!!.syncQueue = syncQueue;
            player!!.runSync(selection);
        } catch (e: Error) {
            callbacks.onSyncError(ErrorCode.E_EXCEPTION)
        } finally {
            player = null
        }
    }

    fun stopPlayer() {
        // Does nothing when no session is held.
        val p = player ?: return
        p.stop()
    }

    /**
     * Each on* method replaces any earlier handler of its kind in the shared callbacks object.
     */
    fun onStarted(cb: () -> Unit) {
        if (callbacks == null) return

        callbacks.setStartCallback {
            cb();
        };
    }

    /**
     * The handler is stored as the timeout callback; onStopped stores its handler as the completed
     * callback, onCompleted as the cancel callback and onFailed as the reset callback.
     */
    fun onPaused(cb: () -> Unit) {
        if (callbacks == null) return

        callbacks.setTimeoutCallback {
            cb();
        };
    }

    fun onStopped(cb: () -> Unit) {
        if (callbacks == null) return

        callbacks.setCompletedCallback {
            cb();
        };
    }

    fun onCompleted(cb: () -> Unit) {
        if (callbacks == null) return

        callbacks.setCancelCallback {
            cb();
        };
    }

    fun onError(cb: (String) -> Unit) {
        if (callbacks == null) return

        callbacks.setErrorCallback {
            cb(it);
        };
    }

    fun onData(cb: (SyncData) -> Unit) {
        if (callbacks == null) return

        callbacks.setDataCallback {
            cb(it);
        };
    }

    fun onFailed(cb: () -> Unit) {
        if (callbacks == null) return

        callbacks.setResetCallback {
            cb();
        };
    }

    fun handleEvent(event: AudioEvent, context: Context) {
        when (event) {
            AudioEvent.HEADSET_PLUGGED -> {
                headsetConnected = true
            }

            // The flag is cleared before the session is stopped, so a later startServiceIfNeeded
            // does not start the service until the headset is plugged in again.
            AudioEvent.HEADSET_UNPLUGGED -> {
                headsetConnected = false

                stopPlayer()
                releasePlayer()
            }

            AudioEvent.AUDIO_FOCUS_LOST -> {
                stopPlayer()
                releasePlayer()
            }

            // Gaining focus changes nothing, and other events are ignored.
            AudioEvent.AUDIO_FOCUS_GAINED -> {
            }

            else -> return
        }
    }

}
