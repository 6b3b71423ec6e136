/*
 * Picks an NPC's battle action by trying a chain of AIs in turn and returning the first answer
 * that comes back without throwing. Engine tiers go through the decision engine first, fed by a
 * snapshot built from the live battle plus a per-instance memory. The memory and random source
 * live as long as this object, so revealed opponent info and the NPC's own switches carry across
 * turns. Failures are logged through a rate-limited error path, and health-change packets are
 * forwarded to the wrapped AIs.
 */
package dev.calnerix.cobblemonbetternpc.battle

import com.cobblemon.mod.common.api.battles.model.PokemonBattle
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI
import com.cobblemon.mod.common.battles.ActiveBattlePokemon
import com.cobblemon.mod.common.battles.BattleSide
import com.cobblemon.mod.common.battles.PassActionResponse
import com.cobblemon.mod.common.battles.ShowdownActionResponse
import com.cobblemon.mod.common.battles.ShowdownMoveset
import com.cobblemon.mod.common.battles.ai.RandomBattleAI
import com.cobblemon.mod.common.battles.ai.StrongBattleAI
import com.cobblemon.mod.common.net.messages.client.battle.BattleHealthChangePacket

import dev.calnerix.cobblemonbetternpc.CobblemonBetterNpc
import dev.calnerix.cobblemonbetternpc.ai.adapter.BattleSnapshotFactory
import dev.calnerix.cobblemonbetternpc.ai.adapter.ResponseMapper
import dev.calnerix.cobblemonbetternpc.ai.adapter.RevealedInfoScanner
import dev.calnerix.cobblemonbetternpc.ai.engine.DecisionEngine
import dev.calnerix.cobblemonbetternpc.ai.engine.doubles.DoublesStrategy
import dev.calnerix.cobblemonbetternpc.ai.engine.knowledge.BattleMemory
import dev.calnerix.cobblemonbetternpc.ai.engine.model.BattleSnapshot
import dev.calnerix.cobblemonbetternpc.ai.engine.model.EngineDecision
import dev.calnerix.cobblemonbetternpc.ai.engine.profile.TierProfile
import dev.calnerix.cobblemonbetternpc.ai.engine.util.Deadline
import dev.calnerix.cobblemonbetternpc.ai.engine.util.EngineRng
import dev.calnerix.cobblemonbetternpc.config.ConfigManager
import dev.calnerix.cobblemonbetternpc.tier.Tier
import dev.calnerix.cobblemonbetternpc.tier.TierSource

import java.util.UUID

/**
 * Wraps the vanilla [BattleAI] with the NPC's own tier delegate and the
 * decision engine layered on top.
 *
 * Decision order for each [choose] call:
 *  1. Engine (engine tiers only): [RevealedInfoScanner] refresh, [BattleSnapshot]
 *     build, [DecisionEngine.decide] under the tier deadline (or
 *     [DoublesStrategy.decide] for doubles when `doublesMode` is ENGINE),
 *     response mapping and validation.
 *  2. [tierDelegate] (Strong/Random, or the vanilla AI for VANILLA), used when
 *     the engine is not applicable, returns nothing, or throws.
 *  3. [delegate] — Cobblemon's original AI, if the tier delegate throws.
 *  4. [lastResort] — a random mover, then [PassActionResponse].
 */
class TieredBattleAI(
    val delegate: BattleAI,
    val tier: Tier,
    val profile: TierProfile,
    val source: TierSource,
    private val npcId: UUID,
    private val npcName: String,
) : BattleAI {

    /** Safety net of last resort — chooses a random move. */
    private val lastResort = RandomBattleAI()

    /** Tier's own fallback AI: Random for BEGINNER, Strong(3) for INTERMEDIATE,
     *  Strong(5) for ADVANCED/COMPETITIVE, and the wrapped AI for VANILLA. */
    private val tierDelegate: BattleAI = when (tier) {
        Tier.BEGINNER -> RandomBattleAI()
        Tier.INTERMEDIATE -> StrongBattleAI(3)
        Tier.ADVANCED, Tier.COMPETITIVE -> StrongBattleAI(5)
        Tier.VANILLA -> delegate
    }

    /** Whether this tier uses the engine: BEGINNER/INTERMEDIATE/ADVANCED/COMPETITIVE. */
    private val engineTier: Boolean = when (tier) {
        Tier.BEGINNER, Tier.INTERMEDIATE, Tier.ADVANCED, Tier.COMPETITIVE -> true
        Tier.VANILLA -> false
    }

    /**
     * Both are created once per instance and handed to every engine and doubles call, so their
     * state carries from turn to turn.
     */
    private val engineRng = EngineRng()
    private val memory = BattleMemory()
    @Volatile private var firstDecisionLogged = false

    override fun choose(
        activeBattlePokemon: ActiveBattlePokemon,
        battle: PokemonBattle,
        aiSide: BattleSide,
        moveset: ShowdownMoveset?,
        forceSwitch: Boolean,
    ): ShowdownActionResponse {
        // An engine result of null or any Throwable, Errors included, falls through to the tier
        // delegate.
        if (engineTier) {
            try {
                val engineChoice = engineChoose(activeBattlePokemon, battle, aiSide, moveset, forceSwitch)
                if (engineChoice != null) return engineChoice
            } catch (t: Throwable) {
                DecisionLog.errorRateLimited(npcId, npcName, t)
            }
        }
        try {
            return tierDelegate.choose(activeBattlePokemon, battle, aiSide, moveset, forceSwitch)
        } catch (t: Throwable) {
            DecisionLog.errorRateLimited(npcId, npcName, t)
        }
        // For VANILLA the tier delegate is this same wrapped AI, so this step calls it a second
        // time.
        try {
            return delegate.choose(activeBattlePokemon, battle, aiSide, moveset, forceSwitch)
        } catch (t: Throwable) {
            DecisionLog.errorRateLimited(npcId, npcName, t)
        }
        // If even the random mover throws, PassActionResponse is returned, so choose still answers
        // when every AI above has failed.
        return try {
            lastResort.choose(activeBattlePokemon, battle, aiSide, moveset, forceSwitch)
        } catch (t: Throwable) {
            DecisionLog.errorRateLimited(npcId, npcName, t)
            PassActionResponse
        }
    }

    private fun engineChoose(
        activeBattlePokemon: ActiveBattlePokemon,
        battle: PokemonBattle,
        aiSide: BattleSide,
        moveset: ShowdownMoveset?,
        forceSwitch: Boolean,
    ): ShowdownActionResponse? {
        // A format with more than one slot per actor, such as two, counts as doubles.
        val doubles = battle.format.battleType.slotsPerActor > 1
        // Doubles runs through the engine only when doublesMode is ENGINE;
        // otherwise return null so the tier delegate handles doubles.
        if (doubles && !ConfigManager.current.doublesMode.equals("ENGINE", ignoreCase = true)) return null
        // Timing starts before the scan, so the elapsed time covers scanning, snapshot building,
        // deciding and mapping.
        val turnStartNs = System.nanoTime()
        // Scan failures, including first() on a side with no actors, are dropped without logging,
        // and the snapshot is built from memory as it already stood.
        runCatching {
            val opponentActor = aiSide.oppositeSide.actors.first()
            RevealedInfoScanner.scan(battle, opponentActor, memory)
        }
        val snapshot = BattleSnapshotFactory.build(
            activeBattlePokemon, battle, aiSide, moveset, forceSwitch, memory, profile,
        )
        // Only the singles engine gets a Deadline built from the profile; the doubles strategy is
        // called without one.
        val decision = if (doubles) DoublesStrategy.decide(snapshot, profile, memory, engineRng)
            else DecisionEngine.decide(snapshot, profile, memory, engineRng, Deadline(profile.deadlineMs))
        // When the mapper yields null, returning null hands the turn to the tier delegate.
        val response = ResponseMapper.toValidatedResponse(
            decision, moveset, forceSwitch, activeBattlePokemon, activeBattlePokemon.actor, aiSide,
        ) ?: return null
        // A response that fails this check also returns null, before memory is touched or anything
        // is logged.
        if (!response.isValid(activeBattlePokemon, moveset, forceSwitch)) return null
        // The switch is recorded only once the response has passed every check, so memory holds
        // only switches that are actually sent.
        if (decision is EngineDecision.SwitchTo) memory.noteMySwitch(snapshot.turn)
        // Integer division truncates: 1,999,999 ns gives 1 ms.
        val elapsedMs = (System.nanoTime() - turnStartNs) / 1_000_000
        val summary = summarize(decision, snapshot)
        if (!firstDecisionLogged) {
            firstDecisionLogged = true
            CobblemonBetterNpc.LOGGER.info(
                "NPC '{}' [{}] engine active: {} ({}ms)",
                npcName, tier.name, summary, elapsedMs,
            )
        }
        DecisionLog.record(npcId, npcName, snapshot.turn, tier, summary, elapsedMs)
        // With a 200 ms deadline, a decision taking 401 ms or more triggers the slow warning,
        // while 400 ms does not.
        if (elapsedMs > profile.deadlineMs * 2) DecisionLog.slowWarn(npcId, npcName, elapsedMs, profile.deadlineMs)
        if (DecisionLog.debugEnabled()) {
            CobblemonBetterNpc.LOGGER.info(
                "NPC '{}' [{}] turn {}: {} ({}ms)",
                npcName, tier.name, snapshot.turn, summary, elapsedMs,
            )
        }
        return response
    }

    /**
     * Builds the short text used in the log lines, such as "move <id> -> slot 1" or "switch
     * <species>".
     */
    private fun summarize(decision: EngineDecision, snapshot: BattleSnapshot): String = when (decision) {
        is EngineDecision.UseMove -> {
            // An index outside legalMoves is printed as "#" plus the index, for example "#3".
            val moveId = snapshot.legalMoves.getOrNull(decision.moveIndex)?.id ?: "#${decision.moveIndex}"
            val target = decision.targetSlot?.let { " -> slot $it" } ?: ""
            "move $moveId$target"
        }
        is EngineDecision.SwitchTo -> {
            // Looks for the party UUID among bench and active Pokémon, and falls back to printing
            // the raw UUID when none matches.
            val mon = (snapshot.mySide.bench + snapshot.mySide.active).firstOrNull { it.uuid == decision.partyUuid }
            "switch ${mon?.speciesId ?: decision.partyUuid}"
        }
        EngineDecision.Pass -> "pass"
    }

    /**
     * Each call is wrapped separately, so a throw from one AI is dropped and does not stop the
     * other from being notified.
     */
    override fun onHealthChange(packet: BattleHealthChangePacket) {
        runCatching { tierDelegate.onHealthChange(packet) }
        // The identity check keeps VANILLA, whose tier delegate is the wrapped AI itself, from
        // getting the same packet twice.
        if (tierDelegate !== delegate) {
            runCatching { delegate.onHealthChange(packet) }
        }
    }
}
