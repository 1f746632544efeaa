/*
 * Requests the device's record and cycle index bounds and stores them as an IntTuple in
 * daysyData.startResponse. FertilitySync and UpdateSync read that value with !!, so it must be
 * filled before they build their requests.
 */
package cz.selvinix.daysyview.ttrs.sync

import cz.selvinix.daysyview.ttrs.SyncData
import cz.selvinix.daysyview.ttrs.cycle.IntTuple
import cz.selvinix.daysyview.ttrs.jna.DaysyTTRSLibrary
import cz.selvinix.daysyview.ttrs.jna.cpr_msg_start_res_t

class StartSync(private val daysyTTRSLibrary: DaysyTTRSLibrary, val daysyData: SyncData) : BaseSync<cpr_msg_start_res_t, DaysyTTRSLibrary.cpr_callback_start_res_t, IntTuple>(daysyData) {

    override fun sendRequest() {
        daysyTTRSLibrary.cprSendStartReq()
    }

    private fun createCallback(): DaysyTTRSLibrary.cpr_callback_start_res_t {
        return DaysyTTRSLibrary.cpr_callback_start_res_t { msg, userData ->
            daysyData.startResponse = convert(msg)
            onResult(true)
        }
    }

    override fun getCallback(): DaysyTTRSLibrary.cpr_callback_start_res_t {
        // The inherited field keeps a reference to the callback; JNA cannot call back into a
        // callback object that the garbage collector has already freed.
        callback = createCallback()

        return callback!!
    }

    override fun convert(message: cpr_msg_start_res_t): IntTuple {
        // The arguments are positional, so their order has to match the parameter order of
        // IntTuple.
        return IntTuple(
                message.firstRecordIndex.toInt(),
                message.lastRecordIndex.toInt(),
                message.firstCycleIndex.toInt(),
                message.lastCycleIndex.toInt(),
                message.firstValidRecIndex.toInt()
        )
    }
}
