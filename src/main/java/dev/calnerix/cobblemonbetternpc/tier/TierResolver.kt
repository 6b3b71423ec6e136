package dev.calnerix.cobblemonbetternpc.tier

import com.cobblemon.mod.common.entity.npc.NPCEntity
import dev.calnerix.cobblemonbetternpc.config.ConfigManager

/**
 * Resolution order (first match wins):
 * 1. an override set on this live NPC
 * 2. a per-class override
 * 3. the skill mapping
 * 4. the configured default
 *
 * Returns `null` when the mod is disabled or the resolved tier is [Tier.VANILLA]
 * (i.e. the NPC is left untouched).
 */
object TierResolver {

    fun resolve(npc: NPCEntity): TierResolution? {
        val cfg = ConfigManager.current
        if (!cfg.enabled) return null

        entityTier(npc)?.let { return finish(it, TierSource.ENTITY) }

        // Keyed by the NPC class id string. An unparseable name falls through to the next step.
        cfg.classTiers[npc.npc.id.toString()]?.let { name ->
            Tier.parse(name)?.let { return finish(it, TierSource.CLASS) }
        }

        if (cfg.skillMapping.enabled) {
            // The NPC's own skill wins over its class skill. Clamping makes 7 look up "5" and -1
            // look up "0".
            val skill = (npc.skill ?: npc.npc.skill).coerceIn(0, 5)
            cfg.skillMapping.bySkill[skill.toString()]?.let { name ->
                Tier.parse(name)?.let { return finish(it, TierSource.SKILL) }
            }
        }

        Tier.parse(cfg.defaultTier)?.let { return finish(it, TierSource.DEFAULT) }
        // An unparseable default tier leaves the NPC untouched.
        return null
    }

    private fun entityTier(npc: NPCEntity): Tier? = TierOverrides.get(npc)

    private fun finish(tier: Tier, source: TierSource): TierResolution? {
        // VANILLA or a missing profile ends resolution with null. Later steps are not tried.
        if (tier == Tier.VANILLA) return null
        val profile = ConfigManager.profiles[tier] ?: return null
        return TierResolution(tier, source, profile)
    }
}
