package cz.selvinix.daysyview.ttrs.cycle

/**
 * Settings record: start and end index, an entry and cycle statistics.
 * Every value defaults to -1 and the entry to null.
 */
class SettingsRecord(
    val startIndex: Int? = -1,
    val endIndex: Int? = -1,

    val entry: TempMeasurement? = null,

    val cycleCount: Int? = -1,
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

): Record {
    /**
     * Compares every constructor value by value, so two records with the same fields are equal
     * even when built separately; hashCode is not overridden here, so these records should not be
     * used as hash keys.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SettingsRecord

        // The order of checks does not matter for the result; any single differing field,
        // including a null against -1, makes the records unequal.
        if (postOvLengthAvg != other.postOvLengthAvg) return false
        if (ovDayMinTol != other.ovDayMinTol) return false
        if (ovDayMin != other.ovDayMin) return false
        if (ovDayTolOkNum != other.ovDayTolOkNum) return false
        if (ovDayStdDev != other.ovDayStdDev) return false
        if (ovDayEst != other.ovDayEst) return false
        if (cycleCount != other.cycleCount) return false
        if (lengthMax != other.lengthMax) return false
        if (ovDayAvg != other.ovDayAvg) return false
        if (lengthMin != other.lengthMin) return false
        if (lengthStdDev != other.lengthStdDev) return false
        if (lengthAvg != other.lengthAvg) return false
        if (startIndex != other.startIndex) return false
        if (endIndex != other.endIndex) return false
        if (entry != other.entry) return false

        return true
    }
}
