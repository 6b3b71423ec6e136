package com.cobblemon.mod.common.battles

import com.cobblemon.mod.common.api.battles.model.PokemonBattle
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor
import com.cobblemon.mod.common.battles.interpreter.ContextManager
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon

/** Stand-in for one side of a battle: its actors, their slots and the side's contexts. */
class BattleSide(val actors: List<BattleActor>) {
    lateinit var battle: PokemonBattle
    val contextManager = ContextManager()
    val activePokemon: List<ActiveBattlePokemon> get() = actors.flatMap { it.activePokemon }
    val oppositeSide: BattleSide get() = if (this === battle.side1) battle.side2 else battle.side1
}

/** Stand-in for a slot on the field; [pnx] names it in the protocol, e.g. `p2a`. */
class ActiveBattlePokemon(val actor: BattleActor, private val slot: Int) {
    var battlePokemon: BattlePokemon? = null
    val pnx: String get() = "p${if (actor.side === actor.side.battle.side1) 1 else 2}${'a' + slot}"

    fun isAllied(other: ActiveBattlePokemon): Boolean = actor.side === other.actor.side
}
