/*
 * Downloads stored temperature records in batches and appends them to daysyData.measurements. Each
 * request starts at getStartIndex() plus the number of records already stored, so each batch
 * continues where the previous one ended. The callback converts the response, appends it and
 * reports through onResult whether reading is finished. Indices are read from
 * daysyData.startResponse with !!, so it must be set before a request is built.
 */
package cz.selvinix.daysyview.ttrs.sync

import cz.selvinix.daysyview.ttrs.SyncData
import cz.selvinix.daysyview.ttrs.cycle.TempMeasurement
import cz.selvinix.daysyview.ttrs.cycle.TempMeasurementList
import cz.selvinix.daysyview.ttrs.jna.DaysyTTRSLibrary
import cz.selvinix.daysyview.ttrs.jna.cpr_msg_fert_req_t
import cz.selvinix.daysyview.ttrs.jna.cpr_msg_fert_res_t

class FertilitySync(private val daysyTTRSLibrary: DaysyTTRSLibrary, val daysyData: SyncData) : BaseSync<cpr_msg_fert_res_t, DaysyTTRSLibrary.cpr_callback_fert_res_t, TempMeasurementList>(daysyData) {

    /**
     * Values of zero or below turn the limit off in getStartIndex.
     */
    var limit: Int = -1

    override fun sendRequest() {
        daysyTTRSLibrary.cprSendFertReq(createMessage())
    }

    private fun createCallback(): DaysyTTRSLibrary.cpr_callback_fert_res_t {
        return DaysyTTRSLibrary.cpr_callback_fert_res_t { msg, userData ->
            daysyData.measurements.addAll(convert(msg))
            // a full batch of 24 records means more may still be pending
            if (msg.recordsCount < 24 || daysyData.startResponse.lastRecordIndex!! < getStartIndex() + daysyData.measurements.size) {
                onResult(true)
            } else {
                onResult(false)
            }
        }
    }

    fun getStartIndex(): Int {
        var startIndex = daysyData.startResponse.firstRecordIndex!!
        if (limit > 0) {
            // Clamps limit into the stored range: with first 10 and last 100, a limit of 50 gives
            // 50, a limit of 200 gives 100 and a limit of 5 gives 10.
            startIndex = maxOf(startIndex, minOf(daysyData.startResponse.lastRecordIndex!!, limit))
        }
        return startIndex
    }

    private fun createMessage(): cpr_msg_fert_req_t {
        val msg = cpr_msg_fert_req_t()
        msg.startIndex = (getStartIndex() + daysyData.measurements.size).toShort()
        return msg
    }

    override fun getCallback(): DaysyTTRSLibrary.cpr_callback_fert_res_t {
        callback = createCallback()

        return callback!!
    }

    override fun convert(message: cpr_msg_fert_res_t): TempMeasurementList {
        val list = TempMeasurementList()

        for(i in 0 until message.recordsCount) {
            val t = TempMeasurement()
            t.decodeRaw(message.records[i])
            // convert runs before addAll, so numbering continues across batches: with start 50 and
            // 24 records stored, the third record of the new batch gets index 76.
            t.index = (getStartIndex() + daysyData.measurements.size + list.size).toShort()
            list.add(t)
        }

        return list
    }
}
