package dev.calnerix.cobblemonbetternpc.tier

import com.cobblemon.mod.common.entity.npc.NPCEntity

/**
 * Per-NPC override hook. The default provider knows nothing and returns `null`;
 * another provider can be swapped in at runtime.
 */
object TierOverrides {
    /**
     * Volatile so a provider set on one thread is seen by others.
     */
    @Volatile
    var provider: (NPCEntity) -> Tier? = { null }

    fun get(npc: NPCEntity): Tier? = provider(npc)
}
