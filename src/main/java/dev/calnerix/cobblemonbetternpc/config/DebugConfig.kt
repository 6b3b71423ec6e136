/*
 * Serializable debug settings; by default decision logging is off and the per-NPC count is 5.
 */
package dev.calnerix.cobblemonbetternpc.config

import kotlinx.serialization.Serializable

@Serializable
data class DebugConfig(
    val logDecisions: Boolean = false,
    val keepLastDecisionsPerNpc: Int = 5
)
