package com.cobblemon.mod.common.api.battles.interpreter

/** Stand-in for a battle context: one effect in play (weather, hazard, boost, ...) by protocol id. */
class BattleContext(val id: String, val type: Type) {
    enum class Type { WEATHER, TERRAIN, ROOM, GRAVITY, HAZARD, SCREEN, TAILWIND, BOOST, UNBOOST, STATUS, VOLATILE }
}
