package com.cobblemon.mod.common.battles

import com.cobblemon.mod.common.api.moves.MoveTarget

/** Stand-in for the moves a request offers the active Pokémon; trapped forbids a voluntary switch. */
class ShowdownMoveset(val moves: List<InBattleMove>, val trapped: Boolean = false)

/** One offered move; a locked move (e.g. a recharge turn) must be used as it is. */
class InBattleMove(
    val id: String,
    val pp: Int,
    private val target: MoveTarget,
    val disabled: Boolean = false,
    private val locked: Boolean = false,
) {
    fun mustBeUsed(): Boolean = locked

    /** The slots the user may aim this move at, or null when the move takes no chosen target. */
    fun getTargets(user: ActiveBattlePokemon): List<ActiveBattlePokemon>? {
        val foes = user.actor.side.oppositeSide.activePokemon.filter { it.battlePokemon != null }
        val allies = user.actor.side.activePokemon.filter { it !== user && it.battlePokemon != null }
        return when (target) {
            MoveTarget.normal, MoveTarget.any -> foes + allies
            MoveTarget.adjacentFoe -> foes
            MoveTarget.adjacentAlly -> allies
            MoveTarget.adjacentAllyOrSelf -> allies + user
            else -> null
        }
    }
}
