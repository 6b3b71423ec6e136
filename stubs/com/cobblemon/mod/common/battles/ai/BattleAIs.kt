/*
 * The skilled AI here ignores its skill and picks the usable move with the highest base power from
 * the move registry. It has no type matchups, damage estimates or voluntary switches, while the
 * Pokémon mod's skilled AI weighs such factors.
 */
package com.cobblemon.mod.common.battles.ai

import com.cobblemon.mod.common.api.battles.model.PokemonBattle
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI
import com.cobblemon.mod.common.api.moves.Moves
import com.cobblemon.mod.common.battles.ActiveBattlePokemon
import com.cobblemon.mod.common.battles.BattleSide
import com.cobblemon.mod.common.battles.InBattleMove
import com.cobblemon.mod.common.battles.MoveActionResponse
import com.cobblemon.mod.common.battles.PassActionResponse
import com.cobblemon.mod.common.battles.ShowdownActionResponse
import com.cobblemon.mod.common.battles.ShowdownMoveset
import com.cobblemon.mod.common.battles.SwitchActionResponse
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon

/** Stand-in for the Pokémon mod's random AI: a random usable move at a random foe, or a random replacement. */
class RandomBattleAI : BattleAI {
    override fun choose(
        activeBattlePokemon: ActiveBattlePokemon,
        battle: PokemonBattle,
        aiSide: BattleSide,
        moveset: ShowdownMoveset?,
        forceSwitch: Boolean,
    ): ShowdownActionResponse {
        if (forceSwitch) return switchTo(bench(activeBattlePokemon).randomOrNull())
        val move = usable(moveset).randomOrNull() ?: return PassActionResponse
        return MoveActionResponse(move.id, foes(move, activeBattlePokemon).randomOrNull()?.pnx)
    }
}

/** Stand-in for the Pokémon mod's skilled AI: its most powerful usable move at the first foe, or the first replacement. */
class StrongBattleAI(val skill: Int) : BattleAI {
    override fun choose(
        activeBattlePokemon: ActiveBattlePokemon,
        battle: PokemonBattle,
        aiSide: BattleSide,
        moveset: ShowdownMoveset?,
        forceSwitch: Boolean,
    ): ShowdownActionResponse {
        if (forceSwitch) return switchTo(bench(activeBattlePokemon).firstOrNull())
        val move = usable(moveset).maxByOrNull { Moves.getByName(it.id)?.power ?: 0.0 } ?: return PassActionResponse
        return MoveActionResponse(move.id, foes(move, activeBattlePokemon).firstOrNull()?.pnx)
    }
}

private fun bench(active: ActiveBattlePokemon) =
    active.actor.pokemonList.filter { bp -> bp.health > 0 && active.actor.activePokemon.none { it.battlePokemon === bp } }

private fun usable(moveset: ShowdownMoveset?) = moveset?.moves.orEmpty().filter { !it.disabled && it.pp > 0 }

private fun foes(move: InBattleMove, active: ActiveBattlePokemon) =
    move.getTargets(active).orEmpty().filterNot { it.isAllied(active) }

private fun switchTo(replacement: BattlePokemon?) =
    replacement?.let { SwitchActionResponse(it.uuid) } ?: PassActionResponse
