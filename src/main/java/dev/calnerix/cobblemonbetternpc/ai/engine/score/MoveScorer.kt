/*
 * Scores one damaging move. The base is expected damage scaled by the chance to hit, then KO
 * bonuses or a revenge risk are added and a recoil penalty is subtracted. The caller supplies the
 * damage result, the turn order and whether the opponent knocks this mon out first.
 */
package dev.calnerix.cobblemonbetternpc.ai.engine.score

import dev.calnerix.cobblemonbetternpc.ai.engine.calc.DamageResult
import dev.calnerix.cobblemonbetternpc.ai.engine.calc.MoveOrder
import dev.calnerix.cobblemonbetternpc.ai.engine.model.BattleSnapshot
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MonState
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveFlag
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveInfo
import dev.calnerix.cobblemonbetternpc.ai.engine.profile.TierProfile

object MoveScorer {

    fun scoreDamaging(
        move: MoveInfo,
        me: MonState,
        them: MonState,
        snapshot: BattleSnapshot,
        profile: TierProfile,
        damage: DamageResult,
        order: MoveOrder,
        theyKOmeFirst: Boolean,
    ): Double {
        val acc = when {
            move.bypassAccuracy -> 1.0
            // For example, 85 becomes 0.85; values of 1.0 or less are used as they are.
            move.accuracy > 1.0 -> move.accuracy / 100.0 // accuracy given on a percent scale
            else -> move.accuracy
        }
        // For example, avgPct 0.4 at 0.9 accuracy gives a base of 36.
        val base = damage.avgPct * 100.0 * acc
        // With koProbability 0.5 and moving first, this is 20 + 20 = 40. REVENGE_RISK is negative,
        // so adding it lowers the score.
        val koScore = if (damage.koProbability > 0) {
            ScoreConstants.KO_BONUS * damage.koProbability +
                (if (order == MoveOrder.FIRST) ScoreConstants.KO_FASTER_BONUS else 0.0) +
                (if (move.priority > 0 && theyKOmeFirst) ScoreConstants.KO_PRIORITY_RESCUE else 0.0)
        } else if (theyKOmeFirst && order != MoveOrder.FIRST) {
            ScoreConstants.REVENGE_RISK
        } else 0.0
        // The penalty applies only below 35% HP and only when the move has no chance to KO.
        val recoilPenalty = if (MoveFlag.RECOIL in move.flags && me.hpPct < 0.35 && damage.koProbability == 0.0)
            ScoreConstants.RECOIL_PENALTY_AT_LOW_HP
        else 0.0
        return base + koScore - recoilPenalty
    }
}
