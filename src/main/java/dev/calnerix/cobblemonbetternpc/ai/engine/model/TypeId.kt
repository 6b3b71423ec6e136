/*
 * The eighteen elemental types, with a name lookup.
 */
package dev.calnerix.cobblemonbetternpc.ai.engine.model

/** Elementární typ bez závislosti na Cobblemon. */
enum class TypeId {
    NORMAL, FIRE, WATER, ELECTRIC, GRASS, ICE, FIGHTING, POISON, GROUND,
    FLYING, PSYCHIC, BUG, ROCK, GHOST, DRAGON, DARK, STEEL, FAIRY;

    companion object {
        /**
         * Trims the input and ignores case, so " fire " gives FIRE; a name matching no constant
         * returns null.
         */
        fun fromName(name: String): TypeId? =
            entries.firstOrNull { it.name.equals(name.trim(), ignoreCase = true) }
    }
}
