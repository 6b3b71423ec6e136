/*
 * Connects the shared mod code to NeoForge when the mod is constructed. It hands the common init
 * the config directory and mod version, and builds the command tree each time commands are
 * registered. It also drops an NPC's saved tier once that NPC is destroyed on the server.
 */
package dev.calnerix.cobblemonbetternpc.neoforge

import com.cobblemon.mod.common.entity.npc.NPCEntity
import dev.calnerix.cobblemonbetternpc.CobblemonBetterNpc
import dev.calnerix.cobblemonbetternpc.command.BetterNpcCommand
import dev.calnerix.cobblemonbetternpc.platform.PlatformContext
import dev.calnerix.cobblemonbetternpc.tier.TierStore
import net.minecraft.server.level.ServerLevel
import net.neoforged.fml.ModContainer
import net.neoforged.fml.common.Mod
import net.neoforged.fml.loading.FMLPaths
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.RegisterCommandsEvent
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent

@Mod("cobblemon_better_npc")
class CobblemonBetterNpcNeoForge(container: ModContainer) {

    init {
        CobblemonBetterNpc.init(
            PlatformContext(
                configDir = FMLPaths.CONFIGDIR.get(),
                modVersion = container.modInfo.version.toString(),
            ),
        )

        NeoForge.EVENT_BUS.addListener<RegisterCommandsEvent> { event ->
            event.dispatcher.register(BetterNpcCommand.build())
        }

        // Forget the stored tier once an NPC is permanently removed from a server level.
        NeoForge.EVENT_BUS.addListener<EntityLeaveLevelEvent> { event ->
            val entity = event.entity
            val level = event.level
            // Unloads and dimension changes fire this event too; shouldDestroy is true only for
            // killed or discarded entities, so moved NPCs keep their tier, and a null reason
            // counts as not destroyed.
            if (entity is NPCEntity && level is ServerLevel && entity.removalReason?.shouldDestroy() == true) {
                TierStore.get(level.server).remove(entity.uuid)
            }
        }
    }
}
