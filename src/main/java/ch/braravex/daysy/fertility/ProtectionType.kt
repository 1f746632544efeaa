/*
 * Decodes protection integers by declaration order; 3 gives WITHDRAWAL, out-of-range values give
 * null.
 */
package ch.braravex.daysy.fertility

enum class ProtectionType {
    UNKNOWN,
    PROTECTED,
    NOT_PROTECTED,
    WITHDRAWAL;

    companion object {
        fun fromValue(value: Int): ProtectionType? {
            return ProtectionType.values().getOrNull(value)
        }
    }
}
