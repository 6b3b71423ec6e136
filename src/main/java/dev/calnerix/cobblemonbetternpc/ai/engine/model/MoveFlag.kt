package dev.calnerix.cobblemonbetternpc.ai.engine.model

/**
 * Flags mark traits that other game rules key off, apart from the move's category.
 */
enum class MoveFlag {
    CONTACT,
    SOUND,
    PUNCH,
    BITE,
    SLICE,
    /** Pivot moves that switch the user out after use. U-turn / Volt Switch. */
    PIVOT,
    /** Recoil damage (Flare Blitz, Wild Charge). */
    RECOIL,
    /** Recharge turn after use. Hyper Beam / Giga Impact. */
    RECHARGE,
    /** Self-KO. Explosion / Self-Destruct. */
    SELF_KO,
    /** Multi-hit chance (Bullet Seed, Tail Slap). */
    MULTI_HIT
}
