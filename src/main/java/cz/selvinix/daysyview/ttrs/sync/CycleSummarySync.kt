/*
 * Fetches the cycle summary statistics. requestSummary sends a request with no payload. The
 * callback built by createCallback converts the single response with toSummary, stores it in
 * daysyData.cyclesSummary in place of any earlier value, and signals completion with
 * onResult(true). The callback object is kept in the inherited callback field, so it stays
 * referenced while native code may call it.
 */
package cz.selvinix.daysyview.ttrs.sync

import com.sun.jna.Pointer
import cz.selvinix.daysyview.ttrs.SyncData
import cz.selvinix.daysyview.ttrs.cycle.DetailedCycleRecord
import cz.selvinix.daysyview.ttrs.jna.DaysyTTRSLibrary
import cz.selvinix.daysyview.ttrs.jna.cpr_msg_cyclesum_res_t

class CycleSummarySync(
    private val daysyTTRSLibrary: DaysyTTRSLibrary,
    private val daysyData: SyncData
) : BaseSync<cpr_msg_cyclesum_res_t, DaysyTTRSLibrary.cpr_callback_cyclesum_res_t,DetailedCycleRecord>(daysyData) {

    /**
     * Temperature values arrive as hundredths and are divided by 100, so 3652 becomes 36.52. The
     * six entries of preOvTempMax are read by fixed position 0 to 5, so the array must have at
     * least six elements. askDay is taken from mAskDay.
     */
    public fun toSummary(message: cpr_msg_cyclesum_res_t): DetailedCycleRecord {
        // Arguments are positional, so their order must match DetailedCycleRecord's constructor:
        // first the thirteen length and day fields as Int, then the twelve temperature figures as
        // Float, then the share and coitus counts. Swapping two values of the same type would
        // still compile but would store them in the wrong fields.
        return DetailedCycleRecord(
            message.data.lengthAvg.toInt(),
            message.data.lengthStdDev.toInt(),
            message.data.lengthMin.toInt(),
            message.data.lengthMax.toInt(),
            message.data.ovDayAvg.toInt(),
            message.data.ovDayStdDev.toInt(),
            message.data.ovDayMin.toInt(),
            message.data.ovDayMinTol.toInt(),
            message.data.ovDayTolOKNum.toInt(),
            message.data.ovDayEst.toInt(),
            message.data.postOvLengthAvg.toInt(),
            message.data.postOvLengthMax.toInt(),
            message.data.mAskDay.toInt(),
            message.data.postOvTempAvg / 100f,
            message.data.postOvTempStdDev / 100f,
            message.data.preOvTempAvg /100f,
            message.data.preOvTempStdDev/100f,
            message.data.preOvTempMax.get(0)/100f,
            message.data.preOvTempMax.get(1)/100f,
            message.data.preOvTempMax.get(2)/100f,
            message.data.preOvTempMax.get(3)/100f,
            message.data.preOvTempMax.get(4)/100f,
            message.data.preOvTempMax.get(5)/100f,
            message.data.tempJumpAvg/100f,
            message.data.tempJumpStdDev/100f,
            message.data.shareMonoph.toInt(),
            message.data.shareCli.toInt(),
            message.data.numCoitusNearOv.toInt(),
        )
    }

    fun createCallback(): DaysyTTRSLibrary.cpr_callback_cyclesum_res_t {
        this.callback = object : DaysyTTRSLibrary.cpr_callback_cyclesum_res_t {
            override fun apply(msg: cpr_msg_cyclesum_res_t, pointer: Pointer?) {
                daysyData.cyclesSummary = toSummary(msg)
                // Reports true because one response carries the whole summary.
                this@CycleSummarySync.onResult(true)
            }
        }
        return this.callback!!
    }

    fun requestSummary() {
        daysyTTRSLibrary.cprSendCyclesumReq()
    }
}
