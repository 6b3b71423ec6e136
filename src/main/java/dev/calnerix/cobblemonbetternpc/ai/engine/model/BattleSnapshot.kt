package dev.calnerix.cobblemonbetternpc.ai.engine.model

/**
 * Um instantâneo imutável da batalha, do ponto de vista do agente.
 *
 * @property slotsPerActor 1 em singles, 2 em doubles.
 * @property legalMoves movimentos legais disponíveis neste turno.
 * @property forceSwitch true quando o turno exige troca.
 */
data class BattleSnapshot(
    val turn: Int,
    val slotsPerActor: Int,
    val field: FieldState,
    val mySide: SideState,
    val oppSide: SideState,
    val myActiveIndex: Int,
    val legalMoves: List<MoveInfo>,
    val forceSwitch: Boolean,
    val trapped: Boolean,
) {
    /**
     * Null when myActiveIndex is outside the active list.
     */
    val myActive: MonState? get() = mySide.active.getOrNull(myActiveIndex)
    /**
     * The first non-fainted active is preferred. If every active has fainted, the first slot is
     * used. The result is null only when the active list is empty.
     */
    val oppActive: MonState? get() =
        oppSide.active.firstOrNull { !it.fainted } ?: oppSide.active.firstOrNull()
}
