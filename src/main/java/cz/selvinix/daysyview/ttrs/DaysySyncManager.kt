/*
 * Drives a device synchronisation through the native TTRS library as a polled state machine. Each
 * poll does one of four things: it waits on a pending request, counts a timeout, resends the start
 * request, or lets advancePhase send the request for the current SyncPhase. The handler passed to
 * each requester's setup chooses the next phase and returns the connection to IDLE. All requesters
 * share one SyncData, so later phases can see what earlier ones collected. registerCallbacks
 * connects the requesters' native callbacks to the library, and unregisterCallbacks clears them.
 */
package cz.selvinix.daysyview.ttrs

import cz.selvinix.daysyview.d.DaysyLog
import cz.selvinix.daysyview.ttrs.jna.DaysyTTRSLibrary
import cz.selvinix.daysyview.ttrs.sync.AlterSync
import cz.selvinix.daysyview.ttrs.sync.ConfigSync
import cz.selvinix.daysyview.ttrs.sync.CycleSummarySync
import cz.selvinix.daysyview.ttrs.sync.CycleSync
import cz.selvinix.daysyview.ttrs.sync.FertilitySync
import cz.selvinix.daysyview.ttrs.sync.ReadRequester
import cz.selvinix.daysyview.ttrs.sync.StartSync
import cz.selvinix.daysyview.ttrs.sync.StatSync
import cz.selvinix.daysyview.ttrs.sync.UpdateSync

class DaysySyncManager(
    private val ttrsLibrary: DaysyTTRSLibrary
) {
    /**
     * The phases run in this order: CONFIG, READ, STATS, CYCLESUM, CYCLES, MEASUREMENTS, then
     * ALTER and UPDATE only when daysyData.syncQueue is set, and finally DONE.
     */
    enum class SyncPhase {
        NONE, CONFIG, READ, STATS, CYCLESUM, CYCLES, MEASUREMENTS, DONE, ALTER, UPDATE
    }

    val tag = DaysyLog.tag("DaysySyncHigh")

    private companion object {
        // isFailing uses a strict comparison, so it turns true on the fifth timeout in a row (5 >
        // 4); any response resets the count to 0.
        const val ERROR_LIMIT = 4
        const val REQUEST_TIMEOUT_MS = 5000
        // The start request is resent once 25000 - 1000 = 24000 ms have passed since the last one.
        const val START_MARGIN_MS = 1000
        const val START_TIMEOUT_MS = 25000
    }

    val daysyData = SyncData()
    /**
     * This value is copied into the measurements requester's limit before each measurements
     * request; it stays -1 until a caller sets it.
     */
    var measurementIndex = -1

    private val startRequester = StartSync(ttrsLibrary, daysyData)
    private val configRequester = ConfigSync(ttrsLibrary, daysyData)
    private val statsRequester = StatSync(ttrsLibrary, daysyData)
    private val cyclesumRequester = CycleSummarySync(ttrsLibrary, daysyData)
    private val cyclesRequester = CycleSync(ttrsLibrary, daysyData)
    private val measurementsRequester = FertilitySync(ttrsLibrary, daysyData)
    private val readRequester = ReadRequester(ttrsLibrary, daysyData)
    private val alterRequester = AlterSync(ttrsLibrary, daysyData)
    private val updateRequester = UpdateSync(ttrsLibrary, daysyData)

    private var busy = false
    var started = false
        private set
    /**
     * This flag is read when the config response arrives; if it is true, the sync jumps to DONE
     * and skips every later phase.
     */
    var configured = false
    /**
     * This holds the time of start requests only, while lastActionMs also takes the time of each
     * request sent by advancePhase.
     */
    private var lastStartMs = 0L
    private var lastActionMs = 0L
    private var failureCount = 0
    private var statusText = ""

    /**
     * Because it starts as DISCONNECTED, the first poll sends the start request; no shown code
     * sets it back to DISCONNECTED.
     */
    private var connectionState = ConnectionState.DISCONNECTED
    private var phase = SyncPhase.NONE

    /**
     * Gives the library one callback from each of the nine requesters, one per response type;
     * unregisterCallbacks clears the same nine slots with null.
     */
    fun registerCallbacks() {
        DaysyLog.debug(tag, "registerCallbacks called")
        ttrsLibrary.cprRegisterCallbackStartRes(startRequester.getCallback())
        ttrsLibrary.cprRegisterCallbackConfigRes(configRequester.createCallback())
        ttrsLibrary.cprRegisterCallbackStatRes(statsRequester.getCallback())
        ttrsLibrary.cprRegisterCallbackCyclesumRes(cyclesumRequester.createCallback())
        ttrsLibrary.cprRegisterCallbackCycleRes(cyclesRequester.createCallback())
        ttrsLibrary.cprRegisterCallbackFertRes(measurementsRequester.getCallback())
        ttrsLibrary.cprRegisterCallbackReadRes(readRequester.createCallback())
        ttrsLibrary.cprRegisterCallbackAlterRes(alterRequester.getAlterCallback())
        ttrsLibrary.cprRegisterCallbackUpdateRes(updateRequester.getCallback())
    }

    fun unregisterCallbacks() {
        DaysyLog.debug(tag, "unregisterCallbacks called")
        ttrsLibrary.cprRegisterCallbackStartRes(null)
        ttrsLibrary.cprRegisterCallbackConfigRes(null)
        ttrsLibrary.cprRegisterCallbackStatRes(null)
        ttrsLibrary.cprRegisterCallbackCyclesumRes(null)
        ttrsLibrary.cprRegisterCallbackCycleRes(null)
        ttrsLibrary.cprRegisterCallbackFertRes(null)
        ttrsLibrary.cprRegisterCallbackReadRes(null)
        ttrsLibrary.cprRegisterCallbackAlterRes(null)
        ttrsLibrary.cprRegisterCallbackUpdateRes(null)
    }

    private enum class ConnectionState {
        DISCONNECTED, IDLE, BUSY
    }

    fun isDone(): Boolean = phase == SyncPhase.DONE

    /**
     * Measured from the last request sent, by advancePhase or as the start request.
     */
    fun isRequestTimedOut(): Boolean {
        // The comparison is strict, so a request sent exactly 5000 ms ago still counts as pending.
        return System.currentTimeMillis() - lastActionMs > REQUEST_TIMEOUT_MS
    }

    fun isFailing(): Boolean = failureCount > ERROR_LIMIT

    private fun isStartTimedOut(): Boolean {
        return System.currentTimeMillis() - lastStartMs > START_TIMEOUT_MS - START_MARGIN_MS
    }

    /**
     * Sends only the request for the current phase and leaves the phase change to the response
     * handler. The handler sets BUSY, so polls in between do not send a second request. NONE just
     * moves to CONFIG and returns before lastActionMs is stamped, so the config request goes out
     * on the next poll.
     */
    private fun advancePhase() {
        when (phase) {
            SyncPhase.NONE -> {
                phase = SyncPhase.CONFIG
                return
            }

            SyncPhase.CONFIG -> {
                busy = true
                DaysyLog.debug(tag, "send config req")
                connectionState = ConnectionState.BUSY
                configRequester.requestConfig()
                // The success flag is not checked here, so any config response moves the sync
                // forward.
                configRequester.setup(ttrsLibrary) { success ->
                    println("got config res")
                    if (configured) {
                        phase = SyncPhase.DONE
                    } else {
                        phase = SyncPhase.READ
                    }

                    failureCount = 0
                    connectionState = ConnectionState.IDLE
                }
            }

            SyncPhase.READ -> {
                busy = true
                DaysyLog.debug(tag, "send read req")
                connectionState = ConnectionState.BUSY
                readRequester.requestRead()
                readRequester.setup(ttrsLibrary) { success ->
                    DaysyLog.debug(tag, "got read res")
                    // A failed read keeps the phase at READ, so the next idle poll sends the read
                    // request again.
                    if (success) {
                        phase = SyncPhase.STATS
                    }
                    failureCount = 0
                    connectionState = ConnectionState.IDLE
                }
            }

            SyncPhase.STATS -> {
                DaysyLog.debug(tag, "send stats req")
                connectionState = ConnectionState.BUSY
                statsRequester.sendRequest()
                statsRequester.setup(ttrsLibrary) { success ->
                    DaysyLog.debug(tag, "got stats res")
                    // Stats, and cyclesum below, move forward even when success is false.
                    phase = SyncPhase.CYCLESUM
                    failureCount = 0
                    connectionState = ConnectionState.IDLE
                }
            }

            SyncPhase.CYCLESUM -> {
                DaysyLog.debug(tag, "send cyclesum req")
                connectionState = ConnectionState.BUSY
                cyclesumRequester.requestSummary()
                cyclesumRequester.setup(ttrsLibrary) { success ->
                    DaysyLog.debug(tag, "got cyclesum res")
                    phase = SyncPhase.CYCLES
                    failureCount = 0
                    connectionState = ConnectionState.IDLE
                }
            }

            SyncPhase.CYCLES -> {
                DaysyLog.debug(tag, "send cycles req")
                connectionState = ConnectionState.BUSY
                cyclesRequester.requestCycles()
                cyclesRequester.setup(ttrsLibrary) { success ->

                    DaysyLog.debug(tag, "got cycles res")
                    // A failed cycles response keeps the phase, so the request is sent again on
                    // the next idle poll; ALTER and UPDATE retry the same way.
                    phase = if (success) SyncPhase.MEASUREMENTS else SyncPhase.CYCLES
                    failureCount = 0
                    connectionState = ConnectionState.IDLE
                }
            }

            SyncPhase.MEASUREMENTS -> {
                DaysyLog.debug(tag, "send measurements req")
                connectionState = ConnectionState.BUSY
                // The limit is copied before every send, so a change to measurementIndex between
                // retries applies to the next request.
                measurementsRequester.limit = measurementIndex
                measurementsRequester.sendRequest()
                measurementsRequester.setup(ttrsLibrary) { success ->

                    DaysyLog.debug(tag, "got measurements res")
                    phase = if (success) {
                        // A successful measurements response ends the sync here unless the shared
                        // SyncData holds a syncQueue.
                        if (daysyData.syncQueue != null) SyncPhase.ALTER else SyncPhase.DONE
                    } else {
                        SyncPhase.MEASUREMENTS
                    }
                    failureCount = 0
                    connectionState = ConnectionState.IDLE
                }
            }

            SyncPhase.ALTER -> {
                DaysyLog.debug(tag, "send alter req")
                connectionState = ConnectionState.BUSY
                alterRequester.sendAlterRequest()
                alterRequester.setup(ttrsLibrary) { success ->

                    DaysyLog.debug(tag, "got alter res")
                    phase = if (success) SyncPhase.UPDATE else SyncPhase.ALTER
                    failureCount = 0
                    connectionState = ConnectionState.IDLE
                }
            }

            SyncPhase.UPDATE -> {
                DaysyLog.debug(tag, "send update req")
                connectionState = ConnectionState.BUSY
                updateRequester.sendRequest()
                updateRequester.setup(ttrsLibrary) { success ->

                    DaysyLog.debug(tag, "got update res")
                    phase = if (success) SyncPhase.DONE else SyncPhase.UPDATE
                    failureCount = 0
                    connectionState = ConnectionState.IDLE
                }
            }

            SyncPhase.DONE -> {
                busy = false
                return
            }
        }

        // Every phase that sent a request reaches this line, which starts the 5000 ms window
        // checked by isRequestTimedOut.
        lastActionMs = System.currentTimeMillis()
    }

    private fun sendStartRequest() {
        DaysyLog.debug(tag, "send start req")
        connectionState = ConnectionState.BUSY
        // Clearing started stops poll from advancing phases until the start response sets it
        // again. The phase itself is kept, so after a restart the sync resumes where it was.
        started = false
        lastStartMs = System.currentTimeMillis()
        lastActionMs = lastStartMs
        busy = true
        startRequester.sendRequest()
        startRequester.setup(ttrsLibrary) { success ->
            DaysyLog.debug(tag, "got start res")
            started = true
            connectionState = ConnectionState.IDLE
        }
    }

    /**
     * A timeout does not end the poll. For example, with a request sent at t=0 and a poll at
     * t=5001, failureCount becomes 1 and the state goes to IDLE. If started is true and the sync
     * is not done, the same poll then resends the request for the unchanged phase.
     */
    fun poll() {
        if (connectionState == ConnectionState.BUSY) {
            if (isRequestTimedOut()) {
                failureCount++
                connectionState = ConnectionState.IDLE
            } else {
                return
            }
        }

        if (connectionState == ConnectionState.DISCONNECTED) {
            sendStartRequest()
            return
        }

        // For example, with a start sent at t=0, a poll after t=24000 resends the start request
        // before DONE, even if phases are still advancing normally.
        if (!isDone() && isStartTimedOut()) {
            sendStartRequest()
            return
        }

        if (!isDone() && started) {
            advancePhase()
            return
        }
    }
}
