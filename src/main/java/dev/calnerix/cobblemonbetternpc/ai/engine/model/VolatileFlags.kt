package dev.calnerix.cobblemonbetternpc.ai.engine.model

/** Volatilní stavy pro scoring a filtrování tahů. */
data class VolatileFlags(
    val confused: Boolean = false,
    val leechSeed: Boolean = false,
    val substitute: Boolean = false,
    val protectStreak: Int = 0,
    val mustRecharge: Boolean = false
)
