package dev.calnerix.cobblemonbetternpc.ai.engine.score

import dev.calnerix.cobblemonbetternpc.ai.engine.calc.DamageCalculator
import dev.calnerix.cobblemonbetternpc.ai.engine.calc.MoveOrder
import dev.calnerix.cobblemonbetternpc.ai.engine.data.TypeChart
import dev.calnerix.cobblemonbetternpc.ai.engine.knowledge.BattleMemory
import dev.calnerix.cobblemonbetternpc.ai.engine.model.BattleSnapshot
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MonState
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveCategory
import dev.calnerix.cobblemonbetternpc.ai.engine.model.TypeId
import dev.calnerix.cobblemonbetternpc.ai.engine.profile.SwitchPolicy
import dev.calnerix.cobblemonbetternpc.ai.engine.profile.TierProfile

/**
 * When should we switch out, and to whom? Returns the best candidate and its
 * score, or `null` when no candidate scores above zero.
 *
 * Guards — `null` means "don't even consider a switch":
 *   - the switch policy is [SwitchPolicy.NEVER]
 *   - the bot is [trapped]
 *   - we can KO the opposing active this turn AND we move first
 *   - there is no active on either side, or no healthy bench member
 */
object SwitchScorer {

    fun best(
        snapshot: BattleSnapshot,
        profile: TierProfile,
        memory: BattleMemory,
        canIKO: Boolean,
        order: MoveOrder,
    ): Pair<MonState, Double>? {
        if (profile.switchPolicy == SwitchPolicy.NEVER) return null
        if (snapshot.trapped) return null
        if (canIKO && order == MoveOrder.FIRST) return null

        val current = snapshot.myActive ?: return null
        val opp = snapshot.oppActive ?: return null
        val candidates = snapshot.mySide.bench.filter { !it.fainted }
        if (candidates.isEmpty()) return null

        val currentScore = MatchupEvaluator.score(current, opp, snapshot, mySideIsMine = true)

        return when (profile.switchPolicy) {
            // Unreachable because NEVER returns at the top, but the when must stay exhaustive over
            // SwitchPolicy.
            SwitchPolicy.NEVER -> null
            SwitchPolicy.HARD_COUNTER_ONLY -> hardCounterOnly(
                snapshot, memory, current, opp, candidates, currentScore,
            )
            SwitchPolicy.CONSERVATIVE, SwitchPolicy.PREDICTIVE ->
                fullScoring(snapshot, memory, current, opp, candidates, currentScore)
        }
    }

    /** Only switch out of a clearly bad matchup, into something that resists their best attack type. */
    private fun hardCounterOnly(
        snapshot: BattleSnapshot,
        memory: BattleMemory,
        current: MonState,
        opp: MonState,
        candidates: List<MonState>,
        currentScore: Double,
    ): Pair<MonState, Double>? {
        if (currentScore >= -25.0) return null // matchup not bad enough to leave

        // Type of the opponent's strongest damaging move, or its first type if it has none.
        val threatType = theirBestMoveType(current, opp, snapshot)
        // A null threat type lets every candidate count as resisting.
        val resisting = candidates.filter { threatType == null ||
            TypeChart.effectiveness(threatType, it.types) <= 0.5 }
        if (resisting.isEmpty()) return null

        // The margin penalty is skipped here because currentScore below -25 already shows staying
        // in is bad.
        val scored = resisting.map { it to candidateScore(snapshot, memory, current, opp, it, currentScore, bypassMargin = true) }
        // Safe because resisting is non-empty at this point.
        val best = scored.maxBy { it.second }
        return if (best.second > 0.0) best else null
    }

    private fun fullScoring(
        snapshot: BattleSnapshot,
        memory: BattleMemory,
        current: MonState,
        opp: MonState,
        candidates: List<MonState>,
        currentScore: Double,
    ): Pair<MonState, Double>? {
        val bypassMargin = offensiveCollapse(current) || uselessChoiceLock(current, opp)
        val scored = candidates.map { cand ->
            cand to candidateScore(snapshot, memory, current, opp, cand, currentScore, bypassMargin)
        }
        // Safe because best() returns early when there are no healthy bench members.
        val best = scored.maxBy { it.second }
        return if (best.second > 0.0) best else null
    }

    private fun candidateScore(
        snapshot: BattleSnapshot,
        memory: BattleMemory,
        current: MonState,
        opp: MonState,
        candidate: MonState,
        currentScore: Double,
        bypassMargin: Boolean,
    ): Double {
        val candidateMatchup = MatchupEvaluator.score(candidate, opp, snapshot, mySideIsMine = true)
        val entryHp = hazardEntryFraction(candidate, snapshot)
        val incoming = MatchupEvaluator.bestAvgDamage(
            opp, candidate, snapshot.field, snapshot.oppSide, snapshot.mySide,
        )
        // Example: candidate matchup 20 and current -10 give 30; minus 8 for switching and 12 for
        // margin leaves 10; neutral Stealth Rock (0.125) costs 12.5, ending at -2.5, so no switch.
        var s = candidateMatchup - currentScore
        s -= ScoreConstants.SWITCH_COST   // the switch-action penalty
        s -= entryHp * 100.0              // hazard chip is real HP
        s -= 0.3 * incoming * 100.0       // one free hit to sit on the candidate
        if (!bypassMargin) s -= ScoreConstants.SWITCH_MARGIN // must beat staying by a real margin
        // Covers the switch turn and the two turns after it.
        if (snapshot.turn - memory.lastMySwitchTurn <= 2) s -= ScoreConstants.RECENT_SWITCH_PENALTY // switched recently
        if (candidate.ability == "regenerator") s += 5.0
        if (current.boosts.netPositive >= 2) s -= 10.0 // don't throw away boosts
        return s
    }

    private fun hazardEntryFraction(mon: MonState, snapshot: BattleSnapshot): Double {
        val side = snapshot.mySide
        var f = 0.0
        // Rock damage scales with type effectiveness; a 4x weakness loses half its HP on entry.
        if (side.stealthRock) f += 0.125 * TypeChart.effectiveness(TypeId.ROCK, mon.types)
        if (mon.grounded) {
            f += when (side.spikes) {
                0 -> 0.0
                1 -> 0.125
                // Three or more layers cap at a quarter of HP.
                2 -> 0.167
                else -> 0.25
            }
        }
        return f
    }

    private fun offensiveCollapse(current: MonState): Boolean {
        // Judges the boost of the higher attacking stat; ties count as physical.
        val useful = if (current.stats.atk >= current.stats.spa) current.boosts.atk else current.boosts.spa
        return useful <= -2
    }

    /** Choice-locked into a move that can't dent them. */
    private fun uselessChoiceLock(current: MonState, opp: MonState): Boolean {
        val item = current.item ?: return false
        if (!item.startsWith("choice")) return false
        val usable = current.moves.filter { it.category != MoveCategory.STATUS && !it.disabled && it.ppLeft > 0 }
        // A single usable damaging move means the lock cannot be escaped by picking another
        // attack.
        if (usable.size != 1) return false
        val type = usable.first().type ?: return false
        return TypeChart.effectiveness(type, opp.types) <= 0.5
    }

    private fun theirBestMoveType(current: MonState, opp: MonState, snapshot: BattleSnapshot): TypeId? {
        val damaging = opp.moves.filter { it.category != MoveCategory.STATUS }
        // Can still be null when the opponent has no types listed.
        if (damaging.isEmpty()) return opp.types.firstOrNull()
        // Damage is measured against our current active, not against the candidate.
        val best = damaging.maxBy {
            DamageCalculator
                .expected(opp, current, it, snapshot.field, snapshot.oppSide, snapshot.mySide)
                .avgPct
        }
        return best.type
    }
}
