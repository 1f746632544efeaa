/*
 * Runs one device sync per start request on the IntentService worker thread. onCreate takes a
 * partial wake lock, and onHandleIntent sets the running flag, holds audio focus for the shared
 * DaysyPlaybackManager and starts its player. Once startPlayer returns, it releases the wake lock
 * and focus and clears the flag. The companion's running flag is what RNDaysyTTRS checks before
 * starting another sync.
 */
package cz.selvinix.daysyview.ttrs

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import cz.selvinix.daysyview.d.AudioFocusHelper
import cz.selvinix.daysyview.d.DaysyLog

class DaysyTTRSService : IntentService("DaysyTTRSService") {

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    DaysyLog.debug(tag, "started")
    return super.onStartCommand(intent, flags, startId)
  }
  override fun onCreate() {
    super.onCreate()

    DaysyLog.debug(tag, "created")

    val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK or PowerManager.ON_AFTER_RELEASE, tag)
    // 1000 * 60 * 10 = 600000 ms, so the lock lapses by itself after ten minutes if it is never
    // released.
    wakeLock!!.acquire(1000 * 60 * 10L /*10 minutes*/)
  }
  override fun onDestroy() {
    DaysyLog.debug(tag, "destroyed")
    // Cleared here too, so isRunning reports false once the service is torn down.
    DaysyTTRSService.running = false
    super.onDestroy()
  }

  override fun onHandleIntent(intent: Intent?) {
    // A null intent does no work and leaves the running flag as it was.
    if (intent == null) return

    DaysyTTRSService.running = true

    val audioFocusHelper = AudioFocusHelper(this, DaysyPlaybackManager.getOrCreate())
    audioFocusHelper.requestFocus()

    DaysyPlaybackManager.getOrCreate().startPlayer(this)

    // The timed acquire may already have lapsed, and releasing a lock that is no longer held
    // throws, hence the isHeld check.
    if(wakeLock!!.isHeld) try {
      wakeLock!!.release()
    } catch (e: Exception) {
      DaysyLog.warn(tag, e.toString())
    }

    DaysyLog.debug(tag, "finished sync!")
    audioFocusHelper.abandonFocus()
    DaysyTTRSService.running = false
  }

  /**
   * Set in onCreate, which runs before any onHandleIntent, so the non-null assertions there hold.
   */
  private var wakeLock : PowerManager.WakeLock? = null
  private val tag: String = DaysyLog.tag("DaysyTTRSService")
  companion object {
    // Set by the worker thread and read from the React bridge thread, so volatile.
    @Volatile private var running = false

    fun isRunning(): Boolean = running
  }
}
