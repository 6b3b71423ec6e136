package com.cobblemon.mod.common.api.moves

import com.cobblemon.mod.common.pokemon.ElementalType
import java.util.concurrent.ConcurrentHashMap

/** Stand-in for the Pokémon mod's move registry, filled by the host; names are protocol ids. */
object Moves {
    private val byName = ConcurrentHashMap<String, MoveTemplate>()

    fun register(template: MoveTemplate) {
        byName[template.name] = template
    }

    fun getByName(name: String): MoveTemplate? = byName[name.lowercase()]
}

/** A move's static data; an accuracy of -1 means it never misses. */
class MoveTemplate(
    val name: String,
    val elementalType: ElementalType,
    val damageCategory: DamageCategory,
    val power: Double,
    val accuracy: Double,
    val priority: Int,
    val target: MoveTarget,
    val pp: Int,
)

enum class DamageCategory { PHYSICAL, SPECIAL, STATUS }

/** Protocol target names of the moves the host and tests use. */
@Suppress("EnumEntryName")
enum class MoveTarget { normal, self, any, allAdjacent, allAdjacentFoes, adjacentFoe, adjacentAlly, adjacentAllyOrSelf }
