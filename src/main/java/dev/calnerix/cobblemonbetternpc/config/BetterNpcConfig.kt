package dev.calnerix.cobblemonbetternpc.config

import dev.calnerix.cobblemonbetternpc.ai.engine.profile.SendInPolicy
import dev.calnerix.cobblemonbetternpc.ai.engine.profile.SwitchPolicy
import dev.calnerix.cobblemonbetternpc.tier.Tier
import kotlinx.serialization.Serializable

/**
 * Missing fields fall back to these defaults when decoding with kotlinx.serialization. Enum-like
 * settings are stored as name strings, so tier keys and defaultTier must match Tier
 * names exactly.
 */
@Serializable
data class BetterNpcConfig(
    val enabled: Boolean = true,
    val defaultTier: String = Tier.INTERMEDIATE.name,
    val skillMapping: SkillMappingConfig = SkillMappingConfig(),
    // Per-className tier override.
    val classTiers: Map<String, String> = emptyMap(),
    val doublesMode: String = "ENGINE",
    val debug: DebugConfig = DebugConfig(),
    val tiers: Map<String, TierProfileConfig> = defaultTiers(),
) {
    companion object {
        /**
         * The unnamed arguments bind by position in TierProfileConfig's constructor. Reordering
         * its Boolean or String parameters would still compile and silently shift these values.
         * Across the tiers, epsilon falls 0.3 → 0.1 → 0.02 → 0.0 and deadlineMs grows 5 → 5
         * → 10 → 25. Only COMPETITIVE gets searchDepth 1.
         */
        fun defaultTiers(): Map<String, TierProfileConfig> = mapOf(
            Tier.BEGINNER.name to TierProfileConfig(
                epsilon = 0.3,
                badMoveFilter = false,
                useTypeEffectiveness = false,
                koAnalysis = false,
                switchPolicy = SwitchPolicy.NEVER.name,
                sendInPolicy = SendInPolicy.PARTY_ORDER.name,
                searchDepth = 0,
                deadlineMs = 5L,
                false,
                "BASE_ONLY",
                false,
                false,
            ),
            Tier.INTERMEDIATE.name to TierProfileConfig(
                epsilon = 0.1,
                badMoveFilter = true,
                useTypeEffectiveness = true,
                koAnalysis = true,
                switchPolicy = SwitchPolicy.HARD_COUNTER_ONLY.name,
                sendInPolicy = SendInPolicy.FIRST_VIABLE.name,
                searchDepth = 0,
                deadlineMs = 5L,
                false,
                "IV31_EV0",
                false,
                false,
            ),
            Tier.ADVANCED.name to TierProfileConfig(
                epsilon = 0.02,
                badMoveFilter = true,
                useTypeEffectiveness = true,
                koAnalysis = true,
                switchPolicy = SwitchPolicy.CONSERVATIVE.name,
                sendInPolicy = SendInPolicy.BEST_MATCHUP.name,
                searchDepth = 0,
                deadlineMs = 10L,
                false,
                "IV31_EV85",
                false,
                pivotAwareness = true,
            ),
            Tier.COMPETITIVE.name to TierProfileConfig(
                epsilon = 0.0,
                badMoveFilter = true,
                useTypeEffectiveness = true,
                koAnalysis = true,
                switchPolicy = SwitchPolicy.PREDICTIVE.name,
                sendInPolicy = SendInPolicy.WINCON_AWARE.name,
                searchDepth = 1,
                deadlineMs = 25L,
                acePreservation = true,
                "PESSIMISTIC",
                false,
                pivotAwareness = true,
            ),
        )
    }
}
