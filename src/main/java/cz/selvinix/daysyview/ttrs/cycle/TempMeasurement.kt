/*
 * Decodes one 16-bit packed temperature record into a value, a status and two flags, and can pack
 * value and status back with chosen flags. decodeRaw is the full path: it calls unpackBits, masks
 * the value and status, then derives tempCode and resultType through TempResults.
 */
package cz.selvinix.daysyview.ttrs.cycle

import cz.selvinix.daysyview.ttrs.jna.DaysyTTRSLibrary.TEMPI_RECORD_C_MASK
import cz.selvinix.daysyview.ttrs.jna.DaysyTTRSLibrary.TEMPI_RECORD_C_OFS
import cz.selvinix.daysyview.ttrs.jna.DaysyTTRSLibrary.TEMPI_RECORD_M_MASK
import cz.selvinix.daysyview.ttrs.jna.DaysyTTRSLibrary.TEMPI_RECORD_M_OFS
import cz.selvinix.daysyview.ttrs.jna.DaysyTTRSLibrary.TEMPI_RECORD_S_MASK
import cz.selvinix.daysyview.ttrs.jna.DaysyTTRSLibrary.TEMPI_RECORD_S_OFS
import cz.selvinix.daysyview.ttrs.jna.DaysyTTRSLibrary.TEMPI_RECORD_T_MASK
import cz.selvinix.daysyview.ttrs.jna.DaysyTTRSLibrary.TEMPI_RECORD_T_OFS

class TempMeasurement : Record {
    //<member>
    var index: Short = -1 //measurement index

    var value: Short = 0x0 //raw 10-bit reading
        private set
    var status: Byte = 0x0 //4-bit status
        private set
    /**
     * Like value and status, the flags change only through unpackBits or decodeRaw; index is the
     * only property outside code can assign.
     */
    var isMenstruation: Boolean = false //bit 10
        private set
    var isCoitus: Boolean = false  //bit 11
        private set

    var tempCode: Short = 0 //code derived from value
        private set
    var resultType: TempResults.TempResult? = null //result derived from value
        private set


    //<methods>
    fun packBits(menstruation: Boolean, coitus: Boolean): Short {
        //bits 0-9: value, bits 12-15: status, bit 10: menstruation flag, bit 11: coitus flag
        return ((((value.toInt() shl TEMPI_RECORD_T_OFS and TEMPI_RECORD_T_MASK) and TEMPI_RECORD_S_MASK.inv() or
                (status.toInt() shl TEMPI_RECORD_S_OFS and TEMPI_RECORD_S_MASK)) and TEMPI_RECORD_M_MASK.inv() or
                ((if (menstruation) 1 else 0) shl TEMPI_RECORD_M_OFS and TEMPI_RECORD_M_MASK)) and TEMPI_RECORD_C_MASK.inv() or
                ((if (coitus) 1 else 0) shl TEMPI_RECORD_C_OFS and TEMPI_RECORD_C_MASK)).toShort()
    }

    fun decodeRaw(raw: Short) {
        unpackBits(raw)
        //keep only the ten value bits and the four status bits
        value = (value.toInt() and TEMPI_RECORD_T_MASK).toShort()
        // Keeps the low four bits, so a status of 0x13 would become 3.
        status = (status.toInt() and 0xf).toByte()
        // Both derived fields come from the already masked value, so they always match what value
        // holds.
        tempCode = TempResults.shortCodeOf(value.toInt())
        resultType = TempResults.resultOf(value.toInt())
    }//decodeRaw

    /**
     * Sets only value, status and the two flags; tempCode and resultType stay unchanged unless
     * decodeRaw is used.
     */
    fun unpackBits(raw: Short) {
        value = ((raw.toInt() and TEMPI_RECORD_T_MASK) shr TEMPI_RECORD_T_OFS).toShort() //bits 0,1,2,3,4,5,6,7,8,9
        status = ((raw.toInt() and TEMPI_RECORD_S_MASK) shr TEMPI_RECORD_S_OFS).toByte() //bits 12,13,14,15
        // A flag counts as set only when every bit of its mask is present in raw.
        isMenstruation = (raw.toInt() and TEMPI_RECORD_M_MASK) == TEMPI_RECORD_M_MASK //bit 10
        isCoitus = (raw.toInt() and TEMPI_RECORD_C_MASK) == TEMPI_RECORD_C_MASK //bit 11

    }

    /**
     * The !! throws a NullPointerException while resultType is still null, so read this only after
     * decodeRaw.
     */
    val isPrediction: Boolean
        get() = resultType!!.code == TempResults.TempResult.TEMP_RESULT_PREDICT.code

    //</methods>

    //</member>

}//class TempMeasurement
