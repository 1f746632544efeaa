/*
 * Decodes flow-level integers by declaration order.
 */
package ch.braravex.daysy.fertility

enum class FlowLevel {
    UNKNOWN,
    LIGHT,
    MEDIUM,
    HEAVY;

    companion object {
        fun fromValue(value: Int): FlowLevel? {
            // Ordinal lookup: 2 gives MEDIUM, while negatives or values above 3 give null.
            return FlowLevel.values().getOrNull(value)
        }
    }
}
