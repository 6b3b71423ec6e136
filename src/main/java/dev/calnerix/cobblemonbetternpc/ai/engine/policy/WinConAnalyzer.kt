/*
 * Picks the side's win condition: among my non-fainted mons, the one with the highest
 * MatchupEvaluator score summed over every non-fainted opponent, returned by uuid.
 */
package dev.calnerix.cobblemonbetternpc.ai.engine.policy

import dev.calnerix.cobblemonbetternpc.ai.engine.model.BattleSnapshot
import dev.calnerix.cobblemonbetternpc.ai.engine.score.MatchupEvaluator

/** Wincon = živý mon s nejlepším součtem skóre proti živým monům soupeře. */
object WinConAnalyzer {

    fun wincon(snapshot: BattleSnapshot): String? {
        val mine = snapshot.mySide
        val myAlive = (mine.active + mine.bench).filter { !it.fainted }
        // With one or no mon alive there is nothing to choose between, so null is returned.
        if (myAlive.size <= 1) return null
        val theirAlive = (snapshot.oppSide.active + snapshot.oppSide.bench).filter { !it.fainted }
        return myAlive.maxByOrNull { m ->
            theirAlive.sumOf { o -> MatchupEvaluator.score(m, o, snapshot, true) }
        }?.uuid
    }
}
