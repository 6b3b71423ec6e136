package com.cobblemon.mod.common.battles.pokemon

import com.cobblemon.mod.common.battles.interpreter.ContextManager
import com.cobblemon.mod.common.pokemon.Pokemon

/** Stand-in for a Pokémon taking part in a battle; its health is the Pokémon's own. */
class BattlePokemon(val effectedPokemon: Pokemon) {
    val uuid get() = effectedPokemon.uuid
    val health get() = effectedPokemon.currentHealth
    val maxHealth get() = effectedPokemon.hp
    val contextManager = ContextManager()
}
