package dev.calnerix.cobblemonbetternpc.ai.engine.policy

import dev.calnerix.cobblemonbetternpc.ai.engine.knowledge.BattleMemory
import dev.calnerix.cobblemonbetternpc.ai.engine.model.BattleSnapshot
import dev.calnerix.cobblemonbetternpc.ai.engine.model.EngineDecision
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MonState
import dev.calnerix.cobblemonbetternpc.ai.engine.profile.SendInPolicy
import dev.calnerix.cobblemonbetternpc.ai.engine.profile.TierProfile
import dev.calnerix.cobblemonbetternpc.ai.engine.score.MatchupEvaluator
import dev.calnerix.cobblemonbetternpc.ai.engine.util.EngineRng

/**
 * Forced switch: which living bench member replaces the fainted active, by the profile's
 * [SendInPolicy]. The rng only breaks near-equal matchup scores.
 */
object SendIn {

    fun choose(snapshot: BattleSnapshot, profile: TierProfile, memory: BattleMemory, rng: EngineRng): EngineDecision {
        val candidates = snapshot.mySide.bench.filter { !it.fainted }.sortedBy { it.partyIndex }
        if (candidates.isEmpty()) return EngineDecision.Pass
        // Without an opposing active there is nothing to match up against, so party order decides.
        val them = snapshot.oppActive ?: return EngineDecision.SwitchTo(candidates.first().uuid)
        val score = { mon: MonState -> MatchupEvaluator.score(mon, them, snapshot, true) }
        val pick = when (profile.sendInPolicy) {
            SendInPolicy.PARTY_ORDER -> candidates.first()
            SendInPolicy.FIRST_VIABLE -> candidates.firstOrNull { score(it) >= 0.0 } ?: candidates.first()
            SendInPolicy.BEST_MATCHUP -> best(candidates, score, rng)
            // The wincon is held back while any other candidate can come in instead.
            SendInPolicy.WINCON_AWARE -> {
                val wincon = WinConAnalyzer.wincon(snapshot)
                best(candidates.filter { it.uuid != wincon }.ifEmpty { candidates }, score, rng)
            }
        }
        return EngineDecision.SwitchTo(pick.uuid)
    }

    private fun best(candidates: List<MonState>, score: (MonState) -> Double, rng: EngineRng): MonState {
        val scored = candidates.map { it to score(it) }
        val max = scored.maxOf { it.second }
        // Same tie-jitter as DecisionEngine.pickBest: only near-equal scores draw from the rng.
        val tied = scored.filter { max - it.second <= 0.001 }
        return if (tied.size == 1) tied.first().first else tied[rng.nextInt(tied.size)].first
    }
}
