/*
 * Carries twenty-eight statistics as constructor-only vals, so a value is fixed once built and
 * nothing here converts or scales it. Each field is nullable, so it can hold null, the -1 default
 * or a real figure, and equals tells all three apart. Equality checks the fields one by one and
 * returns at the first mismatch, and hashCode feeds the same fields into a list hash so the two
 * stay consistent for sets and maps.
 */
package cz.selvinix.daysyview.ttrs.cycle

/**
 * Immutable summary of the device's cycles: lengths, ovulation days and temperatures; -1 marks
 * unset.
 */
class DetailedCycleRecord(//<member>
        val lengthAvg: Int? = -1,
        val lengthStdDev: Int? = -1,
        val lengthMin: Int? = -1,
        val lengthMax: Int? = -1,
        val ovDayAvg: Int? = -1,
        val ovDayStdDev: Int? = -1,
        val ovDayMin: Int? = -1,
        val ovDayMinTol: Int? = -1,
        val ovDayTolOkNum: Int? = -1,
        val ovDayEst: Int? = -1,
        val postOvLengthAvg: Int? = -1,
        val postOvLengthMax: Int? = -1,
        val askDay: Int? = -1,
        val postOvTempAvg: Float? = -1.0f,
        val postOvTempStdDev: Float? = -1.0f,
        val preOvTempAvg: Float? = -1.0f,
        val preOvTempStdDev: Float? = -1.0f,
        val preOvTempMax1: Float? = -1.0f,
        val preOvTempMax2: Float? = -1.0f,
        val preOvTempMax3: Float? = -1.0f,
        val preOvTempMax4: Float? = -1.0f,
        val preOvTempMax5: Float? = -1.0f,
        val preOvTempMax6: Float? = -1.0f,
        val tempJumpAvg: Float? = -1.0f,
        val tempJumpStdDev: Float? = -1.0f,
        val shareMonoph: Int? = -1,
        val shareCli: Int? = -1,
        val numCoitusNearOv: Int? = -1
) : Record {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // An exact class match is required, so subclass instances never compare equal to this
        // class.
        if (other == null || javaClass != other.javaClass) return false

        // The cast cannot fail because the class was already checked above.
        val detailedCycleRecord = other as DetailedCycleRecord

        // The order of these checks only changes how soon a mismatch returns, never the result.
        if (lengthAvg != detailedCycleRecord.lengthAvg) return false
        if (lengthMax != detailedCycleRecord.lengthMax) return false
        if (lengthMin != detailedCycleRecord.lengthMin) return false
        if (lengthStdDev != detailedCycleRecord.lengthStdDev) return false
        if (askDay != detailedCycleRecord.askDay) return false
        if (numCoitusNearOv != detailedCycleRecord.numCoitusNearOv) return false
        if (ovDayAvg != detailedCycleRecord.ovDayAvg) return false
        if (ovDayEst != detailedCycleRecord.ovDayEst) return false
        if (ovDayMin != detailedCycleRecord.ovDayMin) return false
        if (ovDayMinTol != detailedCycleRecord.ovDayMinTol) return false
        if (ovDayStdDev != detailedCycleRecord.ovDayStdDev) return false
        if (ovDayTolOkNum != detailedCycleRecord.ovDayTolOkNum) return false
        if (postOvLengthAvg != detailedCycleRecord.postOvLengthAvg) return false
        if (postOvLengthMax != detailedCycleRecord.postOvLengthMax) return false
        if (postOvTempAvg != detailedCycleRecord.postOvTempAvg) return false
        if (postOvTempStdDev != detailedCycleRecord.postOvTempStdDev) return false
        if (preOvTempAvg != detailedCycleRecord.preOvTempAvg) return false
        // The six preOvTempMax slots are compared separately, so the same temperatures in a
        // different slot order make two records unequal.
        if (preOvTempMax1 != detailedCycleRecord.preOvTempMax1) return false
        if (preOvTempMax2 != detailedCycleRecord.preOvTempMax2) return false
        if (preOvTempMax3 != detailedCycleRecord.preOvTempMax3) return false
        if (preOvTempMax4 != detailedCycleRecord.preOvTempMax4) return false
        if (preOvTempMax5 != detailedCycleRecord.preOvTempMax5) return false
        if (preOvTempMax6 != detailedCycleRecord.preOvTempMax6) return false
        if (preOvTempStdDev != detailedCycleRecord.preOvTempStdDev) return false
        if (shareCli != detailedCycleRecord.shareCli) return false
        if (shareMonoph != detailedCycleRecord.shareMonoph) return false
        if (tempJumpAvg != detailedCycleRecord.tempJumpAvg) return false
        // The last comparison is the return value, so reaching it means the other twenty-seven
        // fields all matched.
        return tempJumpStdDev == detailedCycleRecord.tempJumpStdDev
    }

    /**
     * Uses the same twenty-eight fields as equals; a field added to one must be added to the other
     * so that equal records hash alike.
     */
    override fun hashCode(): Int = listOf(lengthAvg, lengthMax, lengthMin, lengthStdDev, askDay, numCoitusNearOv, ovDayAvg,
        ovDayEst, ovDayMin, ovDayMinTol, ovDayStdDev, ovDayTolOkNum, postOvLengthAvg, postOvLengthMax, postOvTempAvg, postOvTempStdDev,
        preOvTempAvg, preOvTempMax1, preOvTempMax2, preOvTempMax3, preOvTempMax4, preOvTempMax5, preOvTempMax6,
        preOvTempStdDev, shareCli, shareMonoph, tempJumpAvg, tempJumpStdDev).hashCode()
}//class DetailedCycleRecord
