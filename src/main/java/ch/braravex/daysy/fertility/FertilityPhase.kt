package ch.braravex.daysy.fertility

import timber.log.Timber

enum class FertilityPhase(val phase: Int) {
    INFERTILE(0), FERTILE(1), UNCERTAIN(2), POSSIBLY_PREGNANT(3), PROBABLY_PREGNANT(4), CERTAINLY_PREGNANT(5), UNKNOWN(6);

    companion object {
        /**
         * Unknown codes map to UNKNOWN and are passed to Timber.e; the UNKNOWN code 6 itself also
         * matches normally.
         */
        fun fromPhase(phase: Int): FertilityPhase {
            return FertilityPhase.values().firstOrNull {
                it.phase == phase
            } ?: UNKNOWN.also { Timber.e("Invalid fertility phase value: $phase") }
        }
    }
}
