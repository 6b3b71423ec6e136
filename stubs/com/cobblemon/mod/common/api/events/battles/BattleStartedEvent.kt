package com.cobblemon.mod.common.api.events.battles

import com.cobblemon.mod.common.api.battles.model.PokemonBattle

/** Stand-in for the Pokémon mod's battle-start events; Pre comes before the first request. */
interface BattleStartedEvent {
    val battle: PokemonBattle

    class Pre(override val battle: PokemonBattle) : BattleStartedEvent
}
