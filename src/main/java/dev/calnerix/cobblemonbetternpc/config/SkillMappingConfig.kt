/*
 * Serializable, enabled-by-default table mapping skill values, held as string keys, to tier names.
 */
package dev.calnerix.cobblemonbetternpc.config

import kotlinx.serialization.Serializable

@Serializable
data class SkillMappingConfig(
    val enabled: Boolean = true,
    val bySkill: Map<String, String> = mapOf(
        "0" to "BEGINNER",
        "1" to "BEGINNER",
        "2" to "INTERMEDIATE",
        "3" to "INTERMEDIATE",
        "4" to "ADVANCED",
        "5" to "COMPETITIVE"
    )
)
