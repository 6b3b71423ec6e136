package com.cobblemon.mod.common.api

/** Stand-in for the Pokémon mod's event priority; only the level the mod subscribes at. */
enum class Priority { NORMAL }
