/*
 * Drives RNDaysyTTRS's sync, alterMenstruation and cancel against the device that DeviceHost
 * provides. Each test plugs the headset in first. A module call records a service start,
 * runService runs that service on Robolectric, and the events emitted to the React context are
 * polled until the session's last event. One shared promise appends each resolved value, and each
 * rejection as "code: message", to a single list, so tests can assert the outcomes of several
 * calls in order. Two tests also check decoding helpers directly: parsing of the clock response
 * and the bit layout of a temperature record.
 */
package cz.selvinix.daysyview.ttrs

import android.media.AudioRecord
import ch.braravex.daysy.DaysyReactPackage
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import cz.selvinix.daysyview.d.RecorderHolder
import cz.selvinix.daysyview.ttrs.cycle.TempMeasurement
import cz.selvinix.daysyview.ttrs.cycle.TempResults.TempResult
import cz.selvinix.daysyview.ttrs.jna.DaysyTTRSLibrary
import cz.selvinix.daysyview.ttrs.jna.cpr_msg_read_res_t
import cz.selvinix.daysyview.ttrs.sync.ReadRequester
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioTrack

/** The device sync through the module as the package creates it, with the device stand-in. */
@RunWith(RobolectricTestRunner::class)
class DeviceSyncTest {
  private val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
  private val module = DaysyReactPackage().createNativeModules(context).first { it.name == "DaysyTTRS" } as RNDaysyTTRS
  /**
   * Collections.synchronizedList wraps each add and read in one lock.
   */
  private val results = Collections.synchronizedList(ArrayList<Any?>())
  private val promise = object : Promise {
    override fun resolve(value: Any?) { results.add(value) }
    override fun reject(code: String?, message: String?) { results.add("$code: $message") }
    override fun reject(throwable: Throwable?) = throw AssertionError(throwable)
  }

  @Before
  fun plugInTheDevice() = DeviceHost.plugHeadset(context, 1)

  /**
   * Builds an update queue with a single entry that sets one record's menstruation flag.
   */
  private fun queue(id: Int, menstruation: Boolean) = WritableNativeArray().apply {
    pushMap(WritableNativeMap().apply { putInt("id", id); putBoolean("menstruation", menstruation) })
  }

  /** A whole session: the call, the service it starts, its last event; the call resolves true. */
  private fun session(call: () -> Unit): Map.Entry<String, Any?> {
    // The events are cleared first, so awaitEnd finds this session's end event and not one left by
    // an earlier session.
    context.emittedEvents.clear()
    call()
    DeviceHost.runService(context)
    // The last promise result must be true, meaning the call that started the session resolved
    // true.
    return DeviceHost.awaitEnd(context).also { assertEquals(true, results.last()) }
  }

  /**
   * The record is compared as the map's text, so the order of keys in the expected strings
   * matters.
   */
  private fun measurement(data: ReadableMap, id: Int) = data.getArray("measurements").getMap(id).toString()

  /** Starts a sync and waits until the device is connected. */
  private fun startSync() {
    // The test waits for the connected event so that the following cancel or second call meets a
    // session that is already running.
    module.sync(0, false, promise)
    DeviceHost.runService(context)
    DeviceHost.awaitEvent(context, "daysyDeviceConnected")
  }

  @Test
  fun syncGivesTheDeviceData() {
    val done = session { module.sync(0, false, promise) }
    assertEquals("daysySynchronisationDone", done.key)
    val data = done.value as ReadableMap
    assertEquals("DY42-2024-000117", data.getMap("deviceInformation").getString("serialNumber"))
    // A last record index of 91 matches the 92 measurements, numbered 0 to 91.
    assertEquals(91, data.getMap("startResponse").getInt("lastRecordIndex"))
    val cycles = data.getArray("cycles")
    assertEquals(listOf(26, 27, 28), (0 until cycles.size()).map { cycles.getMap(it).getInt("length") })
    assertEquals(92, data.getArray("measurements").size())
    // The temperature is the raw value plus 3200: 437 gives 3637, as 443 gives 3643 below.
    assertEquals("{id=0, coitus=false, menstruation=true, rawStatus=0, rawTemp=437, temperature=3637, tempResult=TEMP_RESULT_OK}",
      measurement(data, 0))
    assertEquals("{id=8, coitus=true, menstruation=false, rawStatus=0, rawTemp=443, temperature=3643, tempResult=TEMP_RESULT_OK}",
      measurement(data, 8))
    // Record 91's raw value 1011 is a prediction, and its temperature is 0, as the record-decoding
    // test also shows.
    assertEquals("{id=91, coitus=false, menstruation=false, rawStatus=0, rawTemp=1011, temperature=0, tempResult=TEMP_RESULT_PREDICT}",
      measurement(data, 91))
    // The clock reports a two-digit year (24), while rtcLastMeasurement reports the full year.
    assertEquals("{day=15, month=3, year=24, hour=7, minute=42, second=5}", data.getMap("readRTC").getMap("rtcLatest").toString())
    assertEquals(2024, data.getMap("readRTC").getMap("rtcLastMeasurement").getInt("year"))
  }

  @Test
  fun alterMenstruationChangesTheRecordOnTheDevice() {
    // The first session changes only record 85, and the second sync reads the device back. Record
    // 84 stays unchanged.
    assertEquals("daysySynchronisationDone", session { module.alterMenstruation(queue(85, false), promise) }.key)
    val data = session { module.sync(0, false, promise) }.value as ReadableMap
    assertTrue(measurement(data, 85).contains("menstruation=false"))
    assertTrue(measurement(data, 84).contains("menstruation=true"))
  }

  @Test
  fun alterMenstruationWithNoEntriesIsRejected() {
    // An empty queue is rejected at once with no_data, and no session starts.
    module.alterMenstruation(WritableNativeArray(), promise)
    assertEquals(listOf("no_data: empty update queue"), results)
  }

  @Test
  fun aDeniedMicrophoneEndsTheSyncWithTheRecorderReleased() {
    context.emittedEvents.clear()
    module.sync(0, false, promise)
    // With RECORD_AUDIO not granted, the service ends the session with E_PERMISSIONS.
    DeviceHost.runService(context, granted = false)
    assertEquals("E_PERMISSIONS", (DeviceHost.awaitEnd(context).value as ReadableMap).getString("error"))
    // The recorder the session held must be released afterwards, which leaves it in the
    // uninitialized state.
    assertEquals(AudioRecord.STATE_UNINITIALIZED, RecorderHolder.recorder!!.state)
  }

  @Test
  fun aTrackThatCannotPlayEndsTheSyncWithAnError() {
    // AudioTrack's play now throws IllegalStateException, which the session reports as
    // E_EXCEPTION.
    ShadowAudioTrack.enableIllegalStateOnPlay(true)
    context.emittedEvents.clear()
    module.sync(0, false, promise)
    DeviceHost.runService(context)
    assertEquals("E_EXCEPTION", (DeviceHost.awaitEnd(context).value as ReadableMap).getString("error"))
  }

  @Test
  fun theClocksPmFlagMakesNoonTwelveAndOneThirteen() {
    // Only the third data byte, the hour, varies. 0x92 carries the 0x80 flag with hour 12 and
    // stays 12; 0x81 (flag, hour 1) becomes 13; 0x07 has no flag and stays 7.
    val hours = listOf(0x92, 0x81, 0x07).map { hour ->
      val response = cpr_msg_read_res_t().apply { data = byteArrayOf(0x05, 0x42, hour.toByte(), 0) }
      ReadRequester(DaysyTTRSLibrary.INSTANCE, SyncData()).parseResponse(response).rtcTime.hour
    }
    assertEquals(listOf(12, 13, 7), hours)
  }

  @Test
  fun cancelEndsTheSyncAsFailed() {
    context.emittedEvents.clear()
    startSync()
    // Cancelling a connected session must end it with the failed event, not the error event.
    module.cancel(promise)
    assertEquals("daysySynchronisationFailed", DeviceHost.awaitEnd(context).key)
  }

  @Test
  fun recordsPackAndDecodeTheirTemperatureFlagsAndResult() {
    val record = TempMeasurement()
    // 0x1C2A decodes to value 42 (0x2A), status 1, both flags set and temp code 3242, which is 42
    // + 3200.
    record.decodeRaw(0x1C2A.toShort())
    assertEquals(listOf(42, 1, true, true, 3242, TempResult.TEMP_RESULT_OK),
      listOf(record.value.toInt(), record.status.toInt(), record.isMenstruation, record.isCoitus, record.tempCode.toInt(), record.resultType))
    // Packing with (false, true) gives back the same word with bit 0x0400 cleared.
    assertEquals(0x182A.toShort(), record.packBits(false, true))
    // Raw 1011 is a prediction with temp code 0, and raw 1008 decodes to no result type.
    record.decodeRaw(1011.toShort())
    assertTrue(record.isPrediction)
    assertEquals(0, record.tempCode.toInt())
    record.decodeRaw(1008.toShort())
    assertNull(record.resultType)
  }

  @Test
  fun aSyncWhileOneRunsIsRefused() {
    context.emittedEvents.clear()
    startSync()
    module.sync(0, false, promise)
    module.alterMenstruation(queue(85, true), promise)
    // The first true comes from startSync. A second sync resolves false, and alterMenstruation is
    // rejected with service_running.
    assertEquals(listOf(true, false, "service_running: sync service already running"), results)
    // The running session is cancelled and awaited, so its service has stopped before the test
    // ends.
    module.cancel(promise)
    DeviceHost.awaitEnd(context)
  }

  @Test
  fun theHeadsetUnpluggedStartsNoSyncAndEndsARunningOne() {
    DeviceHost.plugHeadset(context, 0)
    module.sync(0, false, promise)
    module.alterMenstruation(queue(85, true), promise)
    // While unplugged, sync resolves false and alterMenstruation is rejected with
    // headset_unplugged.
    assertEquals(listOf(false, "sync_failure: headset_unplugged"), results)

    DeviceHost.plugHeadset(context, 1)
    context.emittedEvents.clear()
    startSync()
    // Unplugging during a connected session ends it with the error event carrying
    // E_SYNCHRONISATION_STOPPED.
    DeviceHost.plugHeadset(context, 0)
    val error = DeviceHost.awaitEnd(context)
    assertEquals("daysySynchronisationError", error.key)
    assertEquals("E_SYNCHRONISATION_STOPPED", (error.value as ReadableMap).getString("error"))
  }
}
