package com.cobblemon.mod.common.api.battles.model

import com.cobblemon.mod.common.api.battles.interpreter.BattleMessage
import com.cobblemon.mod.common.battles.ActiveBattlePokemon
import com.cobblemon.mod.common.battles.BattleSide
import com.cobblemon.mod.common.battles.interpreter.ContextManager
import java.util.UUID

/**
 * Stand-in for the Pokémon mod's battle: two sides, the turn, the field's contexts and each
 * Pokémon's last major and minor protocol line. Each actor's first living Pokémon take its slots.
 */
class PokemonBattle(val format: BattleFormat, val side1: BattleSide, val side2: BattleSide) {
    val battleId: UUID = UUID.randomUUID()
    var turn = 1
    val contextManager = ContextManager()
    val majorBattleActions = mutableMapOf<UUID, BattleMessage>()
    val minorBattleActions = mutableMapOf<UUID, BattleMessage>()
    val actors get() = side1.actors + side2.actors

    init {
        for (side in listOf(side1, side2)) {
            side.battle = this
            for (actor in side.actors) {
                actor.side = side
                val living = actor.pokemonList.filter { it.health > 0 }
                actor.activePokemon = List(format.battleType.slotsPerActor) { slot ->
                    ActiveBattlePokemon(actor, slot).also { it.battlePokemon = living.getOrNull(slot) }
                }
            }
        }
    }
}

class BattleFormat(val battleType: BattleType)

enum class BattleType(val slotsPerActor: Int) { SINGLES(1), DOUBLES(2) }
