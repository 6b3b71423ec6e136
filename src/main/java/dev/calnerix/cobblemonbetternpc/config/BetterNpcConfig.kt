package dev.calnerix.cobblemonbetternpc.config

import kotlinx.serialization.Serializable

/**
 * Missing fields fall back to these defaults when decoding with kotlinx.serialization. Enum-like
 * settings are stored as name strings, so tier keys and defaultTier must match DifficultyTier
 * names exactly.
 */
@Serializable
data class BetterNpcConfig(
    val enabled: Boolean = true,
    val defaultTier: String = DifficultyTier.INTERMEDIATE.name,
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
         * Across the tiers, mistakeRate falls 0.3 → 0.1 → 0.02 → 0.0 and parseBudgetMs grows 5 → 5
         * → 10 → 25. Only COMPETITIVE gets lookaheadDepth 1.
         */
        fun defaultTiers(): Map<String, TierProfileConfig> = mapOf(
            DifficultyTier.BEGINNER.name to TierProfileConfig(
                mistakeRate = 0.3,
                predictOpponentSwitch = false,
                predictDamageTaken = false,
                lookaheadOwnSwitch = false,
                warningFlagUsage = WarningFlagUsage.NEVER.name,
                benchTiming = BenchTiming.PARTY_ORDER.name,
                lookaheadDepth = 0,
                parseBudgetMs = 5L,
                false,
                "BASE_ONLY",
                false,
                false,
            ),
            DifficultyTier.INTERMEDIATE.name to TierProfileConfig(
                mistakeRate = 0.1,
                predictOpponentSwitch = true,
                predictDamageTaken = true,
                lookaheadOwnSwitch = true,
                warningFlagUsage = WarningFlagUsage.HARD_COUNTER_ONLY.name,
                benchTiming = BenchTiming.FIRST_VIABLE.name,
                lookaheadDepth = 0,
                parseBudgetMs = 5L,
                false,
                "IV31_EV0",
                false,
                false,
            ),
            DifficultyTier.ADVANCED.name to TierProfileConfig(
                mistakeRate = 0.02,
                predictOpponentSwitch = true,
                predictDamageTaken = true,
                lookaheadOwnSwitch = true,
                warningFlagUsage = WarningFlagUsage.CONSERVATIVE.name,
                benchTiming = BenchTiming.BEST_MATCHUP.name,
                lookaheadDepth = 0,
                parseBudgetMs = 10L,
                false,
                "IV31_EV85",
                false,
                allowSwitchProtect = true,
            ),
            DifficultyTier.COMPETITIVE.name to TierProfileConfig(
                mistakeRate = 0.0,
                predictOpponentSwitch = true,
                predictDamageTaken = true,
                lookaheadOwnSwitch = true,
                warningFlagUsage = WarningFlagUsage.PREDICTIVE.name,
                benchTiming = BenchTiming.WINCON_AWARE.name,
                lookaheadDepth = 1,
                parseBudgetMs = 25L,
                useSensitivityParescubre = true,
                "PESSIMISTIC",
                false,
                allowSwitchProtect = true,
            ),
        )
    }
}
