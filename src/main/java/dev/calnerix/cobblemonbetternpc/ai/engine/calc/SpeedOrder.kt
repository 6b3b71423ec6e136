/*
 * Decides turn order between two mons. Move priority is compared first, and only when it is equal
 * does the code fall back to each side's effective speed from StatCalculator. Trick room reverses
 * that speed comparison.
 */
package dev.calnerix.cobblemonbetternpc.ai.engine.calc

import dev.calnerix.cobblemonbetternpc.ai.engine.model.FieldState
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MonState
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveInfo
import dev.calnerix.cobblemonbetternpc.ai.engine.model.SideState

/**
 * Determina quem age primeiro: prioridade de move, depois velocidade efetiva
 * (com tailwind e parálise, invertida sob trick room), com SPEED_TIE em empate.
 */
object SpeedOrder {
    fun whoMovesFirst(
        me: MonState,
        them: MonState,
        myMove: MoveInfo?,
        theirMove: MoveInfo?,
        field: FieldState,
        mySide: SideState,
        theirSide: SideState,
    ): MoveOrder {
        // A missing move counts as priority 0, the same as an ordinary move.
        val myPriority = myMove?.priority ?: 0
        val theirPriority = theirMove?.priority ?: 0
        if (myPriority != theirPriority) {
            // Priority wins regardless of speed or trick room, so +1 against 0 returns FIRST even
            // under trick room.
            return if (myPriority > theirPriority) MoveOrder.FIRST else MoveOrder.SECOND
        }
        val mySpeed = StatCalculator.effectiveSpeed(me, field, mySide)
        val theirSpeed = StatCalculator.effectiveSpeed(them, field, theirSide)
        // The tie check comes before the trick room inversion, so equal speeds always give
        // SPEED_TIE and the caller resolves it.
        if (mySpeed == theirSpeed) return MoveOrder.SPEED_TIE
        // Under trick room the slower mon acts first, so speeds of 80 against 120 give FIRST.
        val fasterActsFirst = if (field.trickRoom) mySpeed < theirSpeed else mySpeed > theirSpeed
        return if (fasterActsFirst) MoveOrder.FIRST else MoveOrder.SECOND
    }
}
