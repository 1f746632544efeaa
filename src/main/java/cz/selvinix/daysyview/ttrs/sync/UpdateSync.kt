/*
 * Sends an update request built from the stored measurements and counts the records that come
 * back. createMessage takes the start index from the non-predicted measurements and the count from
 * startResponse.lastRecordIndex. It throws when daysyData.syncQueue holds no status or when no
 * measurement is a prediction. Once a response has delivered records, offset is above zero and
 * sendRequest sends nothing more.
 */
package cz.selvinix.daysyview.ttrs.sync

import cz.selvinix.daysyview.d.DaysyLog
import cz.selvinix.daysyview.ttrs.SyncData
import cz.selvinix.daysyview.ttrs.cycle.CycleStatus
import cz.selvinix.daysyview.ttrs.cycle.TempMeasurement
import cz.selvinix.daysyview.ttrs.jna.DaysyTTRSLibrary
import cz.selvinix.daysyview.ttrs.jna.cpr_msg_update_req_t
import cz.selvinix.daysyview.ttrs.jna.cpr_msg_update_res_t

class UpdateSync(private val daysyTTRSLibrary: DaysyTTRSLibrary, private val daysyData: SyncData) : BaseSync<cpr_msg_update_res_t, DaysyTTRSLibrary.cpr_callback_update_res_t, TempMeasurement>(daysyData) {

    /**
     * Counts the records received in update responses and also serves as the guard in sendRequest.
     */
    var offset: Int = 0
    private var refreshCount: Int = 0

    override fun sendRequest() {
        if (offset > 0) {
            return
        }
        daysyTTRSLibrary.cprSendUpdateReq(createMessage())
    }

    private fun createCallback(): DaysyTTRSLibrary.cpr_callback_update_res_t {
        return DaysyTTRSLibrary.cpr_callback_update_res_t { msg, userData ->
            for(i in 0 until msg.recordsCount) {
                offset++
                DaysyLog.debug("UpdateSync:update done", "refreshCount:$refreshCount offset:$offset")
            }

            onResult(true)
        }
    }

    override fun getCallback(): DaysyTTRSLibrary.cpr_callback_update_res_t {
        callback = createCallback()

        return callback!!
    }

    fun getRefreshCount() = refreshCount

    private fun getPendingRecords(): List<TempMeasurement> {
        return daysyData.measurements.filter { t -> !t.isPrediction }
    }

    // the status with the lowest position; the first one wins on a tie
    private fun findFirstAlter(): CycleStatus? {
        var firstAlter: CycleStatus? = null
        // syncQueue must be non-null. An empty queue yields null, which createMessage turns into
        // an alter_not_found exception.
        for (status in daysyData.syncQueue!!) {
            if (firstAlter == null || firstAlter.position > status.position) {
                firstAlter = status
            }
        }
        return firstAlter
    }

    private fun createMessage(): cpr_msg_update_req_t {
        val msg = cpr_msg_update_req_t()
        val firstAlter = findFirstAlter() ?: throw Exception("alter_not_found")
        val predicted = daysyData.measurements.find { it.isPrediction } ?: throw Exception("predicted_not_found")
        // start from the fourth-last non-predicted record, or the first one if there are fewer
        val offset = 4
        // With 10 pending records this picks element 6, the fourth-last; with 3 it falls back to
        // element 0.
        val index = if(getPendingRecords().size - offset < 0 || getPendingRecords().size - offset >= getPendingRecords().size) {
            getPendingRecords()[0].index
        } else {
            getPendingRecords()[getPendingRecords().size - offset].index
        }

        val dirtyIndex = firstAlter.position
        val predictedIndex = predicted.index
        val predictedCount = daysyData.measurements.filter { it.isPrediction }.size

        // Counts the records from index to the end, minus the predicted ones: last 100, index 90
        // and 5 predictions give 100 - 95 + 1 = 6.
        refreshCount = daysyData.startResponse.lastRecordIndex!! - (predictedCount + index) + 1

        msg.index = index
        msg.predict = 1
        // The count that is sent is capped at 0x18 (24), while the field keeps the uncapped value
        // that getRefreshCount returns.
        msg.refreshCount = minOf(refreshCount, 0x18).toByte()

        DaysyLog.debug("UpdateSync:update", "dirty:$dirtyIndex predicted:$predictedIndex index:${index.toInt()} refreshCount:$refreshCount")

        return msg
    }
}
