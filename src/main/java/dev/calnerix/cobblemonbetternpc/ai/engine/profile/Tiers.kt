/*
 * Defines four fixed TierProfile presets of rising difficulty and looks one up by name. From
 * BEGINNER to COMPETITIVE, epsilon noise falls (0.30, 0.10, 0.02, 0.0), deadlines grow (5, 5, 10,
 * 25 ms), and each policy and estimation level moves one enum entry further. Only COMPETITIVE sets
 * searchDepth 1 and acePreservation, and no preset is omniscient.
 */
package dev.calnerix.cobblemonbetternpc.ai.engine.profile

/**
 * Presets are shared singletons, so a variant should come from copy() rather than changing these
 * values.
 */
object Tiers {

    // ---------- presets ----------

    val BEGINNER = TierProfile(
        name = "BEGINNER",
        epsilon = 0.30,
        badMoveFilter = false,
        useTypeEffectiveness = false,
        koAnalysis = false,
        switchPolicy = SwitchPolicy.NEVER,
        sendInPolicy = SendInPolicy.PARTY_ORDER,
        searchDepth = 0,
        deadlineMs = 5,
        acePreservation = false,
        statEstimation = EstimationLevel.BASE_ONLY,
        omniscient = false,
        pivotAwareness = false,
    )

    /**
     * INTERMEDIATE is the lowest tier that turns on the bad-move filter, type effectiveness and KO
     * analysis.
     */
    val INTERMEDIATE = TierProfile(
        name = "INTERMEDIATE",
        epsilon = 0.10,
        badMoveFilter = true,
        useTypeEffectiveness = true,
        koAnalysis = true,
        switchPolicy = SwitchPolicy.HARD_COUNTER_ONLY,
        sendInPolicy = SendInPolicy.FIRST_VIABLE,
        searchDepth = 0,
        deadlineMs = 5,
        acePreservation = false,
        statEstimation = EstimationLevel.IV31_EV0,
        omniscient = false,
        pivotAwareness = false,
    )

    /**
     * ADVANCED is the lowest tier with pivotAwareness enabled.
     */
    val ADVANCED = TierProfile(
        name = "ADVANCED",
        epsilon = 0.02,
        badMoveFilter = true,
        useTypeEffectiveness = true,
        koAnalysis = true,
        switchPolicy = SwitchPolicy.CONSERVATIVE,
        sendInPolicy = SendInPolicy.BEST_MATCHUP,
        searchDepth = 0,
        deadlineMs = 10,
        acePreservation = false,
        statEstimation = EstimationLevel.IV31_EV85,
        omniscient = false,
        pivotAwareness = true,
    )

    val COMPETITIVE = TierProfile(
        name = "COMPETITIVE",
        epsilon = 0.0,
        badMoveFilter = true,
        useTypeEffectiveness = true,
        koAnalysis = true,
        switchPolicy = SwitchPolicy.PREDICTIVE,
        sendInPolicy = SendInPolicy.WINCON_AWARE,
        searchDepth = 1,
        deadlineMs = 25,
        acePreservation = true,
        statEstimation = EstimationLevel.PESSIMISTIC,
        omniscient = false,
        pivotAwareness = true,
    )

    /**
     * The name is upper-cased first, so "advanced" returns ADVANCED, and an unknown name returns
     * null for the caller to handle.
     */
    fun preset(name: String): TierProfile? = when (name.uppercase()) {
        "BEGINNER" -> BEGINNER
        "INTERMEDIATE" -> INTERMEDIATE
        "ADVANCED" -> ADVANCED
        "COMPETITIVE" -> COMPETITIVE
        else -> null
    }
}
