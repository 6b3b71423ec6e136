package dev.calnerix.cobblemonbetternpc.ai.engine.profile

/**
 * Tier descriptor: the set of switches and policies that define how an AI tier plays.
 */
data class TierProfile(
    val name: String,
    val epsilon: Double,                 // residual score noise
    val badMoveFilter: Boolean,
    val useTypeEffectiveness: Boolean,
    val koAnalysis: Boolean,
    val switchPolicy: SwitchPolicy,
    val sendInPolicy: SendInPolicy,
    val searchDepth: Int,
    val deadlineMs: Long,
    val acePreservation: Boolean,
    val statEstimation: EstimationLevel,
    val omniscient: Boolean,
    val pivotAwareness: Boolean,
)
