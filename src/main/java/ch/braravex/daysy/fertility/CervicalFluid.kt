package ch.braravex.daysy.fertility

import timber.log.Timber

enum class CervicalFluid(val value: Int) {
    DRY(0),
    STICKY(1),
    CREAMY(2),
    EGG_WHITE(3),
    UNKNOWN(4);

    companion object {
        /**
         * Unmatched values fall back to UNKNOWN rather than null, and the raw value is passed to
         * Timber.e.
         */
        fun fromValue(value: Int): CervicalFluid {
            return CervicalFluid.values().firstOrNull {
                it.value == value
            } ?: UNKNOWN.also {
                Timber.e("Invalid cervical fluid value: $value")
            }
        }
    }
}
