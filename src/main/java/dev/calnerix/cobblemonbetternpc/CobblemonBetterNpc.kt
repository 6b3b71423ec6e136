package dev.calnerix.cobblemonbetternpc

import com.cobblemon.mod.common.entity.npc.NPCEntity
import dev.calnerix.cobblemonbetternpc.ai.engine.util.EngineWarmup
import dev.calnerix.cobblemonbetternpc.battle.BattleAIInjector
import dev.calnerix.cobblemonbetternpc.config.ConfigManager
import dev.calnerix.cobblemonbetternpc.platform.PlatformContext
import dev.calnerix.cobblemonbetternpc.tier.TierOverrides
import dev.calnerix.cobblemonbetternpc.tier.TierStore
import net.minecraft.server.level.ServerLevel
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Entry point do mod: recebe o [PlatformContext] e inicializa config,
 * override de tier, injeção de AI e warmup do engine.
 */
object CobblemonBetterNpc {
    const val MOD_ID = "cobblemon_better_npc"
    val LOGGER: Logger = LoggerFactory.getLogger("CobblemonBetterNpc")

    /**
     * Volatile so a thread other than the one running init sees the assigned context.
     */
    @Volatile
    var platform: PlatformContext? = null
        private set

    fun init(context: PlatformContext) {
        this.platform = context
        ConfigManager.load(context.configDir)

        TierOverrides.provider = { npc: NPCEntity ->
            // Tier salvo por UUID do NPC; só disponível no lado do servidor.
            val level = npc.level() as? ServerLevel
            val server = level?.server
            // Yields null on a non-server level or when no tier is stored for this NPC's UUID.
            server?.let { TierStore.get(it)[npc.uuid] }
        }

        BattleAIInjector.register()

        // Aquece o engine em background.
        EngineWarmup.runAsync()

        // Reached only if every step above returned without throwing.
        LOGGER.info("Cobblemon Better NPC {} initialized", context.modVersion)
    }
}
