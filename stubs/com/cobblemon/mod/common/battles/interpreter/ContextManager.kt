package com.cobblemon.mod.common.battles.interpreter

import com.cobblemon.mod.common.api.battles.interpreter.BattleContext

/** Stand-in for the contexts in play on a battle, side or Pokémon, by type. */
class ContextManager {
    private val contexts = mutableMapOf<BattleContext.Type, MutableList<BattleContext>>()

    fun add(context: BattleContext) {
        contexts.getOrPut(context.type) { mutableListOf() } += context
    }

    fun get(type: BattleContext.Type): Collection<BattleContext>? = contexts[type]
}
