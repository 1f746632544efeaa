package cz.selvinix.daysyview.ttrs

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.facebook.react.bridge.ReactContext
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord

/**
 * The platform's part in the device sync, for the tests and the example: the headset-plug sticky
 * broadcast, RECORD_AUDIO granted, the microphone fed with the plugged-in device's signal, and the
 * service that sync starts run on Robolectric (startService only records the intent). The device
 * stand-in reads its content from the file that surefire names in DAYSY_TTRS_DEVICE.
 */
object DeviceHost {
  private var service: ServiceController<DaysyTTRSService>? = null

  /** A 1 kHz tone on the line, delivered as AudioRecord's blocking read does: at 44.1 kHz. */
  private val microphone = object : ShadowAudioRecord.AudioRecordSource {
    override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean): Int {
      val samples = buffer.duplicate().order(ByteOrder.nativeOrder()).asShortBuffer()
      // 16-bit samples: the byte count halved, capped by the buffer.
      val count = minOf(sizeInBytes, buffer.capacity()) / 2
      // Amplitude 8000 of 32767; about 44.1 samples per cycle, restarting at phase 0 on each call.
      for (i in 0 until count) samples.put(i, (8000 * sin(2 * PI * 1000 * i / 44100)).toInt().toShort())
      // Sleeps as long as the samples last: 2048 samples take 2048 * 1000 / 44100 = 46 ms.
      Thread.sleep(count * 1000L / 44100)
      return count * 2
    }
  }

  /** The headset jack's broadcast: state 1 plugged in, 0 unplugged. */
  fun plugHeadset(context: Context, state: Int) {
    context.sendStickyBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state))
    // Idling delivers the broadcast to receivers on the main looper before this returns.
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** Runs the service that the module started, with the microphone it records from if granted. */
  fun runService(context: Context, granted: Boolean = true) {
    if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    ShadowAudioRecord.setSource(microphone)
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
    // Creates the service and starts it once with flags 0 and start id 1.
    service = Robolectric.buildService(DaysyTTRSService::class.java, intent).create().startCommand(0, 1)
  }

  /** Waits for the first emitted event of one of the names. */
  fun awaitEvent(context: ReactContext, vararg names: String): Map.Entry<String, Any?> {
    // 1500 tries of 20 ms give about 30 s before failing.
    repeat(1500) {
      // The list is searched under its own lock, since events may be added while the loop runs.
      synchronized(context.emittedEvents) { context.emittedEvents.firstOrNull { it.key in names } }?.let { return it }
      Thread.sleep(20)
    }
    throw AssertionError("none of ${names.toList()} in ${context.emittedEvents.map { it.key }}")
  }

  /** Waits for the session's outcome and for the service to finish, then stops the service. */
  fun awaitEnd(context: ReactContext): Map.Entry<String, Any?> {
    val end = awaitEvent(context, "daysySynchronisationDone", "daysySynchronisationFailed", "daysySynchronisationError")
    // The service is destroyed only after it reports it has stopped.
    while (DaysyTTRSService.isRunning()) Thread.sleep(20)
    service?.destroy()
    return end
  }
}
