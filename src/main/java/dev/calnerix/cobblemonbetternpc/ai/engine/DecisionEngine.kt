/*
 * Picks one battle action for the AI side: a move index, a switch target, or a pass. The public
 * decide first handles forced switches, then filters the legal moves and builds greedy baseline
 * scores for them. The refine stage then applies mistakes, bad-move filtering, KO-aware rescoring
 * and a switch comparison, and ExpectimaxSearch may replace that result. Each stage runs inside
 * runCatching, so a failure falls back to an earlier result. The Deadline is checked between
 * stages so a late call returns the best answer found so far.
 */
package dev.calnerix.cobblemonbetternpc.ai.engine

import dev.calnerix.cobblemonbetternpc.ai.engine.calc.DamageCalculator
import dev.calnerix.cobblemonbetternpc.ai.engine.calc.DamageResult
import dev.calnerix.cobblemonbetternpc.ai.engine.calc.MoveOrder
import dev.calnerix.cobblemonbetternpc.ai.engine.calc.SpeedOrder
import dev.calnerix.cobblemonbetternpc.ai.engine.data.DynamicPower
import dev.calnerix.cobblemonbetternpc.ai.engine.knowledge.BattleMemory
import dev.calnerix.cobblemonbetternpc.ai.engine.model.BattleSnapshot
import dev.calnerix.cobblemonbetternpc.ai.engine.model.EngineDecision
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MonState
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveCategory
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveFlag
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveInfo
import dev.calnerix.cobblemonbetternpc.ai.engine.policy.BadMoveFilter
import dev.calnerix.cobblemonbetternpc.ai.engine.policy.MistakeModel
import dev.calnerix.cobblemonbetternpc.ai.engine.policy.SendIn
import dev.calnerix.cobblemonbetternpc.ai.engine.profile.SwitchPolicy
import dev.calnerix.cobblemonbetternpc.ai.engine.profile.TierProfile
import dev.calnerix.cobblemonbetternpc.ai.engine.score.MatchupEvaluator
import dev.calnerix.cobblemonbetternpc.ai.engine.score.MoveScorer
import dev.calnerix.cobblemonbetternpc.ai.engine.score.ScoreConstants
import dev.calnerix.cobblemonbetternpc.ai.engine.score.StatusMoveScorer
import dev.calnerix.cobblemonbetternpc.ai.engine.score.SwitchScorer
import dev.calnerix.cobblemonbetternpc.ai.engine.search.ExpectimaxSearch
import dev.calnerix.cobblemonbetternpc.ai.engine.util.Deadline
import dev.calnerix.cobblemonbetternpc.ai.engine.util.EngineRng

/**
 * The decision engine. Every choice point branches on the snapshot + profile + memory; the
 * [EngineRng] is only used for the mistake dice, tie-breaking and the hard-counter switch dice.
 * Fail-safe: a crash in the forced-switch or greedy stage falls back to `Pass`, a crash in the
 * later stages falls back to the greedy choice — never an unhandled throw out of the engine.
 *
 * Pipeline: greedy score → mistakes → filters → KO-aware classification → multi-module scoring
 * → switch-vs-move compare. Expectimax refines when the profile's search depth is at least 1.
 */
object DecisionEngine {

    /** Uses a fresh [BattleMemory]. */
    fun decide(snapshot: BattleSnapshot, profile: TierProfile, rng: EngineRng, deadline: Deadline): EngineDecision =
        decide(snapshot, profile, BattleMemory(), rng, deadline)

    fun decide(
        snapshot: BattleSnapshot,
        profile: TierProfile,
        memory: BattleMemory,
        rng: EngineRng,
        deadline: Deadline,
    ): EngineDecision {
        // A forced switch skips move scoring entirely and SendIn chooses the replacement.
        if (snapshot.forceSwitch) return runCatching { SendIn.choose(snapshot, profile, memory, rng) }
            .getOrElse { EngineDecision.Pass }

        val me = snapshot.myActive ?: return EngineDecision.Pass
        val them = snapshot.oppActive ?: return EngineDecision.Pass

        // Holds indices into snapshot.legalMoves, not positions in a new list; for example, four
        // moves with index 1 disabled give [0, 2, 3], and those raw indices are what UseMove
        // carries.
        val legal = snapshot.legalMoves.indices.filter { !snapshot.legalMoves[it].disabled && snapshot.legalMoves[it].ppLeft > 0 }
        if (legal.isEmpty()) return EngineDecision.Pass

        // This return is a non-local return from decide, made possible by the inline getOrElse, so
        // a greedy failure yields Pass.
        val greedyScored = runCatching { greedyStage(snapshot, profile, me, them, legal) }
            .getOrElse { return EngineDecision.Pass }
        // maxBy cannot throw here because legal is non-empty; on equal scores the earliest entry
        // wins, with no RNG draw.
        val greedyBest = greedyScored.maxBy { it.score }
        val greedy = EngineDecision.UseMove(greedyBest.legalIndex)
        // Past the deadline, the pure greedy pick is returned, skipping mistakes, filters and
        // switching.
        if (deadline.expired) return greedy

        // A failure anywhere in refine reuses the greedy move and its baseline score as the
        // pipeline result.
        val (pipelineChoice, pipelineScore) =
            runCatching { refine(snapshot, profile, memory, rng, deadline, me, them, greedyScored) }
                .getOrElse { greedy to greedyBest.score }

        // Search runs only with depth 1 or more and time left; a null result or an exception keeps
        // the pipeline choice.
        if (profile.searchDepth >= 1 && !snapshot.forceSwitch && !deadline.expired) {
            val refined = runCatching {
                ExpectimaxSearch.refine(snapshot, profile, memory, deadline, pipelineChoice, pipelineScore)
            }.getOrNull()
            if (refined != null) return refined
        }
        return pipelineChoice
    }

    /**
     * legalIndex is the index into snapshot.legalMoves; score starts as the greedy baseline and is
     * replaced during refine.
     */
    private data class ScoredMove(
        val legalIndex: Int,
        val move: MoveInfo,
        val damage: DamageResult,
        val score: Double,
    )

    // Stage 1: the greedy baseline.
    private fun greedyStage(
        snapshot: BattleSnapshot,
        profile: TierProfile,
        me: MonState,
        them: MonState,
        legal: List<Int>,
    ): List<ScoredMove> {
        return legal.map { index ->
            val move = snapshot.legalMoves[index]
            // Status moves get no damage calculation and a baseline of 0.0.
            val damage = if (move.category == MoveCategory.STATUS) DamageResult.NONE
            else DamageCalculator.expected(me, them, move, snapshot.field, snapshot.mySide, snapshot.oppSide)
            // The baseline is either expected average damage percent or raw resolved base power,
            // so the two profile settings score on different scales.
            val baseline = if (move.category == MoveCategory.STATUS) 0.0
            else if (profile.useTypeEffectiveness) damage.avgPct
            else DynamicPower.resolveBasePower(move, me, them).toDouble()
            ScoredMove(index, move, damage, baseline)
        }
    }

    // Stages 2-5: mistakes, filters, and multi-module scoring, returning the pipeline
    // choice + score (which the expectimax stage may then refine).
    private fun refine(
        snapshot: BattleSnapshot,
        profile: TierProfile,
        memory: BattleMemory,
        rng: EngineRng,
        deadline: Deadline,
        me: MonState,
        them: MonState,
        greedyScored: List<ScoredMove>,
    ): Pair<EngineDecision, Double> {
        // Stage 2: calculated-mistake dice.
        val mistake = MistakeModel.roll(snapshot, profile, rng, greedyScored.map { it.move to it.score })
        // A rolled mistake ends the pipeline; its score is the greedy score of the chosen move, or
        // 0.0 for a non-move mistake.
        if (mistake != null) return mistake to mistakeScore(mistake, greedyScored)

        // Stage 3: drop bad moves, unless every move is bad.
        val filtered = if (profile.badMoveFilter) {
            // If every move is judged bad, the unfiltered list is kept so there is always
            // something to pick.
            greedyScored.filterNot { BadMoveFilter.isBad(it.move, me, them, snapshot) }.ifEmpty { greedyScored }
        } else greedyScored

        // Stage 4: KO-aware threat + score each move and each switch.
        if (!profile.koAnalysis) {
            // Without KO analysis, the greedy baselines of the filtered moves decide directly.
            val best = pickBest(filtered, rng)
            return EngineDecision.UseMove(best.legalIndex) to best.score
        }
        // The opponent's strongest known damaging move is found by average percent; it is null
        // when they have no known damaging move, which makes theyKoFirst false.
        val opponentBestHit = them.moves.filter { it.category != MoveCategory.STATUS }.map { m ->
            m to DamageCalculator.expected(them, me, m, snapshot.field, snapshot.oppSide, snapshot.mySide)
        }.maxByOrNull { it.second.avgPct }
        // "They KO me first" = their best attack has a real chance AND they move before me at its
        // priority.
        val theyKoFirst = opponentBestHit != null && opponentBestHit.second.koProbability > 0.50 &&
            SpeedOrder.whoMovesFirst(them, me, opponentBestHit.first, null, snapshot.field, snapshot.oppSide, snapshot.mySide) == MoveOrder.FIRST
        val meKoThem = filtered.any { it.move.category != MoveCategory.STATUS && it.damage.koProbability > 0.50 }
        val bestScoringHit = filtered.filter { it.move.category != MoveCategory.STATUS }.maxByOrNull { it.damage.avgPct }

        // The turn order used for switch scoring pairs my highest-damage move against their best
        // hit.
        val order = SpeedOrder.whoMovesFirst(me, them, bestScoringHit?.move, opponentBestHit?.first, snapshot.field, snapshot.mySide, snapshot.oppSide)
        val bestSwitchPair = SwitchScorer.best(snapshot, profile, memory, meKoThem, order)
        val switchCandidate = bestSwitchPair?.first
        val switchTotal = bestSwitchPair?.second

        // The pivot bonus applies only when a switch target exists and the current matchup scores
        // below zero.
        val pivotBonusActive = profile.pivotAwareness && switchCandidate != null &&
            MatchupEvaluator.score(me, them, snapshot, true) < 0

        val refined = filtered.map { base ->
            val move = base.move
            if (move.category == MoveCategory.STATUS) {
                base.copy(
                    score = StatusMoveScorer.score(
                        move, me, them, snapshot, profile,
                        bestDamagingAvgPct = bestScoringHit?.damage?.avgPct ?: 0.0,
                        canIKO = meKoThem,
                        theyKOmeFirst = theyKoFirst,
                    ),
                )
            } else {
                // Order is computed per move because each move's priority can change who acts
                // first.
                val moveOrder = SpeedOrder.whoMovesFirst(me, them, move, opponentBestHit?.first, snapshot.field, snapshot.mySide, snapshot.oppSide)
                // The damage result from the greedy stage is reused, so damage is not recalculated
                // here.
                var score = MoveScorer.scoreDamaging(move, me, them, snapshot, profile, base.damage, moveOrder, theyKoFirst)
                if (pivotBonusActive && move.flags.contains(MoveFlag.PIVOT)) score += ScoreConstants.PIVOT_BONUS
                base.copy(score = score)
            }
        }

        // Out of time after rescoring, the engine skips the switch comparison and picks among the
        // rescored moves.
        if (deadline.expired) {
            val best = pickBest(refined, rng)
            return EngineDecision.UseMove(best.legalIndex) to best.score
        }

        // Stage 5: does sacrificing this turn (switch) score higher than attacking?
        if (switchCandidate != null && switchTotal != null) {
            val maxScore = refined.maxOf { it.score }
            // A switch must strictly beat the best move score; a tie keeps attacking.
            if (switchTotal > maxScore) {
                // Under HARD_COUNTER_ONLY a winning switch is taken only when the roll is below
                // 0.20, so about one time in five; otherwise the best move is used.
                val hardCounterOnly = profile.switchPolicy == SwitchPolicy.HARD_COUNTER_ONLY &&
                    rng.nextDouble() >= 0.20
                if (!hardCounterOnly) return EngineDecision.SwitchTo(switchCandidate.uuid) to switchTotal
            }
        }

        val best = pickBest(refined, rng)
        return EngineDecision.UseMove(best.legalIndex) to best.score
    }

    private fun pickBest(entries: List<ScoredMove>, rng: EngineRng): ScoredMove {
        val max = entries.maxOf { it.score }
        // Tie-jitter: only near-equal scores are broken by the seeded RNG.
        val tied = entries.filter { max - it.score <= 0.001 }
        // A single tied entry is returned without drawing, so the seeded RNG advances only on real
        // ties.
        return if (tied.size == 1) tied.first() else tied[rng.nextInt(tied.size)]
    }

    private fun mistakeScore(decision: EngineDecision, scored: List<ScoredMove>): Double {
        // Any decision other than UseMove, or an index not found among the scored moves, scores
        // 0.0.
        val idx = (decision as? EngineDecision.UseMove)?.moveIndex ?: return 0.0
        return scored.firstOrNull { it.legalIndex == idx }?.score ?: 0.0
    }
}
