package cz.selvinix.daysyview.ttrs.cycle

/**
 * One temperature reading; one 16-bit word packs the value, the flags and the status.
 */
class TempMeasurement : Record {
    //<member>
    var index: Short = -1 //measurement index

    var value: Short = 0x0 //raw 10-bit reading
        private set
    var status: Byte = 0x0 //4-bit status
        private set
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
        return ((((value.toInt() shl 0 and 0x03ff) and -61441 or
                (status.toInt() shl 12 and 0xf000)) and -1025 or
                ((if (menstruation) 1 else 0) shl 10 and 0x0400)) and -2049 or
                ((if (coitus) 1 else 0) shl 11 and 0x0800)).toShort()
    }

    /**
     * Unpacks the word, then derives tempCode and resultType from the 10-bit value.
     */
    fun decodeRaw(raw: Short) {
        unpackBits(raw)
        //keep only the ten value bits and the four status bits
        value = (value.toInt() and 0x03ff).toShort()
        status = (status.toInt() and 0xf).toByte()
        tempCode = TempResults.shortCodeOf(value.toInt())
        resultType = TempResults.resultOf(value.toInt())
    }//decodeRaw

    /**
     * Sets only the four bit fields; tempCode and resultType stay as before.
     */
    fun unpackBits(raw: Short) {
        value = ((raw.toInt() and 0x03ff) shr 0).toShort() //bits 0,1,2,3,4,5,6,7,8,9
        status = ((raw.toInt() and 0xf000) shr 12).toByte() //bits 12,13,14,15
        isMenstruation = (raw.toInt() and 0x0400) == 0x0400 //bit 10
        isCoitus = (raw.toInt() and 0x0800) == 0x0800 //bit 11

    }

    /**
     * Throws if called before decodeRaw has set resultType.
     */
    val isPrediction: Boolean
        get() = resultType!!.code == TempResults.TempResult.TEMP_RESULT_PREDICT.code

    //</methods>

    //</member>

}//class TempMeasurement
