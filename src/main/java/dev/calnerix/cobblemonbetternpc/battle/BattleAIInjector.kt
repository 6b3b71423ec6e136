/*
 * Replaces the battle AI of NPC actors as a battle starts. register subscribes onBattleStarted.
 * That handler returns at once when the config is disabled; otherwise it hands each NPCBattleActor
 * to wrap inside its own try. wrap reads the current AI through the accessor and resolves a tier.
 * It then resets the NPC's DecisionLog warnings and installs a TieredBattleAI that keeps the
 * previous AI as its delegate. The shared active flag records that this has happened at least
 * once.
 */
package dev.calnerix.cobblemonbetternpc.battle

import com.cobblemon.mod.common.api.Priority
import com.cobblemon.mod.common.api.battles.model.PokemonBattle
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI
import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.cobblemon.mod.common.api.events.battles.BattleStartedEvent
import com.cobblemon.mod.common.entity.npc.NPCBattleActor

import dev.calnerix.cobblemonbetternpc.CobblemonBetterNpc
import dev.calnerix.cobblemonbetternpc.config.ConfigManager
import dev.calnerix.cobblemonbetternpc.mixin.AIBattleActorAccessor
import dev.calnerix.cobblemonbetternpc.tier.TierResolver

/**
 * The core hook: subscribe Cobblemon's BATTLE_STARTED_PRE event, take every
 * NPCBattleActor in the battle, resolve its tier, and swap its BattleAI via
 * AIBattleActorAccessor.
 */
internal object BattleAIInjector {

    /** Set once any battle's AI has been wrapped. */
    @Volatile
    public var active: Boolean = false
        /**
         * Only wrap writes it, and nothing here sets it back to false.
         */
        private set

    public fun register() {
        CobblemonEvents.BATTLE_STARTED_PRE.subscribe(Priority.NORMAL) { onBattleStarted(it) }
    }

    private fun wrap(actor: NPCBattleActor, battle: PokemonBattle) {
        val accessor = actor as AIBattleActorAccessor
        val original = accessor.`betternpc$getBattleAI`()
        // Makes a repeated call for the same actor do nothing, so the original AI is never wrapped
        // twice.
        if (original is TieredBattleAI) return // already wrapped
        // A null resolution leaves the vanilla AI in place and does not log or touch the active
        // flag.
        val resolution = TierResolver.resolve(actor.npc) ?: return
        // Reset before the new AI starts deciding, so its first error or slow decision in this
        // battle warns again.
        DecisionLog.clear(actor.npc.uuid)
        accessor.`betternpc$setBattleAI`(
            TieredBattleAI(
                delegate = original,
                tier = resolution.tier,
                profile = resolution.profile,
                source = resolution.source,
                npcId = actor.npc.uuid,
                npcName = actor.npc.name.string,
            ),
        )
        active = true
        CobblemonBetterNpc.LOGGER.info(
            "Battle {}: NPC '{}' -> tier {} (source: {}, skill {})",
            battle.battleId,
            actor.npc.name.string,
            resolution.tier,
            resolution.source,
            actor.skill,
        )
    }

    private fun onBattleStarted(event: BattleStartedEvent.Pre) {
        if (!ConfigManager.current.enabled) return
        // Never-fail: an unexpected error leaves this battle on its vanilla AI
        // and the battle itself untouched.
        try {
            // Each actor has its own try, so one NPC failing to wrap still lets the other NPCs in
            // the same battle be wrapped.
            event.battle.actors.filterIsInstance<NPCBattleActor>().forEach { actor ->
                try {
                    wrap(actor, event.battle)
                } catch (t: Throwable) {
                    CobblemonBetterNpc.LOGGER.error(
                        "Could not attach tier AI to NPC '{}' ({}); vanilla AI kept for this battle",
                        actor.npc.name.string,
                        actor.npc.uuid,
                        t,
                    )
                }
            }
        } catch (t: Throwable) {
            CobblemonBetterNpc.LOGGER.error("Better NPC battle-start hook failed; vanilla AI kept, battle unaffected", t)
        }
    }
}
