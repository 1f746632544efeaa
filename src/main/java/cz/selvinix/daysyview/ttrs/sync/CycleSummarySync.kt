package cz.selvinix.daysyview.ttrs.sync

import com.sun.jna.Pointer
import cz.selvinix.daysyview.ttrs.SyncData
import cz.selvinix.daysyview.ttrs.cycle.DetailedCycleRecord
import cz.selvinix.daysyview.ttrs.jna.DaysyTTRSLibrary
import cz.selvinix.daysyview.ttrs.jna.cpr_msg_cyclesum_res_t

class CycleSummarySync(
    private val library3: DaysyTTRSLibrary,
    private val daysyData: SyncData
) : BaseSync<cpr_msg_cyclesum_res_t, DaysyTTRSLibrary.cpr_callback_cyclesum_res_t,DetailedCycleRecord>(daysyData) {

    /**
     * Temperature values arrive as hundredths and are divided by 100, so 3652 becomes 36.52. The
     * six entries of preOvTempMax are read by fixed position 0 to 5, so the array must have at
     * least six elements. postOvStartDay is taken from mAskDay.
     */
    public fun toSummary(message: cpr_msg_cyclesum_res_t): DetailedCycleRecord {
        val result = DetailedCycleRecord(
            lengthAvg =  message.data.lengthAvg,
            lengthStdDev =  message.data.lengthStdDev,
            lengthMin =  message.data.lengthMin,
            lengthMax =  message.data.lengthMax,
            ovDayAvg =  message.data.ovDayAvg,
            ovDayStdDev =  message.data.ovDayStdDev,
            ovDayMin =  message.data.ovDayMin,
            ovDayMinTol =  message.data.ovDayMinTol,
            ovDayTolOkNum =  message.data.ovDayTolOKNum,
            ovDayEst =  message.data.ovDayEst,
            postOvLengthAvg =  message.data.postOvLengthAvg,
            postOvLengthMax =  message.data.postOvLengthMax,
            postOvStartDay =  message.data.mAskDay,
            postOvTempAvg =  message.data.postOvTempAvg / 100f,
            postOvTempStdDev =  message.data.postOvTempStdDev / 100f,
            preOvTempAvg =  message.data.preOvTempAvg /100f,
            preOvTempStdDev =  message.data.preOvTempStdDev/100f,
            preOvMaxAllDay =  message.data.preOvTempMax.get(0)/100f,
            preOvMax3_1 =  message.data.preOvTempMax.get(1)/100f,
            preOvMax5 =  message.data.preOvTempMax.get(2)/100f,
            preOvMax7 =  message.data.preOvTempMax.get(3)/100f,
            preOvMax10 =  message.data.preOvTempMax.get(4)/100f,
            preOvMaxCrit10 =  message.data.preOvTempMax.get(5)/100f,
            tempJumpAvg =  message.data.tempJumpAvg/100f,
            tempJumpStdDev =  message.data.tempJumpStdDev/100f,
            shareMonoph =  message.data.shareMonoph,
            shareCli =  message.data.shareCli,
            numCoitusNearOv =  message.data.numCoitusNearOv,
        )
        return result
    }

    fun createCallback(): DaysyTTRSLibrary.cpr_callback_cyclesum_res_t {
        this.callback = object : DaysyTTRSLibrary.cpr_callback_cyclesum_res_t {
            // A single response completes the summary, so onResult is always true.
            override fun apply(msg: cpr_msg_cyclesum_res_t, pointer: Pointer?) {
                daysyData.userData = toSummary(msg)
                this@CycleSummarySync.onResult(true)
            }
        }
        return this.callback!!
    }

    fun requestSummary() {
        library3.cprSendCyclesumReq()
    }
}
