package cz.selvinix.daysyview.ttrs.cycle

/**
 * Immutable record with the CycleRecord fields plus temperature, bleeding and intercourse values;
 * -1 marks unset.
 */
class DetailedCycleRecord(//<member>
        val cycleNumber: Int? = -1,
        val startDay: Int? = -1,
        val length: Int? = -1,
        val lengthTolStart: Int? = -1,
        val lengthTolEnd: Int? = -1,
        val ovDay: Int? = -1,
        val ovDayTolBefore: Int? = -1,
        val ovDaySig: Int? = -1,
        val ovDayEst: Int? = -1,
        val postOvLength: Int? = -1,
        val postOvMeasNum: Int? = -1,
        val preOvMeasNum: Int? = -1,
        val askDay: Int? = -1,
        val postOvTempAvg: Float? = -1.0f,
        val postOvTempStdDev: Float? = -1.0f,
        val preOvTempAvg: Float? = -1.0f,
        val preOvTempStdDev: Float? = -1.0f,
        val tempRiseAvg: Float? = -1.0f,
        val tempRiseStdDev: Float? = -1.0f,
        val tempBaselineAvg: Float? = -1.0f,
        val tempBaselineStdDev: Float? = -1.0f,
        val tempMaxAvg: Float? = -1.0f,
        val tempMaxStdDev: Float? = -1.0f,
        val tempMinAvg: Float? = -1.0f,
        val tempMinStdDev: Float? = -1.0f,
        val diagStatus: Int? = -1,
        val bleedingStatus: Int? = -1,
        val intercourseFlag: Int? = -1
) : Record {

    /**
     * Checks every constructor field; order only affects which mismatch ends the comparison first.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val detailedCycleRecord = other as DetailedCycleRecord

        if (cycleNumber != detailedCycleRecord.cycleNumber) return false
        if (lengthTolStart != detailedCycleRecord.lengthTolStart) return false
        if (length != detailedCycleRecord.length) return false
        if (startDay != detailedCycleRecord.startDay) return false
        if (askDay != detailedCycleRecord.askDay) return false
        if (intercourseFlag != detailedCycleRecord.intercourseFlag) return false
        if (lengthTolEnd != detailedCycleRecord.lengthTolEnd) return false
        if (postOvLength != detailedCycleRecord.postOvLength) return false
        if (ovDayTolBefore != detailedCycleRecord.ovDayTolBefore) return false
        if (ovDaySig != detailedCycleRecord.ovDaySig) return false
        if (ovDay != detailedCycleRecord.ovDay) return false
        if (ovDayEst != detailedCycleRecord.ovDayEst) return false
        if (postOvMeasNum != detailedCycleRecord.postOvMeasNum) return false
        if (preOvMeasNum != detailedCycleRecord.preOvMeasNum) return false
        // Boxed Float comparison, so two null values are equal and a null never equals a number.
        if (postOvTempAvg != detailedCycleRecord.postOvTempAvg) return false
        if (postOvTempStdDev != detailedCycleRecord.postOvTempStdDev) return false
        if (preOvTempAvg != detailedCycleRecord.preOvTempAvg) return false
        if (tempRiseAvg != detailedCycleRecord.tempRiseAvg) return false
        if (tempRiseStdDev != detailedCycleRecord.tempRiseStdDev) return false
        if (tempBaselineAvg != detailedCycleRecord.tempBaselineAvg) return false
        if (tempBaselineStdDev != detailedCycleRecord.tempBaselineStdDev) return false
        if (tempMaxAvg != detailedCycleRecord.tempMaxAvg) return false
        if (tempMaxStdDev != detailedCycleRecord.tempMaxStdDev) return false
        if (preOvTempStdDev != detailedCycleRecord.preOvTempStdDev) return false
        if (bleedingStatus != detailedCycleRecord.bleedingStatus) return false
        if (diagStatus != detailedCycleRecord.diagStatus) return false
        if (tempMinAvg != detailedCycleRecord.tempMinAvg) return false
        // The last field decides the result once all earlier fields match.
        return tempMinStdDev == detailedCycleRecord.tempMinStdDev
    }

    override fun hashCode(): Int = listOf(cycleNumber, lengthTolStart, length, startDay, askDay, intercourseFlag, lengthTolEnd,
        postOvLength, ovDayTolBefore, ovDaySig, ovDay, ovDayEst, postOvMeasNum, preOvMeasNum, postOvTempAvg, postOvTempStdDev,
        preOvTempAvg, tempRiseAvg, tempRiseStdDev, tempBaselineAvg, tempBaselineStdDev, tempMaxAvg, tempMaxStdDev,
        preOvTempStdDev, bleedingStatus, diagStatus, tempMinAvg, tempMinStdDev).hashCode()
}//class DetailedCycleRecord
