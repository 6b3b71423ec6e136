/*
 * Classifies move ids by battle role so other code can ask what a move does without reading its
 * data. Each table is a read-only map or set built once, when the object is first used. Maps pair
 * an id with a detail: a boost weight, an inflicted status, or the weather or terrain it sets.
 * Sets only answer whether an id belongs to a group. An id can sit in more than one table, as
 * chillyreception does in both pivot and weatherSetup, so a caller checking one table does not
 * rule out the others.
 */
package dev.calnerix.cobblemonbetternpc.ai.engine.data

import dev.calnerix.cobblemonbetternpc.ai.engine.model.StatusCondition
import dev.calnerix.cobblemonbetternpc.ai.engine.model.Terrain
import dev.calnerix.cobblemonbetternpc.ai.engine.model.Weather

/**
 * Keys match only by exact string equality with lowercase, unspaced ids such as "swordsdance". An
 * unknown id gives null from a map lookup and false from a set check. sleepInducing must stay
 * declared after statusInflict, because object properties are set up in declaration order; moved
 * above it, the filter would run before statusInflict is assigned. It is filtered once, so with
 * the entries here it holds eight ids, from sleeppowder to lovelykiss. A sleep move added to
 * statusInflict joins it automatically.
 */
object MoveTaxonomy {

    /** Move id -> stat boost count (higher weight = more boosts). */
    val setup: Map<String, Int> = mapOf(
        "swordsdance" to 2,
        "nastyplot" to 2,
        "dragondance" to 2,
        "calmmind" to 2,
        "bulkup" to 2,
        "quiverdance" to 3,
        "shellsmash" to 4,
        "irondefense" to 2,
        "agility" to 2,
        "curse" to 2,
        "growth" to 1,
        "workup" to 2,
        "honeclaws" to 2,
        "coil" to 3,        // +attack, +defense, +accuracy — triple weight
        "victorydance" to 3,
        "tailglow" to 3,
        "cosmicpower" to 2,
        "amnesia" to 2,
        "acidarmor" to 2,
        "cottonguard" to 3,
        "autotomize" to 2,
        "rockpolish" to 2,
        "shiftgear" to 3,
        "howl" to 1,
        "defensecurl" to 1,
        "harden" to 1,
        "withdraw" to 1,
        "meditate" to 1,
    )

    /** Move id -> status it inflicts on the defender. */
    val statusInflict: Map<String, StatusCondition> = mapOf(
        "willowisp" to StatusCondition.BURN,
        "thunderwave" to StatusCondition.PARALYSIS,
        "toxic" to StatusCondition.TOXIC,
        "poisonpowder" to StatusCondition.POISON,
        "sleeppowder" to StatusCondition.SLEEP,
        "spore" to StatusCondition.SLEEP,
        "hypnosis" to StatusCondition.SLEEP,
        "darkvoid" to StatusCondition.SLEEP,
        "glare" to StatusCondition.PARALYSIS,
        "stunspore" to StatusCondition.PARALYSIS,
        "yawn" to StatusCondition.SLEEP,       // delayed sleep
        "sing" to StatusCondition.SLEEP,
        "grasswhistle" to StatusCondition.SLEEP,
        "lovelykiss" to StatusCondition.SLEEP,
        "toxicthread" to StatusCondition.POISON,
    )

    /** Entry hazard moves. */
    val hazards: Set<String> = setOf(
        "stealthrock",
        "spikes",
        "toxicspikes",
        "stickyweb",
    )

    /** Anti-hazard removal — reducing incoming entry hazards. */
    val antiHazards: Set<String> = setOf(
        "rapidspin",
        "defog",
        "tidyup",
        "mortalspin",
    )

    /** Self-recovery moves. */
    val recovery: Set<String> = setOf(
        "recover",
        "roost",
        "softboiled",
        "slackoff",
        "milkdrink",
        "moonlight",
        "morningsun",
        "synthesis",
        "strengthsap",   // heals HP and lowers attack
        "shoreup",       // Sandstorm heal variant
    )

    /** Protection moves. */
    val protect: Set<String> = setOf(
        "protect",
        "detect",
        "kingsshield",
        "spikyshield",
        "banefulbunker",
        "silktrap",
        "burningbulwark",
        "obstruct",
    )

    /** Pivot moves. */
    val pivot: Set<String> = setOf(
        "uturn",
        "voltswitch",
        "flipturn",
        "partingshot",
        "batonpass",
        "teleport",
        "chillyreception",
        "shedtail",
    )

    /** Weather-setting moves. */
    val weatherSetup: Map<String, Weather> = mapOf(
        "raindance" to Weather.RAIN,
        "sunnyday" to Weather.SUN,
        "sandstorm" to Weather.SAND,
        "snowscape" to Weather.SNOW,
        "chillyreception" to Weather.SNOW,
        "hail" to Weather.SNOW,
    )

    /** Terrain-setting moves. */
    val terrainSetup: Map<String, Terrain> = mapOf(
        "electricterrain" to Terrain.ELECTRIC,
        "grassyterrain" to Terrain.GRASSY,
        "mistyterrain" to Terrain.MISTY,
        "psychicterrain" to Terrain.PSYCHIC,
    )

    /** Trick Room setter. */
    val trickRoom: Set<String> = setOf("trickroom")

    /** Anti-boost moves that cancel opponent stat boosts. */
    val antiBoost: Set<String> = setOf(
        "haze",
        "clearsmog",
        "whirlwind",
        "roar",
        "dragontail",
        "circlethrow",
        "spectralthief",
        "topsyturvy",
    )

    /** Self-KO moves. */
    val selfKO: Set<String> = setOf(
        "explosion",
        "selfdestruct",
        "mistyexplosion",
        "finalgambit",
        "healingwish",
        "lunardance",
        "memento",
    )

    /** Moves from [statusInflict] that inflict sleep. */
    val sleepInducing: Set<String> = statusInflict
        .filterValues { it == StatusCondition.SLEEP }
        .keys
}
