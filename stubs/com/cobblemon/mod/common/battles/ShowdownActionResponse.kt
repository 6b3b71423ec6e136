package com.cobblemon.mod.common.battles

import java.util.UUID

/** Stand-in for an answer to a battle request; the battle refuses one that is not valid. */
sealed class ShowdownActionResponse {
    abstract fun isValid(activeBattlePokemon: ActiveBattlePokemon, showdownMoveSet: ShowdownMoveset?, forceSwitch: Boolean): Boolean
}

/** Use an offered move with PP left, not disabled, aimed at one of its targets if aimed at all. */
data class MoveActionResponse(val moveName: String, val targetPnx: String? = null) : ShowdownActionResponse() {
    override fun isValid(activeBattlePokemon: ActiveBattlePokemon, showdownMoveSet: ShowdownMoveset?, forceSwitch: Boolean): Boolean {
        if (forceSwitch) return false
        val move = showdownMoveSet?.moves?.firstOrNull { it.id == moveName } ?: return false
        if (move.disabled || move.pp <= 0) return false
        return targetPnx == null || move.getTargets(activeBattlePokemon)?.any { it.pnx == targetPnx } == true
    }
}

/** Bring in a living party member of the same actor that is not on the field. */
data class SwitchActionResponse(val newPokemonId: UUID) : ShowdownActionResponse() {
    override fun isValid(activeBattlePokemon: ActiveBattlePokemon, showdownMoveSet: ShowdownMoveset?, forceSwitch: Boolean): Boolean {
        val actor = activeBattlePokemon.actor
        val pokemon = actor.pokemonList.firstOrNull { it.uuid == newPokemonId } ?: return false
        return pokemon.health > 0 && actor.activePokemon.none { it.battlePokemon?.uuid == newPokemonId }
    }
}

data object PassActionResponse : ShowdownActionResponse() {
    override fun isValid(activeBattlePokemon: ActiveBattlePokemon, showdownMoveSet: ShowdownMoveset?, forceSwitch: Boolean) = true
}
