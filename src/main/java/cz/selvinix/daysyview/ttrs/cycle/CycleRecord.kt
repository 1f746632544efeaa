/*
 * Holds the figures the native core_cycle_t structure reports for one cycle, with -1 as the
 * default for every value. A record is built with defaults or explicit values, then populateFrom
 * overwrites every field except cycleNumber, dividing the four temperature figures by 100.
 * Equality and hashing both cover all eighteen values, so two records filled from identical
 * structures and given the same cycleNumber compare equal.
 */
package cz.selvinix.daysyview.ttrs.cycle

import cz.selvinix.daysyview.ttrs.jna.core_cycle_t

/**
 * cycleNumber is a plain public var; the other values are copied from constructor parameters into
 * properties with private setters, so outside code can read them but only populateFrom can change
 * them.
 */
class CycleRecord(//<member>
        var cycleNumber: Int? = -1,
        startDay: Int? = -1,
        length: Int? = -1,
        lengthTolStart: Int? = -1,
        lengthTolEnd: Int? = -1,
        ovDay: Int? = -1,
        ovDayTolBefore: Int? = -1,
        ovDaySig: Int? = -1,
        ovDayEst: Int? = -1,
        postOvLength: Int? = -1,
        postOvMeasNum: Int? = -1,
        preOvMeasNum: Int? = -1,
        askDay: Int? = -1,
        postOvTempAvg: Float? = -1.0f,
        postOvTempStdDev: Float? = -1.0f,
        preOvTempAvg: Float? = -1.0f,
        preOvTempStdDev: Float? = -1.0f,
        diagStatus: Int? = -1
) : Record {

    var startDay: Int? = startDay //day identified as start of cycle
        private set
    var length: Int? = length //cycle length
        private set
    var lengthTolStart: Int? = lengthTolStart
        private set
    var lengthTolEnd: Int? = lengthTolEnd
        private set
    var ovDay: Int? = ovDay
        private set
    var ovDayTolBefore: Int? = ovDayTolBefore
        private set
    var ovDaySig: Int? = ovDaySig
        private set
    var ovDayEst: Int? = ovDayEst
        private set
    var postOvLength: Int? = postOvLength
        private set
    var postOvMeasNum: Int? = postOvMeasNum
        private set
    var preOvMeasNum: Int? = preOvMeasNum
        private set
    var askDay: Int? = askDay
        private set
    var postOvTempAvg: Float? = postOvTempAvg //average post ov temp value
        private set
    var postOvTempStdDev: Float? = postOvTempStdDev //standard deviation for post ov temp readings
        private set
    var preOvTempAvg: Float? = preOvTempAvg //average pre ov temp value
        private set
    var preOvTempStdDev: Float? = preOvTempStdDev //standard deviation for pre ov temp readings
        private set
    var diagStatus: Int? = diagStatus
        private set
    //</member>

    fun populateFrom(message: core_cycle_t) {
        // Each integral structure field is widened with toInt(), so after this call none of these
        // properties is null even though their types allow it.
        startDay = message.startDay.toInt()
        length = message.length.toInt()
        lengthTolStart = message.lengthTolStart.toInt()
        lengthTolEnd = message.lengthTolEnd.toInt()
        ovDay = message.ovDay.toInt()
        ovDayTolBefore = message.ovDayTolBefore.toInt()
        ovDaySig = message.ovDaySig.toInt()
        ovDayEst = message.ovDayEst.toInt()
        postOvLength = message.postOvLength.toInt()
        postOvMeasNum = message.postOvMeasNum.toInt()
        preOvMeasNum = message.preOvMeasNum.toInt()
        // The structure names this field mAskDay; the record keeps it as askDay.
        askDay = message.mAskDay.toInt()
        // Dividing by 100.0f yields a Float, so a raw 3652 becomes 36.52f; the same scaling
        // applies to all four temperature figures.
        postOvTempAvg = message.postOvTempAvg / 100.0f
        postOvTempStdDev = message.postOvTempStdDev / 100.0f
        preOvTempAvg = message.preOvTempAvg / 100.0f
        preOvTempStdDev = message.preOvTempStdDev / 100.0f
        diagStatus = message.diagStatus.toInt()


    }

    /**
     * Compares every field; hashCode hashes the same fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // javaClass must match exactly, so an instance of a subclass never equals a plain
        // CycleRecord.
        if (other == null || javaClass != other.javaClass) return false

        other as CycleRecord
        // True only when none of the eighteen fields differ; null matches null, but null never
        // matches -1.
        return !(diagStatus != other.diagStatus
                || cycleNumber != other.cycleNumber
                || length != other.length
                || lengthTolEnd != other.lengthTolEnd
                || lengthTolStart != other.lengthTolStart
                || askDay != other.askDay
                || ovDay != other.ovDay
                || ovDayEst != other.ovDayEst
                || ovDaySig != other.ovDaySig
                || ovDayTolBefore != other.ovDayTolBefore
                || postOvLength != other.postOvLength
                || postOvMeasNum != other.postOvMeasNum
                || postOvTempAvg != other.postOvTempAvg
                || postOvTempStdDev != other.postOvTempStdDev
                || preOvMeasNum != other.preOvMeasNum
                || preOvTempAvg != other.preOvTempAvg
                || preOvTempStdDev != other.preOvTempStdDev
                || startDay != other.startDay)
    }

    /**
     * Hashes the same eighteen fields as equals, so equal records always give equal hashes, and
     * listOf accepts the null entries.
     */
    override fun hashCode(): Int = listOf(diagStatus, cycleNumber, length, lengthTolEnd, lengthTolStart, askDay, ovDay,
        ovDayEst, ovDaySig, ovDayTolBefore, postOvLength, postOvMeasNum, postOvTempAvg, postOvTempStdDev, preOvMeasNum,
        preOvTempAvg, preOvTempStdDev, startDay).hashCode()
}//class CycleRecord
