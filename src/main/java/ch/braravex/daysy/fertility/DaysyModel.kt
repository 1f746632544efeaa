/*
 * Maps lowercase model strings to DaysyModel; matching is exact and case-sensitive, so "Daysy1"
 * returns null.
 */
package ch.braravex.daysy.fertility

enum class DaysyModel {
    DAYSY1,
    DAYSY2,
    PEARLY2;

    companion object {
        fun fromString(value: String): DaysyModel? {
            return when (value) {
                "daysy1" -> DaysyModel.DAYSY1
                "daysy2" -> DaysyModel.DAYSY2
                "pearly2" -> DaysyModel.PEARLY2
                else -> null
            }
        }
    }
}
