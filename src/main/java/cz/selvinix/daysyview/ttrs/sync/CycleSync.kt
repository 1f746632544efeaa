/*
 * Downloads cycle records in batches. requestCycles asks for the next index not yet stored. The
 * callback from createCallback converts each response with toCycles and appends it to
 * daysyData.cycles. It reports onResult(false) until the stored count covers firstCycleIndex
 * through lastCycleIndex, then onResult(true). Both indices come from daysyData.startResponse and
 * are unwrapped with !!, so the start response must be stored first.
 */
package cz.selvinix.daysyview.ttrs.sync

import com.sun.jna.Pointer
import cz.selvinix.daysyview.ttrs.SyncData
import cz.selvinix.daysyview.ttrs.cycle.CycleRecord
import cz.selvinix.daysyview.ttrs.cycle.CycleRecordList
import cz.selvinix.daysyview.ttrs.jna.DaysyTTRSLibrary
import cz.selvinix.daysyview.ttrs.jna.cpr_msg_cycle_req_t
import cz.selvinix.daysyview.ttrs.jna.cpr_msg_cycle_res_t

class CycleSync(
    private val daysyTTRSLibrary: DaysyTTRSLibrary,
    private val daysyData: SyncData
           ) :
    BaseSync<cpr_msg_cycle_res_t, DaysyTTRSLibrary.cpr_callback_cycle_res_t, CycleRecordList>(
        daysyData
    ) {

    /**
     * cycleNumber carries on from the cycles already stored: firstCycleIndex 2, three earlier
     * cycles and the second cycle in this batch give 2 + 3 + 1 = 6.
     */
    fun toCycles(message: cpr_msg_cycle_res_t): CycleRecordList {
        val result = CycleRecordList()
        for (i in 0 until message.cyclesCount) {
            val r = CycleRecord()
            val source = message.cycles.get(i)
            r.populateFrom(source)
            r.cycleNumber =
                daysyData.startResponse.firstCycleIndex!! + daysyData.cycles.size + result.size
            result.add(r)
        }
        return result
    }

    fun createCallback(): DaysyTTRSLibrary.cpr_callback_cycle_res_t {
        this.callback = object : DaysyTTRSLibrary.cpr_callback_cycle_res_t {
            override fun apply(msg: cpr_msg_cycle_res_t, pointer: Pointer?) {
                val cycles = daysyData.cycles
                cycles.addAll(toCycles(msg))

                // Finishes once the number of stored cycles exceeds lastCycleIndex minus
                // firstCycleIndex; otherwise onResult(false) asks for the next batch.
                if (cycles.size > daysyData.startResponse.lastCycleIndex!! - daysyData.startResponse.firstCycleIndex!!) {
                    // With firstCycleIndex 2 and lastCycleIndex 6, this fires once five cycles are
                    // stored, since 5 > 4.
                    this@CycleSync.onResult(true)
                    return
                }
                this@CycleSync.onResult(false)
            }
        }
        return this.callback!!
    }

    fun requestCycles() {
        val requestCycle = cpr_msg_cycle_req_t()
        requestCycle.startIndex =
            (daysyData.startResponse.firstCycleIndex!! + daysyData.cycles.size).toByte()
        daysyTTRSLibrary.cprSendCycleReq(requestCycle)
    }
}
