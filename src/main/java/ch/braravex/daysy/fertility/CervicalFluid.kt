package ch.braravex.daysy.fertility

import f.a.a_2

enum class CervicalFluid(val value: Int) {
    DRY(0),
    STICKY(1),
    CREAMY(2),
    EGG_WHITE(3),
    UNKNOWN(4);

    companion object {
        /**
         * Unmatched values fall back to UNKNOWN rather than null, and the raw value is passed to
         * a_2.b.
         */
        fun fromValue(value: Int): CervicalFluid {
            return CervicalFluid.values().firstOrNull {
                it.value == value
            } ?: UNKNOWN.also {
                a_2.b("Invalid cervical fluid value: $value")
            }
        }
    }
}
