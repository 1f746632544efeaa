/*
 * Holds the device's usage and measurement statistics as nullable integers, plus the last
 * temperature measurement. Equality is by value, so two records read from the device can be
 * compared field by field.
 */
package cz.selvinix.daysyview.ttrs.cycle

/**
 * The device's statistics: clicks, status views, the last measurement and measurement figures.
 * Every value defaults to -1 and measLast to null.
 */
class SettingsRecord(
    val numberOfClicks: Int? = -1,
    val statusViews: Int? = -1,

    val measLast: TempMeasurement? = null,

    val measSuccesses: Int? = -1,
    val measTimeouts: Int? = -1,
    val measCanceled: Int? = -1,
    val measTimeMin: Int? = -1,
    val measTimeMax: Int? = -1,

    val measTimeLast: Int? = -1,
    val measTimeAvg: Int? = -1,
    val measLastSse: Int? = -1,
    val measLastCoefA: Int? = -1,
    val measLastCoefB: Int? = -1,

    val measLastWinStart: Int? = -1,

    val batteryVoltage: Int? = -1,

): Record {
    /**
     * Two records are equal only when other is exactly a SettingsRecord and all fifteen
     * constructor values match. A null other fails the class check and returns false.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SettingsRecord

        // Nullable Int values compare by value, so -1 equals -1 and null equals only null.
        // measLast is compared through TempMeasurement's own equals.
        if (batteryVoltage != other.batteryVoltage) return false
        if (measLastCoefA != other.measLastCoefA) return false
        if (measLastSse != other.measLastSse) return false
        if (measLastCoefB != other.measLastCoefB) return false
        if (measTimeAvg != other.measTimeAvg) return false
        if (measLastWinStart != other.measLastWinStart) return false
        if (measSuccesses != other.measSuccesses) return false
        if (measTimeMax != other.measTimeMax) return false
        if (measTimeLast != other.measTimeLast) return false
        if (measTimeMin != other.measTimeMin) return false
        if (measCanceled != other.measCanceled) return false
        if (measTimeouts != other.measTimeouts) return false
        if (numberOfClicks != other.numberOfClicks) return false
        if (statusViews != other.statusViews) return false
        if (measLast != other.measLast) return false

        return true
    }
}
