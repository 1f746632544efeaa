package cz.selvinix.daysyview.ttrs.sync

import com.sun.jna.Pointer
import cz.selvinix.daysyview.d.DaysyLog
import cz.selvinix.daysyview.d.ErrorCode
import cz.selvinix.daysyview.ttrs.SyncData
import cz.selvinix.daysyview.ttrs.cycle.TempMeasurement
import cz.selvinix.daysyview.ttrs.jna.DaysyTTRSLibrary
import cz.selvinix.daysyview.ttrs.jna.cpr_msg_alter_req_t
import cz.selvinix.daysyview.ttrs.jna.cpr_msg_alter_res_t

class AlterSync(private val daysyTTRSLibrary: DaysyTTRSLibrary, private val daysyData: SyncData) :
    BaseSync<cpr_msg_alter_res_t, DaysyTTRSLibrary.cpr_callback_alter_res_t, TempMeasurement>(
        daysyData
    ) {

    private var index: Int = 0

    /**
     * Every response advances index by one; onResult(false) means more queued changes remain, and
     * onResult(true) means the last one has been acknowledged. For example, with three queued
     * items the calls are false, false, true.
     */
    fun getAlterCallback(): DaysyTTRSLibrary.cpr_callback_alter_res_t {
        this.callback = object : DaysyTTRSLibrary.cpr_callback_alter_res_t {
            override fun apply(message: cpr_msg_alter_res_t?, pointer: Pointer?) {
                // each response acknowledges one queued change
                index++
                val items = daysyData.syncQueue!!
                if (items.size > index) {
                    this@AlterSync.onResult(false)
                    return
                }
                this@AlterSync.onResult(true)
            }
        }
        return this.callback!!
    }

    /**
     * Sends only the change at the current index, so the caller sends the next request after each
     * onResult(false).
     */
    fun sendAlterRequest() {
        // The whole queue is checked before anything is sent, so a bad item anywhere stops even
        // the first request.
        if (!this.isInputValid()) throw Exception(
            ErrorCode.describe(
                ErrorCode.E_DATA_CONFLICT
            )
        )
        DaysyLog.debug("ALTER", "input valid")
        val request = cpr_msg_alter_req_t()
        val items = daysyData.syncQueue!!
        val entry = findEntry(items[this.index].position)
            ?: throw Exception(ErrorCode.describe(ErrorCode.E_DATA_CONFLICT))

        // The M flag is 1 only when the requested flag differs from the stored menstruation flag;
        // once isInputValid has passed, this is always 1.
        val newMFlag: Byte = if (items[this.index].isMenstruation == entry.isMenstruation) {
            0
        }else{
            1
        }

        request.index = entry.index
        // The coitus flag is kept as it is, and only the menstruation flag takes the queued value.
        request.newValue = entry.packBits(items[this.index].isMenstruation, coitus = entry.isCoitus)
        request.alterCFlag = 0
        request.alterMFlag = newMFlag
        request.alterStatus = 0
        request.alterTemp = 0
        daysyTTRSLibrary.cprSendAlterReq(request)
    }

    /**
     * Compares after converting position to Short, so positions outside the Short range wrap and
     * can match the wrong record; returns the first match or null.
     */
    private fun findEntry(position: Int): TempMeasurement? {
        daysyData.measurements.forEach { measurement ->
            if (measurement.index == position.toShort()) {
                return measurement
            }
        }
        return null
    }


    /**
     * Every queued change must refer to a known record and change its flag.
     */
    private fun isInputValid(): Boolean {

        val items = daysyData.syncQueue!!
        items.forEach {
            val entry = findEntry(it.position) ?: return false
            if (entry.isMenstruation == it.isMenstruation) {
                return false
            }
        }
        return true
    }

}
