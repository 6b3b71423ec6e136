/*
 * Scores how well one mon matches up against another, with positive values favouring `mine`. The
 * flag picks which snapshot side belongs to `mine`. `bestAvgDamage` is then run in both
 * directions, giving the best expected damage each mon deals to the other. Those two results are
 * combined with speed order, the HP gap and status conditions into one weighted sum.
 */
package dev.calnerix.cobblemonbetternpc.ai.engine.score

import dev.calnerix.cobblemonbetternpc.ai.engine.calc.DamageCalculator
import dev.calnerix.cobblemonbetternpc.ai.engine.calc.MoveOrder
import dev.calnerix.cobblemonbetternpc.ai.engine.calc.SpeedOrder
import dev.calnerix.cobblemonbetternpc.ai.engine.model.BattleSnapshot
import dev.calnerix.cobblemonbetternpc.ai.engine.model.FieldState
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MonState
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveCategory
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveInfo
import dev.calnerix.cobblemonbetternpc.ai.engine.model.SideState
import dev.calnerix.cobblemonbetternpc.ai.engine.model.StatusCondition
import dev.calnerix.cobblemonbetternpc.ai.engine.model.TargetKind

/**
 * Static matchup term. Positive when [mine] out-trades and out-paces [theirs];
 * [mySideIsMine] picks which side of the snapshot belongs to [mine].
 */
object MatchupEvaluator {

    fun score(mine: MonState, theirs: MonState, snapshot: BattleSnapshot, mySideIsMine: Boolean): Double {
        val mineSide = if (mySideIsMine) snapshot.mySide else snapshot.oppSide
        val theirSide = if (mySideIsMine) snapshot.oppSide else snapshot.mySide
        val offense = bestAvgDamage(mine, theirs, snapshot.field, mineSide, theirSide)
        val defense = bestAvgDamage(theirs, mine, snapshot.field, theirSide, mineSide)
        // Both move arguments are null, so the order is judged from the two mons and the field,
        // with no particular move chosen for either side.
        val order = SpeedOrder.whoMovesFirst(mine, theirs, null, null, snapshot.field, mineSide, theirSide)
        val speedTerm = when (order) {
            MoveOrder.FIRST -> 8.0
            MoveOrder.SECOND -> -8.0
            MoveOrder.SPEED_TIE -> 0.0
        }
        // Any condition other than NONE counts the same: being statused costs 8 and the opponent
        // being statused earns 8.
        val statusTerm = (if (mine.status != StatusCondition.NONE) -8.0 else 0.0) +
            (if (theirs.status != StatusCondition.NONE) 8.0 else 0.0)
        // Worked example: offense 0.5, defense 0.3, moving first, HP 1.0 against 0.6, and no
        // statuses gives 30 - 18 + 8 + 6 + 0 = 26.
        return 60 * offense - 60 * defense + speedTerm + 15 * (mine.hpPct - theirs.hpPct) + statusTerm
    }

    fun bestAvgDamage(
        attacker: MonState,
        defender: MonState,
        field: FieldState,
        attackerSide: SideState,
        defenderSide: SideState,
    ): Double {
        val pool = attacker.moves.filter { it.category != MoveCategory.STATUS }
            .ifEmpty { listOf(pseudoMove(attacker)) }
        return pool.maxOf { DamageCalculator.expected(attacker, defender, it, field, attackerSide, defenderSide).avgPct }
    }

    private fun pseudoMove(mon: MonState) = MoveInfo(
        "pseudostrike",
        mon.types.firstOrNull(),
        if (mon.stats.atk >= mon.stats.spa) MoveCategory.PHYSICAL else MoveCategory.SPECIAL,
        80,
        1.0,
        false,
        0,
        1,
        false,
        TargetKind.NORMAL,
        1.0,
        emptySet(),
    )
}
