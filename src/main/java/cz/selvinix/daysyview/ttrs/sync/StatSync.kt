/*
 * Requests device usage and measurement statistics and stores them as a SettingsRecord in
 * daysyData.statistics. The callback converts the native message and then reports completion right
 * away with onResult(true). The last measurement arrives in packed form and is decoded into the
 * record only after the record is built.
 */
package cz.selvinix.daysyview.ttrs.sync

import cz.selvinix.daysyview.ttrs.SyncData
import cz.selvinix.daysyview.ttrs.cycle.SettingsRecord
import cz.selvinix.daysyview.ttrs.cycle.TempMeasurement
import cz.selvinix.daysyview.ttrs.jna.DaysyTTRSLibrary
import cz.selvinix.daysyview.ttrs.jna.cpr_msg_stat_res_t

class StatSync(private val daysyTTRSLibrary: DaysyTTRSLibrary, val daysyData: SyncData) : BaseSync<cpr_msg_stat_res_t, DaysyTTRSLibrary.cpr_callback_stat_res_t, SettingsRecord>(daysyData) {

    override fun sendRequest() {
        daysyTTRSLibrary.cprSendStatReq()
    }

    private fun createCallback(): DaysyTTRSLibrary.cpr_callback_stat_res_t {
        return DaysyTTRSLibrary.cpr_callback_stat_res_t { msg, userData ->
            daysyData.statistics = convert(msg)
            onResult(true)
        }
    }

    override fun getCallback(): DaysyTTRSLibrary.cpr_callback_stat_res_t {
        callback = createCallback()

        return callback!!
    }

    override fun convert(message: cpr_msg_stat_res_t): SettingsRecord {
        // Native counters are widened with toInt, while the fit values measLastSse, measLastCoefA
        // and measLastCoefB are passed through unchanged.
        val rec = SettingsRecord(
                message.data.numberOfClicks.toInt(),
                message.data.statusViews.toInt(),
                TempMeasurement(),
                message.data.measSuccesses.toInt(),
                message.data.measTimeouts.toInt(),
                message.data.measCanceled.toInt(),
                message.data.measTimeMin.toInt(),
                message.data.measTimeMax.toInt(),
                message.data.measTimeLast.toInt(),
                message.data.measTimeAvg.toInt(),
                message.data.measLastSse,
                message.data.measLastCoefA,
                message.data.measLastCoefB,
                message.data.measLastWinStart.toInt(),
                message.data.batteryVoltage.toInt()
        )
        // The record was built with an empty TempMeasurement in this slot. unpackBits fills
        // rec.measLast from the raw measLast value, and !! throws if the record holds none.
        rec.measLast!!.unpackBits(message.data.measLast)
        return rec
    }
}
