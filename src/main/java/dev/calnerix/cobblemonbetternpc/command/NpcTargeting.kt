package dev.calnerix.cobblemonbetternpc.command

import com.cobblemon.mod.common.entity.npc.NPCEntity
import net.minecraft.server.level.ServerPlayer

/**
 * Crosshair-style entity targeting for the NPC commands.
 *
 * [lookedAt] picks the NPC whose slightly inflated bounding box the player's
 * view ray intersects, nearest hit wins, within [RANGE] blocks.
 */
object NpcTargeting {
    /** Max crosshair range in blocks. */
    private const val RANGE: Double = 10.0

    /** The [NPCEntity] the player is looking at within [RANGE], or null. */
    fun lookedAt(player: ServerPlayer): NPCEntity? {
        val eye = player.eyePosition
        val view = player.getViewVector(1.0f)
        // Because getViewVector is a unit vector, this end point lies exactly RANGE blocks from
        // the eye along the view.
        val reach = eye.add(view.scale(RANGE))
        // This is a coarse query box spanning the whole ray, padded by 1 block so NPCs at its edge
        // are fetched. The exact test is the clip against each NPC's box.
        val scanBox = player.boundingBox.expandTowards(view.scale(RANGE)).inflate(1.0)

        var best: NPCEntity? = null
        var bestDistance = Double.MAX_VALUE
        player.level().getEntitiesOfClass(NPCEntity::class.java, scanBox).forEach { npc ->
            val hit = npc.boundingBox.inflate(0.3).clip(eye, reach)
            if (hit.isPresent) {
                // Squared distance from the eye to the entry point is enough to pick the nearest
                // hit and skips a square root.
                val distance = eye.distanceToSqr(hit.get())
                if (distance < bestDistance) {
                    bestDistance = distance
                    best = npc
                }
            }
        }
        // Returns null when no NPC's box crosses the ray within range.
        return best
    }
}
