package com.cobblemon.mod.common.api.battles.model.actor

import com.cobblemon.mod.common.api.battles.model.ai.BattleAI
import com.cobblemon.mod.common.battles.ActiveBattlePokemon
import com.cobblemon.mod.common.battles.InBattleMove
import com.cobblemon.mod.common.battles.ShowdownActionResponse
import com.cobblemon.mod.common.battles.ShowdownMoveset
import com.cobblemon.mod.common.net.messages.client.battle.BattleHealthChangePacket
import com.cobblemon.mod.common.pokemon.Pokemon
import dev.calnerix.cobblemonbetternpc.mixin.AIBattleActorAccessor

/**
 * Stand-in for an actor whose moves a [BattleAI] picks. It implements the mod's accessor as the
 * class does once the mod's mixin is applied.
 */
open class AIBattleActor(party: List<Pokemon>, private var battleAI: BattleAI) : BattleActor(party), AIBattleActorAccessor {
    override fun `betternpc$getBattleAI`(): BattleAI = battleAI

    override fun `betternpc$setBattleAI`(battleAI: BattleAI) {
        this.battleAI = battleAI
    }

    /**
     * Answers the battle's request for [active]: the moveset offers the Pokémon's moves, and a
     * forced switch (after a faint) offers none. The battle refuses an answer that is not valid.
     */
    fun choose(active: ActiveBattlePokemon, forceSwitch: Boolean): ShowdownActionResponse {
        val moveset = if (forceSwitch) null else active.battlePokemon?.let { bp ->
            ShowdownMoveset(bp.effectedPokemon.moveSet.moves.map { InBattleMove(it.name, it.currentPp, it.template.target) })
        }
        return battleAI.choose(active, side.battle, side, moveset, forceSwitch).also {
            check(it.isValid(active, moveset, forceSwitch)) { "the battle refuses $it" }
        }
    }

    fun onHealthChange(packet: BattleHealthChangePacket) = battleAI.onHealthChange(packet)
}
