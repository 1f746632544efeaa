package ch.braravex.daysy.fertility

import f.a.a_2

enum class FertilityPhase(val phase: Int) {
    INFERTILE(0), FERTILE(1), UNCERTAIN(2), POSSIBLY_PREGNANT(3), PROBABLY_PREGNANT(4), CERTAINLY_PREGNANT(5), UNKNOWN(6);

    companion object {
        /**
         * Unknown codes map to UNKNOWN and are passed to a_2.b; the UNKNOWN code 6 itself also
         * matches normally.
         */
        fun fromPhase(phase: Int): FertilityPhase {
            return FertilityPhase.values().firstOrNull {
                it.phase == phase
            } ?: UNKNOWN.also { a_2.b("Invalid fertility phase value: $phase") }
        }
    }
}
