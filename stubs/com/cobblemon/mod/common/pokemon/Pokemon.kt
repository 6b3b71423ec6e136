package com.cobblemon.mod.common.pokemon

import com.cobblemon.mod.common.api.moves.MoveTemplate
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.ItemStack
import java.util.UUID

/**
 * Stand-in for one Pokémon: species, level, nature, ability, held item, moves, status and health.
 * IVs are 31 and EVs 0 throughout; stats follow the usual level formula.
 */
class Pokemon(
    val species: Species,
    val level: Int,
    moves: List<MoveTemplate>,
    val ability: Ability = Ability("noability"),
    val nature: Nature = Nature(null, null),
    private val heldItem: ItemStack = ItemStack.EMPTY,
) {
    val uuid: UUID = UUID.randomUUID()
    val ivs = PokemonStats(31)
    val evs = PokemonStats(0)
    val moveSet = MoveSet(moves.map { Move(it, it.pp) })
    val types: List<ElementalType> get() = species.types
    var status: PersistentStatusContainer? = null
    val hp: Int get() = getStat(Stats.HP)
    var currentHealth = hp

    fun heldItem() = heldItem

    fun getStat(stat: Stats): Int {
        val base = species.baseStats.getValue(stat)
        val inner = (2 * base + ivs.getOrDefault(stat) + evs.getOrDefault(stat) / 4) * level / 100
        if (stat == Stats.HP) return inner + level + 10
        val natureFactor = when (stat) {
            nature.increasedStat -> if (nature.decreasedStat == stat) 1.0 else 1.1
            nature.decreasedStat -> 0.9
            else -> 1.0
        }
        return ((inner + 5) * natureFactor).toInt()
    }
}

/** A species; weight is in hectograms, as the game stores it. */
class Species(val name: String, val types: List<ElementalType>, val baseStats: Map<Stats, Int>, val weight: Float) {
    val resourceIdentifier = ResourceLocation("cobblemon", name)

    fun showdownId() = name.lowercase().filter { it.isLetterOrDigit() }
}

class ElementalType(val name: String)

class Ability(val name: String)

class Nature(val increasedStat: Stats?, val decreasedStat: Stats?)

/** One value for every stat (IVs or EVs). */
class PokemonStats(private val value: Int) {
    fun getOrDefault(stat: Stats) = value
}

class MoveSet(val moves: List<Move>)

class Move(val template: MoveTemplate, var currentPp: Int) {
    val name get() = template.name
}

/** A non-volatile status such as `brn` or `par`, by protocol name. */
class PersistentStatusContainer(val status: PersistentStatus)

class PersistentStatus(val showdownName: String)
