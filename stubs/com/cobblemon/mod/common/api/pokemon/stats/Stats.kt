package com.cobblemon.mod.common.api.pokemon.stats

/** Stand-in for the Pokémon mod's stat keys. */
enum class Stats { HP, ATTACK, DEFENCE, SPECIAL_ATTACK, SPECIAL_DEFENCE, SPEED }
