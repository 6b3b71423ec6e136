package dev.calnerix.cobblemonbetternpc.tier

enum class Tier {
    BEGINNER,
    INTERMEDIATE,
    ADVANCED,
    COMPETITIVE,

    /** No custom AI — leave the NPC untouched (pure Cobblemon behaviour). */
    VANILLA;

    companion object {
        /**
         * Every tier except VANILLA, which applies no custom AI.
         */
        val playable = listOf(BEGINNER, INTERMEDIATE, ADVANCED, COMPETITIVE)

        /**
         * Trimmed and case-insensitive: " advanced " gives ADVANCED, unknown names give null.
         */
        fun parse(value: String): Tier? =
            entries.firstOrNull { it.name.equals(value.trim(), ignoreCase = true) }
    }
}
