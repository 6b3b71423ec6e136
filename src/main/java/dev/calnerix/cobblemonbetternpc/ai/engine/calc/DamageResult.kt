package dev.calnerix.cobblemonbetternpc.ai.engine.calc

/** Damage range as percentages of the defender's max HP (16-roll damage, 85%–100%). */
data class DamageResult(
    val minPct: Double,
    val avgPct: Double,
    val maxPct: Double,
    /** Probability [0..1] this move KOs, including the Sturdy/Focus Sash caps. */
    val koProbability: Double,
    val guaranteedKO: Boolean,
) {
    companion object {
        /**
         * All-zero result for status moves, immunities and zero power; never a KO.
         */
        val NONE = DamageResult(0.0, 0.0, 0.0, 0.0, false)
    }
}
