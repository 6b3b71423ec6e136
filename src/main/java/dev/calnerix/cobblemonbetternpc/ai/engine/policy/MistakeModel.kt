/*
 * Adds deliberate errors to the engine's move choice at a per-tier rate. roll draws one double
 * and, only when it is below profile.epsilon, picks a replacement move. Tiers without type
 * effectiveness get a random usable damaging move, and other tiers get the move with the
 * second-best score. A null result means no mistake was rolled or no eligible move exists.
 */
package dev.calnerix.cobblemonbetternpc.ai.engine.policy

import dev.calnerix.cobblemonbetternpc.ai.engine.model.BattleSnapshot
import dev.calnerix.cobblemonbetternpc.ai.engine.model.EngineDecision
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveCategory
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveInfo
import dev.calnerix.cobblemonbetternpc.ai.engine.profile.TierProfile
import dev.calnerix.cobblemonbetternpc.ai.engine.util.EngineRng

/**
 * Mistake model: per-tier epsilon chyba. Chyba = u tieru bez typové
 * efektivity náhodný útočný tah; jinak tah s druhým nejlepším skóre.
 */
object MistakeModel {

    fun roll(
        snapshot: BattleSnapshot,
        profile: TierProfile,
        rng: EngineRng,
        scored: List<Pair<MoveInfo, Double>>
    ): EngineDecision? {
        // Only draws strictly below epsilon cause a mistake, so with epsilon 0.1 a draw of exactly
        // 0.1 returns null.
        if (rng.nextDouble() >= profile.epsilon) return null
        return if (!profile.useTypeEffectiveness) {
            randomDamaging(snapshot, rng)
        } else {
            secondBest(snapshot, scored)
        }
    }

    private fun randomDamaging(snapshot: BattleSnapshot, rng: EngineRng): EngineDecision? {
        // withIndex runs before the filter, so UseMove receives the move's position in legalMoves,
        // not in the filtered list.
        val damaging = snapshot.legalMoves.withIndex().filter { (_, m) ->
            m.category != MoveCategory.STATUS && !m.disabled && m.ppLeft > 0
        }
        if (damaging.isEmpty()) return null
        val pick = damaging[rng.nextInt(damaging.size)]
        return EngineDecision.UseMove(pick.index)
    }

    private fun secondBest(
        snapshot: BattleSnapshot,
        scored: List<Pair<MoveInfo, Double>>
    ): EngineDecision? {
        if (scored.size < 2) return null
        // Sorts a copy, so the caller's list order is untouched; when the top scores tie, the
        // runner-up scores the same as the best.
        val sorted = scored.sortedByDescending { it.second }
        val secondMove = sorted[1].first
        // Matches the exact scored instance by identity first, then falls back to equality, which
        // returns the first equal move.
        val idx = snapshot.legalMoves.indexOfFirst { it === secondMove }
        val moveIdx = if (idx >= 0) idx else snapshot.legalMoves.indexOf(secondMove)
        return if (moveIdx >= 0) EngineDecision.UseMove(moveIdx) else null
    }
}
