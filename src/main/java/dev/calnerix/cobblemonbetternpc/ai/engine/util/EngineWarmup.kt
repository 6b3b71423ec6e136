package dev.calnerix.cobblemonbetternpc.ai.engine.util

import dev.calnerix.cobblemonbetternpc.ai.engine.DecisionEngine
import dev.calnerix.cobblemonbetternpc.ai.engine.calc.StatCalculator
import dev.calnerix.cobblemonbetternpc.ai.engine.knowledge.BattleMemory
import dev.calnerix.cobblemonbetternpc.ai.engine.model.BattleSnapshot
import dev.calnerix.cobblemonbetternpc.ai.engine.model.EngineDecision
import dev.calnerix.cobblemonbetternpc.ai.engine.model.FieldState
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MonState
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveCategory
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveInfo
import dev.calnerix.cobblemonbetternpc.ai.engine.model.SideState
import dev.calnerix.cobblemonbetternpc.ai.engine.model.StatBlock
import dev.calnerix.cobblemonbetternpc.ai.engine.model.TargetKind
import dev.calnerix.cobblemonbetternpc.ai.engine.model.TypeId
import dev.calnerix.cobblemonbetternpc.ai.engine.profile.TierProfile
import dev.calnerix.cobblemonbetternpc.ai.engine.profile.Tiers

import org.slf4j.LoggerFactory

/**
 * JIT-warmup: pushes every tier's decision path through the real entry point
 * on a background daemon thread, cycling through the tier presets for a fixed
 * number of passes.
 *
 * Each pass uses its own synthetic snapshot, memory and rng, which are
 * discarded afterwards.
 *
 * Failure posture: any error in the warmup is swallowed; only the warmup
 * itself is lost.
 */
internal object EngineWarmup {

    private const val LEVEL = 50
    private const val BASE_STAT = 80
    /**
     * Number of decide() calls, shared across the presets in turn rather than made per preset.
     */
    private const val PASSES = 50

    private val presets: List<TierProfile> = listOf(
        Tiers.BEGINNER,
        Tiers.INTERMEDIATE,
        Tiers.ADVANCED,
        Tiers.COMPETITIVE,
    )

    /**
     * Kick off the background warmup. The outer catch covers failures in
     * creating or starting the thread, so they never reach the caller.
     */
    fun runAsync() {
        try {
            val thread = Thread(
                {
                    try {
                        // index % 4 spreads the 50 passes as 13 BEGINNER, 13 INTERMEDIATE, 12
                        // ADVANCED and 12 COMPETITIVE.
                        repeat(PASSES) { index -> warmupPass(presets[index % presets.size]) }
                        LoggerFactory.getLogger("CobblemonBetterNpc")
                            .debug("Engine warmup finished ({} passes)", PASSES)
                    } catch (_: Throwable) {
                        // Warmup failures are ignored.
                    }
                },
                "betternpc-warmup",
            )
            // Daemon, so an unfinished warmup never holds the JVM open at shutdown.
            thread.isDaemon = true
            thread.start()
        } catch (_: Throwable) {
            // Thread creation failing must not propagate into startup.
        }
    }

    /**
     * One traversal of the production decision path with a 25ms deadline and
     * a fixed seed. Returns the resulting decision.
     */
    internal fun warmupPass(profile: TierProfile): EngineDecision {
        // Fresh per call: nothing is shared between passes.
        return DecisionEngine.decide(
            snapshot = syntheticSnapshot(),
            profile = profile,
            memory = BattleMemory(),
            rng = EngineRng(seed = 42L),
            deadline = Deadline(budgetMs = 25L),
        )
    }

    /**
     * A new snapshot is built on every call, so a pass can never see state left over from an
     * earlier one.
     */
    private fun syntheticSnapshot(): BattleSnapshot {
        // Each side has one active mon and two on the bench, mixing single and dual typings, so the
        // switch options are not empty.
        val myActive = mon(
            "warm-my-0", "warmupvolt", listOf(TypeId.ELECTRIC), partyIndex = 0, isActive = true,
        )
        val mySwitch1 = mon(
            "warm-my-1", "warmupquake", listOf(TypeId.GROUND, TypeId.ROCK), partyIndex = 1, isActive = false,
        )
        val mySwitch2 = mon(
            "warm-my-2", "warmupwave", listOf(TypeId.WATER), partyIndex = 2, isActive = false,
        )
        // Active and bench are separate lists; party indices 0–2 run across both.
        val me = SideState(active = listOf(myActive), bench = listOf(mySwitch1, mySwitch2))

        val oppActive = mon(
            "warm-opp-0", "warmupwing", listOf(TypeId.FLYING, TypeId.NORMAL), partyIndex = 0, isActive = true,
        )
        val oppSwitch1 = mon(
            "warm-opp-1", "warmupleaf", listOf(TypeId.GRASS), partyIndex = 1, isActive = false,
        )
        val oppSwitch2 = mon(
            "warm-opp-2", "warmupsteel", listOf(TypeId.STEEL), partyIndex = 2, isActive = false,
        )
        val opponent = SideState(active = listOf(oppActive), bench = listOf(oppSwitch1, oppSwitch2))

        // legalMoves must be the active mon's own moves, taken from the same list
        // myActiveIndex = 0 points into.
        return BattleSnapshot(
            turn = 1,
            slotsPerActor = 1,
            field = FieldState(),
            mySide = me,
            oppSide = opponent,
            myActiveIndex = 0,
            legalMoves = me.active.first().moves,
            false,
            false,
        )
    }

    private fun mon(
        uuid: String,
        species: String,
        types: List<TypeId>,
        partyIndex: Int,
        isActive: Boolean,
    ): MonState {
        // Every mon gets the same stats from BASE_STAT and LEVEL, so only types and moves differ
        // between them.
        val hp = StatCalculator.hpStat(BASE_STAT, 31, 0, LEVEL)
        val other = StatCalculator.otherStat(BASE_STAT, 31, 0, LEVEL, 1.0)
        // Full HP at the start, with currentHp equal to maxHp; each mon gets its own new move
        // list.
        return MonState(
            uuid = uuid,
            speciesId = species,
            types = types,
            level = LEVEL,
            stats = StatBlock(hp, other, other, other, other, other),
            maxHp = hp,
            currentHp = hp,
            moves = warmupMoves(),
            partyIndex = partyIndex,
            active = isActive,
        )
    }

    /** Two damaging moves (one of them a spread move) plus two status moves,
     *  one of them self-targeted. */
    private fun warmupMoves(): List<MoveInfo> = listOf(
        MoveInfo(
            id = "thunderbolt",
            type = TypeId.ELECTRIC,
            category = MoveCategory.SPECIAL,
            basePower = 90,
            accuracy = 1.0,
            bypassAccuracy = false,
            priority = 0,
            ppLeft = 15,
            disabled = false,
            targetKind = TargetKind.NORMAL,
            expectedHits = 1.0,
            flags = emptySet(),
        ),
        MoveInfo(
            id = "earthquake",
            type = TypeId.GROUND,
            category = MoveCategory.PHYSICAL,
            basePower = 100,
            accuracy = 1.0,
            bypassAccuracy = false,
            priority = 0,
            ppLeft = 10,
            disabled = false,
            targetKind = TargetKind.ALL_ADJACENT,
            expectedHits = 1.0,
            flags = emptySet(),
        ),
        MoveInfo(
            id = "toxic",
            type = TypeId.POISON,
            category = MoveCategory.STATUS,
            basePower = 0,
            accuracy = 0.9,
            bypassAccuracy = false,
            priority = 0,
            ppLeft = 10,
            disabled = false,
            targetKind = TargetKind.NORMAL,
            expectedHits = 1.0,
            flags = emptySet(),
        ),
        MoveInfo(
            id = "recover",
            type = TypeId.NORMAL,
            category = MoveCategory.STATUS,
            basePower = 0,
            accuracy = 1.0,
            bypassAccuracy = true,
            priority = 0,
            ppLeft = 10,
            disabled = false,
            targetKind = TargetKind.SELF,
            expectedHits = 1.0,
            flags = emptySet(),
        ),
    )
}
