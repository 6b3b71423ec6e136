/*
 * Bundles a resolved tier, the rule that chose it, and its profile.
 */
package dev.calnerix.cobblemonbetternpc.tier

import dev.calnerix.cobblemonbetternpc.ai.engine.profile.TierProfile

data class TierResolution(
    val tier: Tier,
    val source: TierSource,
    val profile: TierProfile,
)
