/*
 * Turns live Cobblemon battle state into a BattleSnapshot for the AI engine. build gathers both
 * sides' active and non-fainted bench Pokemon into MonState records and takes field and side
 * conditions from ContextReader and move data from MoveLookup. The AI's own Pokemon are read with
 * full knowledge. Opponents go through opponentMon, which shows true stats only under an
 * omniscient TierProfile; otherwise it estimates them and limits ability, item and moves to what
 * BattleMemory has recorded. Most reads are wrapped in runCatching with fallback values, so a
 * failing lookup gives a default instead of aborting the snapshot.
 */
package dev.calnerix.cobblemonbetternpc.ai.adapter

import com.cobblemon.mod.common.api.battles.model.PokemonBattle
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor
import com.cobblemon.mod.common.api.moves.Moves
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.battles.ActiveBattlePokemon
import com.cobblemon.mod.common.battles.BattleSide
import com.cobblemon.mod.common.battles.ShowdownMoveset
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon
import com.cobblemon.mod.common.pokemon.Pokemon

import dev.calnerix.cobblemonbetternpc.ai.engine.calc.StatCalculator
import dev.calnerix.cobblemonbetternpc.ai.engine.knowledge.BattleMemory
import dev.calnerix.cobblemonbetternpc.ai.engine.knowledge.StatEstimator
import dev.calnerix.cobblemonbetternpc.ai.engine.model.BattleSnapshot
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MonState
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveInfo
import dev.calnerix.cobblemonbetternpc.ai.engine.model.SideState
import dev.calnerix.cobblemonbetternpc.ai.engine.model.StatBlock
import dev.calnerix.cobblemonbetternpc.ai.engine.model.TypeId
import dev.calnerix.cobblemonbetternpc.ai.engine.profile.TierProfile

import kotlin.math.roundToInt

import net.minecraft.core.registries.BuiltInRegistries

/**
 * Stateless: every call works only from its arguments, so it can be shared freely.
 */
internal object BattleSnapshotFactory {
    /**
     * Pure read of the battle; memory is only queried, never updated. A null moveset gives no
     * legal moves and trapped = false.
     */
    fun build(
        activeBattlePokemon: ActiveBattlePokemon,
        battle: PokemonBattle,
        aiSide: BattleSide,
        moveset: ShowdownMoveset?,
        forceSwitch: Boolean,
        memory: BattleMemory,
        profile: TierProfile,
    ): BattleSnapshot {
        // A format that throws when read is treated as singles, with one slot per actor.
        val slotsPerActor = runCatching { battle.format.battleType.slotsPerActor }.getOrDefault(1)
        val myActor = activeBattlePokemon.actor

        // Slots with no battlePokemon are dropped, so indexes here count only filled slots, not
        // raw slot positions.
        val myPairs = aiSide.activePokemon.mapNotNull { abp -> abp.battlePokemon?.let { abp to it } }
        // If the acting Pokemon is not among the filled slots, index 0 is used rather than -1.
        val myActiveIndex = myPairs.indexOfFirst { it.first == activeBattlePokemon }.coerceAtLeast(0)
        val myActive = myPairs.map { (abp, bp) -> ownMon(bp, partyIndexOf(abp.actor, bp), active = true) }
        val myActiveUuids = myPairs.map { it.second.uuid }.toSet()
        // The bench is taken from the acting actor's party only, while the opponent bench below is
        // merged across every actor on that side. Fainted members (health 0) and those already
        // active are excluded by uuid.
        val myBench = myActor.pokemonList
            .filter { bp -> bp.uuid !in myActiveUuids && bp.health > 0 }
            .map { bp -> ownMon(bp, partyIndexOf(myActor, bp), active = false) }

        val oppSide = aiSide.oppositeSide
        val oppPairs = oppSide.activePokemon.mapNotNull { abp -> abp.battlePokemon?.let { abp to it } }
        val oppActive = oppPairs.map { (abp, bp) ->
            opponentMon(bp, partyIndexOf(abp.actor, bp), active = true, memory, profile)
        }
        val oppActiveUuids = oppPairs.map { it.second.uuid }.toSet()
        // Each opposing actor's party is filtered against the combined set of active uuids from
        // all opposing actors.
        val oppBench = oppSide.actors.flatMap { actor ->
            actor.pokemonList
                .filter { bp -> bp.uuid !in oppActiveUuids && bp.health > 0 }
                .map { bp -> opponentMon(bp, partyIndexOf(actor, bp), active = false, memory, profile) }
        }

        val legalMoves = moveset?.moves?.map { MoveLookup.toMoveInfo(it) }.orEmpty()

        return BattleSnapshot(
            turn = battle.turn,
            slotsPerActor = slotsPerActor,
            field = ContextReader.fieldState(battle),
            mySide = sideState(myActive, myBench, ContextReader.sideConditions(aiSide)),
            oppSide = sideState(oppActive, oppBench, ContextReader.sideConditions(oppSide)),
            myActiveIndex = myActiveIndex,
            legalMoves = legalMoves,
            forceSwitch = forceSwitch,
            trapped = moveset?.trapped ?: false,
        )
    }

    private fun sideState(active: List<MonState>, bench: List<MonState>, conditions: SideConditions) = SideState(
        active = active,
        bench = bench,
        stealthRock = conditions.stealthRock,
        spikes = conditions.spikes,
        toxicSpikes = conditions.toxicSpikes,
        stickyWeb = conditions.stickyWeb,
        reflect = conditions.reflect,
        lightScreen = conditions.lightScreen,
        auroraVeil = conditions.auroraVeil,
        tailwind = conditions.tailwind,
    )

    /**
     * Looks up by uuid in the given actor's party; an unknown Pokemon falls back to index 0, the
     * same as the first party member.
     */
    private fun partyIndexOf(actor: BattleActor, bp: BattlePokemon): Int =
        actor.pokemonList.indexOfFirst { it.uuid == bp.uuid }.coerceAtLeast(0)

    /**
     * Full-knowledge view: real ability, item, stats and the current PP of every move. disabled is
     * always false here. The hp stat mirrors maxHealth, floored at 1 so later divisions by max HP
     * are never by zero.
     */
    private fun ownMon(bp: BattlePokemon, partyIndex: Int, active: Boolean): MonState {
        val pokemon = bp.effectedPokemon
        val types = typesOf(pokemon)
        val ability = simplify(pokemon.ability.name)
        val item = itemId(pokemon)
        return MonState(
            uuid = bp.uuid.toString(),
            speciesId = speciesIdOf(pokemon),
            types = types,
            level = pokemon.level,
            stats = StatBlock(
                hp = bp.maxHealth.coerceAtLeast(1),
                atk = ownStat(pokemon, Stats.ATTACK),
                def = ownStat(pokemon, Stats.DEFENCE),
                spa = ownStat(pokemon, Stats.SPECIAL_ATTACK),
                spd = ownStat(pokemon, Stats.SPECIAL_DEFENCE),
                spe = ownStat(pokemon, Stats.SPEED),
            ),
            currentHp = bp.health.coerceAtLeast(0),
            maxHp = bp.maxHealth.coerceAtLeast(1),
            status = ContextReader.status(bp),
            boosts = ContextReader.boosts(bp),
            volatiles = ContextReader.volatiles(bp),
            ability = ability,
            item = item,
            moves = pokemon.moveSet.moves.map { MoveLookup.toMoveInfo(it.name, ppLeft = it.currentPp, disabled = false) },
            isEstimated = false,
            grounded = TypeId.FLYING !in types && ability != "levitate" && item != "airballoon",
            weightKg = weightOf(pokemon),
            partyIndex = partyIndex,
            active = active,
        )
    }

    /**
     * Builds what the AI may know about an opposing Pokemon, with the profile choosing between
     * exact and estimated stats.
     */
    private fun opponentMon(
        bp: BattlePokemon,
        partyIndex: Int,
        active: Boolean,
        memory: BattleMemory,
        profile: TierProfile,
    ): MonState {
        val pokemon = bp.effectedPokemon
        val types = typesOf(pokemon)
        val level = pokemon.level
        val uuidString = bp.uuid.toString()

        val stats: StatBlock
        val maxHp: Int
        val ability: String?
        val item: String?
        if (profile.omniscient) {
            maxHp = bp.maxHealth.coerceAtLeast(1)
            stats = StatBlock(
                hp = maxHp,
                atk = ownStat(pokemon, Stats.ATTACK),
                def = ownStat(pokemon, Stats.DEFENCE),
                spa = ownStat(pokemon, Stats.SPECIAL_ATTACK),
                spd = ownStat(pokemon, Stats.SPECIAL_DEFENCE),
                spe = ownStat(pokemon, Stats.SPEED),
            )
            // Even when omniscient, a value recorded in memory takes priority over the Pokemon's
            // actual ability or item.
            ability = memory.revealedAbility(uuidString) ?: simplify(pokemon.ability.name)
            item = memory.revealedItem(uuidString) ?: itemId(pokemon)
        } else {
            // Without omniscience only species base stats, level and the profile's estimation
            // setting feed the stat block, and ability and item stay null until memory reveals
            // them.
            val bases = StatBlock(
                hp = baseStat(pokemon, Stats.HP),
                atk = baseStat(pokemon, Stats.ATTACK),
                def = baseStat(pokemon, Stats.DEFENCE),
                spa = baseStat(pokemon, Stats.SPECIAL_ATTACK),
                spd = baseStat(pokemon, Stats.SPECIAL_DEFENCE),
                spe = baseStat(pokemon, Stats.SPEED),
            )
            stats = StatEstimator.estimate(bases, level, profile.statEstimation)
            maxHp = stats.hp.coerceAtLeast(1)
            ability = memory.revealedAbility(uuidString)
            item = memory.revealedItem(uuidString)
        }

        // Only the HP fraction is treated as visible; scale it onto the (possibly estimated) max HP.
        val ratio = if (bp.maxHealth > 0) (bp.health.toDouble() / bp.maxHealth.toDouble()) else 0.0
        // Example: true health 37/150 with an estimated maxHp of 200 gives ratio 0.2467, so 49.3
        // rounds to 49.
        val approxHp = (maxHp * ratio).roundToInt().coerceIn(0, maxHp)
        // A living Pokemon whose scaled HP rounds to 0 (e.g. 1/400 on maxHp 100 gives 0.25, which
        // rounds to 0) is kept at 1, so only real faints read as 0.
        val hp = if (bp.health > 0) approxHp.coerceAtLeast(1) else 0

        return MonState(
            uuid = uuidString,
            speciesId = speciesIdOf(pokemon),
            types = types,
            level = level,
            stats = stats,
            currentHp = hp,
            maxHp = maxHp,
            status = ContextReader.status(bp),
            boosts = ContextReader.boosts(bp),
            volatiles = ContextReader.volatiles(bp),
            ability = ability,
            item = item,
            moves = revealedMoveInfos(uuidString, memory),
            isEstimated = !profile.omniscient,
            grounded = TypeId.FLYING !in types && ability != "levitate" && item != "airballoon",
            weightKg = weightOf(pokemon),
            partyIndex = partyIndex,
            active = active,
        )
    }

    /**
     * Names that Moves.getByName cannot resolve, or that throw, are dropped. ppLeft is the
     * template's pp, so revealed moves are treated as having full PP.
     */
    private fun revealedMoveInfos(uuidString: String, memory: BattleMemory): List<MoveInfo> =
        memory.revealedMoves(uuidString).mapNotNull { name ->
            runCatching { Moves.getByName(name) }.getOrNull()
                ?.let { MoveLookup.toMoveInfo(name, ppLeft = it.pp, disabled = false) }
        }

    /**
     * The calculated stat is preferred. If it throws or is not positive, the stat is rebuilt from
     * base stat, level and nature, with IV 31 and EV 0 as defaults when those reads fail.
     */
    private fun ownStat(pokemon: Pokemon, stat: Stats): Int {
        val calculated = runCatching { pokemon.getStat(stat) }.getOrDefault(0)
        if (calculated > 0) return calculated
        val iv = runCatching { pokemon.ivs.getOrDefault(stat) }.getOrDefault(31)
        val ev = runCatching { pokemon.evs.getOrDefault(stat) }.getOrDefault(0)
        return StatCalculator.otherStat(baseStat(pokemon, stat), iv, ev, pokemon.level, natureMultiplier(pokemon, stat))
    }

    /**
     * A species whose base stat cannot be read counts as 50.
     */
    private fun baseStat(pokemon: Pokemon, stat: Stats): Int =
        runCatching { pokemon.species.baseStats[stat] }.getOrNull() ?: 50

    /**
     * A nature that raises and lowers the same stat is neutral, so that case is checked before the
     * single-direction ones.
     */
    private fun natureMultiplier(pokemon: Pokemon, stat: Stats): Double {
        val nature = runCatching { pokemon.nature }.getOrNull() ?: return 1.0
        val up = runCatching { nature.increasedStat }.getOrNull()
        val down = runCatching { nature.decreasedStat }.getOrNull()
        return when {
            up == stat && down == stat -> 1.0
            up == stat -> 1.1
            down == stat -> 0.9
            else -> 1.0
        }
    }

    /**
     * Type names that TypeId does not recognise are skipped. An empty result becomes NORMAL, so
     * every MonState has at least one type.
     */
    private fun typesOf(pokemon: Pokemon): List<TypeId> {
        val types = runCatching {
            pokemon.types.mapNotNull { TypeId.fromName(it.name) }
        }.getOrDefault(emptyList())
        return types.ifEmpty { listOf(TypeId.NORMAL) }
    }

    /**
     * Prefers the showdown id; otherwise the simplified registry path is used.
     */
    private fun speciesIdOf(pokemon: Pokemon): String =
        runCatching { pokemon.species.showdownId() }.getOrNull() ?: simplify(pokemon.species.resourceIdentifier.path)

    /**
     * An empty stack, a failed registry lookup or a path that simplifies to nothing all yield
     * null, meaning no item. A path like "air_balloon" becomes "airballoon".
     */
    private fun itemId(pokemon: Pokemon): String? {
        val stack = runCatching { pokemon.heldItem() }.getOrNull() ?: return null
        if (stack.isEmpty) return null
        val path = runCatching { BuiltInRegistries.ITEM.getKey(stack.item).path }.getOrNull() ?: return null
        return simplify(path).ifEmpty { null }
    }

    /**
     * Species weight is divided by 10 to give kilograms. A failed read gives 500.0, which becomes
     * 50.0 kg. The 0.1 floor keeps the value positive.
     */
    private fun weightOf(pokemon: Pokemon): Double =
        (runCatching { pokemon.species.weight.toDouble() }.getOrDefault(500.0) / 10.0).coerceAtLeast(0.1)

    /**
     * Lowercases and keeps only letters and digits, e.g. "Air Balloon" becomes "airballoon".
     */
    private fun simplify(value: String): String = value.lowercase().filter { it.isLetterOrDigit() }
}
