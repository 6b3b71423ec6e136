package com.cobblemon.mod.common.api.battles.model.actor

import com.cobblemon.mod.common.battles.ActiveBattlePokemon
import com.cobblemon.mod.common.battles.BattleSide
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon
import com.cobblemon.mod.common.pokemon.Pokemon

/** Stand-in for a battle participant: its party and the slots it holds on the field. */
open class BattleActor(party: List<Pokemon>) {
    val pokemonList: List<BattlePokemon> = party.map { BattlePokemon(it) }
    var activePokemon: List<ActiveBattlePokemon> = emptyList()
    lateinit var side: BattleSide
}
