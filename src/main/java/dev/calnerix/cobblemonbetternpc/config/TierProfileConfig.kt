package dev.calnerix.cobblemonbetternpc.config

import kotlinx.serialization.Serializable

/**
 * Per-tier feature-flag/parameter overlay.
 * All fields optional — an absent field falls back to its default value.
 */
@Serializable
data class TierProfileConfig(
    val epsilon: Double = 0.0,
    val badMoveFilter: Boolean = true,
    val useTypeEffectiveness: Boolean = true,
    val koAnalysis: Boolean = true,
    val switchPolicy: String = "CONSERVATIVE",
    val sendInPolicy: String = "BEST_MATCHUP",
    val searchDepth: Int = 0,
    val deadlineMs: Long = 10L,
    val acePreservation: Boolean = false,
    val statEstimation: String = "IV31_EV85",
    val omniscient: Boolean = false,
    val pivotAwareness: Boolean = false
)
