/*
 * Translates Cobblemon battle context state into the engine's model types: field weather and
 * terrain, per-side hazards and screens, stat stages, major status and a few volatile flags. Each
 * public function reads a ContextManager from the battle, side or battle Pokemon and gets the
 * lowercased ids of active contexts through the private ids helper. It then maps known ids to enum
 * values, flags or counts. Unknown ids become NONE, false or zero, and a failed read returns the
 * default model object. No state is kept between calls.
 */
package dev.calnerix.cobblemonbetternpc.ai.adapter

import com.cobblemon.mod.common.api.battles.interpreter.BattleContext.Type
import com.cobblemon.mod.common.api.battles.model.PokemonBattle
import com.cobblemon.mod.common.battles.BattleSide
import com.cobblemon.mod.common.battles.interpreter.ContextManager
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon
import dev.calnerix.cobblemonbetternpc.ai.engine.model.Boosts
import dev.calnerix.cobblemonbetternpc.ai.engine.model.FieldState
import dev.calnerix.cobblemonbetternpc.ai.engine.model.StatusCondition
import dev.calnerix.cobblemonbetternpc.ai.engine.model.Terrain
import dev.calnerix.cobblemonbetternpc.ai.engine.model.VolatileFlags
import dev.calnerix.cobblemonbetternpc.ai.engine.model.Weather

/**
 * Lê o estado de campo, lados e stats voláteis do BattleSide/Pokemon para o
 * formato do nosso engine.
 *
 * `side.contextManager` e `bp.contextManager` são o ponto de acesso; os ids
 * dos contextos ativos de cada tipo são comparados em minúsculas.
 * Qualquer falha de leitura resulta no estado padrão.
 */
object ContextReader {

    fun fieldState(battle: PokemonBattle): FieldState {
        // If reading the battle's context manager throws or yields null, every field value falls
        // back to the FieldState defaults.
        val cm = runCatching { battle.contextManager }.getOrNull() ?: return FieldState()

        // lastOrNull means the final weather id in the list decides when several are present, so
        // ["sandstorm", "raindance"] gives RAIN.
        val weatherToken = ids(cm, Type.WEATHER).lastOrNull()
        val weather = when (weatherToken) {
            "raindance", "primordialsea" -> Weather.RAIN
            "sunnyday", "desolateland"    -> Weather.SUN
            "sandstorm"                   -> Weather.SAND
            "hail", "snow", "snowscape"   -> Weather.SNOW
            else                          -> Weather.NONE
        }

        val terrainToken = ids(cm, Type.TERRAIN).lastOrNull()
        val terrain = when (terrainToken) {
            "electricterrain" -> Terrain.ELECTRIC
            "grassyterrain"   -> Terrain.GRASSY
            "psychicterrain"  -> Terrain.PSYCHIC
            "mistyterrain"    -> Terrain.MISTY
            else              -> Terrain.NONE
        }

        // Trick Room needs its exact id among ROOM contexts, while any GRAVITY context at all
        // counts as gravity.
        val trickRoom = ids(cm, Type.ROOM).any { it == "trickroom" }
        val gravity   = ids(cm, Type.GRAVITY).isNotEmpty()

        return FieldState(weather, terrain, trickRoom, gravity)
    }

    fun sideConditions(side: BattleSide): SideConditions {
        val cm = runCatching { side.contextManager }.getOrNull() ?: return SideConditions()

        val hazards = ids(cm, Type.HAZARD)
        val screens = ids(cm, Type.SCREEN)

        // Layers are counted by repeated ids and then clamped, so four "spikes" entries give 3 and
        // three "toxicspikes" entries give 2.
        return SideConditions(
            stealthRock = hazards.contains("stealthrock"),
            spikes = hazards.count { it == "spikes" }.coerceIn(0, 3),
            toxicSpikes = hazards.count { it == "toxicspikes" }.coerceIn(0, 2),
            stickyWeb = hazards.contains("stickyweb"),
            reflect = screens.contains("reflect"),
            lightScreen = screens.contains("lightscreen"),
            auroraVeil = screens.contains("auroraveil"),
            tailwind = ids(cm, Type.TAILWIND).isNotEmpty()
        )
    }

    fun boosts(bp: BattlePokemon): Boosts {
        val cm = runCatching { bp.contextManager }.getOrNull() ?: return Boosts()

        // Contamos ocorrências líquidas de cada id como estágio.
        val up   = ids(cm, Type.BOOST).groupingBy { it }.eachCount()
        // Each BOOST occurrence of an id counts as one stage up and each UNBOOST occurrence as one
        // stage down.
        val down = ids(cm, Type.UNBOOST).groupingBy { it }.eachCount()

        // Sums up-counts for the stat name and its aliases, subtracts the matching down-counts,
        // and clamps to the range -6..6. For example, "accuracy" boosted twice, "acc" boosted once
        // and "accuracy" unboosted once gives 3 - 1 = 2, while eight "atk" boosts give 6.
        fun net(stat: String, vararg alt: String): Int {
            var s = up[stat] ?: 0
            alt.forEach { s += up[it] ?: 0 }
            var d = down[stat] ?: 0
            alt.forEach { d += down[it] ?: 0 }
            return (s - d).coerceIn(-6, +6)
        }

        return Boosts(
            atk   = net("atk"),
            def   = net("def"),
            spa   = net("spa"),
            spd   = net("spd"),
            spe   = net("spe"),
            acc   = net("accuracy", "acc"),
            eva   = net("evasion", "eva")
        )
    }

    fun status(bp: BattlePokemon): StatusCondition {
        // The id is lowercased before matching, and null or any unlisted id gives NONE.
        fun pick(id: String?): StatusCondition = when (id?.lowercase()) {
            "brn", "burn"            -> StatusCondition.BURN
            "par", "paralysis"       -> StatusCondition.PARALYSIS
            "psn", "poison"          -> StatusCondition.POISON
            "tox", "toxic", "badlypoisoned" -> StatusCondition.TOXIC
            "slp", "sleep"           -> StatusCondition.SLEEP
            "frz", "freeze", "frozen"-> StatusCondition.FREEZE
            else                     -> StatusCondition.NONE
        }
        // Tentativa 1: via Pokemon.status (showdownName). Tentativa 2: via STATUS context.
        val fromPokemon = runCatching { bp.effectedPokemon.status?.status?.showdownName }.getOrNull()
        // Only the last STATUS context is read. A null manager or list is caught and becomes null.
        val fromContext = runCatching {
            bp.contextManager.get(Type.STATUS)?.lastOrNull()?.id
        }.getOrNull()
        // The context id is used only when the Pokemon's status name is null or unreadable. A
        // non-null but unlisted name still yields NONE without consulting the context.
        return pick(fromPokemon ?: fromContext)
    }

    fun volatiles(bp: BattlePokemon): VolatileFlags {
        val cm = runCatching { bp.contextManager }.getOrNull() ?: return VolatileFlags()
        // Only confusion, leechseed and substitute are recognised, and every other volatile id is
        // ignored.
        val vols = ids(cm, Type.VOLATILE)
        return VolatileFlags(
            confused = vols.contains("confusion"),
            leechSeed = vols.contains("leechseed"),
            substitute = vols.contains("substitute")
        )
    }

    // --- helper ---

    private fun ids(cm: ContextManager, type: Type): List<String> =
        runCatching { cm.get(type)?.map { it.id.lowercase() } }
            .getOrNull() ?: emptyList()
}
