package com.cobblemon.mod.common.api.battles.interpreter

import com.cobblemon.mod.common.api.moves.MoveTemplate
import com.cobblemon.mod.common.api.moves.Moves

/**
 * Stand-in for one battle protocol line such as `|move|p2a: Name|Thunderbolt|p1a: Other`: [id] is
 * the first field and the arguments are the fields after it, from 0.
 */
class BattleMessage(rawMessage: String) {
    private val fields = rawMessage.removePrefix("|").split("|")
    val id: String = fields.first()

    fun argumentAt(index: Int): String? = fields.getOrNull(index + 1)

    fun moveAt(index: Int): MoveTemplate? =
        argumentAt(index)?.let { Moves.getByName(it.lowercase().filter(Char::isLetterOrDigit)) }
}
