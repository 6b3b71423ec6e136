package dev.calnerix.cobblemonbetternpc.ai.engine.search

import dev.calnerix.cobblemonbetternpc.ai.engine.calc.DamageCalculator
import dev.calnerix.cobblemonbetternpc.ai.engine.knowledge.BattleMemory
import dev.calnerix.cobblemonbetternpc.ai.engine.model.BattleSnapshot
import dev.calnerix.cobblemonbetternpc.ai.engine.model.EngineDecision
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MonState
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveCategory
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveInfo
import dev.calnerix.cobblemonbetternpc.ai.engine.model.TargetKind
import dev.calnerix.cobblemonbetternpc.ai.engine.profile.TierProfile
import dev.calnerix.cobblemonbetternpc.ai.engine.score.MatchupEvaluator

/**
 * Módulo de OPPONENT MODELING: en vez de simular todas las jugadas posibles del rival,
 * predecimos sus jugadas más probables y devolvemos una mezcla PONDERADA sobre ellas.
 * Nunca asumimos un solo movimiento del rival.
 */
object OpponentPolicy {

    // Pesos por posición de la candidata (1.ª, 2.ª, 3.ª).
    private val WEIGHTS = doubleArrayOf(0.65, 0.25, 0.10)

    /**
     * Devuelve hasta 3 acciones del rival con una distribución ya normalizada (suma 1.0).
     * OJO: NO son las jugadas mejores per se, sino las más probables. Devuelve lista vacía si
     * falta alguno de los activos o el del rival está debilitado.
     */
    fun candidates(
        snapshot: BattleSnapshot,
        memory: BattleMemory,
        profile: TierProfile
    ): List<Pair<EngineDecision, Double>> {
        // Without an opposing active there is nothing to predict, so the result is an empty list.
        val theirActive = snapshot.oppActive ?: return emptyList()
        if (theirActive.fainted) return emptyList()
        // Mi activo: el objetivo contra el que el rival optimizaría.
        val myActive = snapshot.myActive ?: return emptyList()

        // Cada jugada ofensiva disponible con su daño esperado contra MI activo, calculado una sola
        // vez por jugada y ordenado de mayor a menor.
        val damaging = theirActive.moves.withIndex()
            .filter { it.value.category != MoveCategory.STATUS && !it.value.disabled && it.value.ppLeft > 0 }
        val scoredMoves: List<Pair<EngineDecision, Double>> = if (damaging.isEmpty()) {
            // Sin jugadas ofensivas conocidas: asumir un ataque genérico (ver pseudoMove).
            val pseudo = pseudoMove(theirActive)
            // Index -1 marks the pseudo move, which has no slot in the mon's move list. The pseudo
            // move is used only when no damaging move is usable.
            listOf(EngineDecision.UseMove(-1) to avgDamage(theirActive, myActive, pseudo, snapshot))
        } else {
            damaging.map { (i, move) ->
                EngineDecision.UseMove(i) to avgDamage(theirActive, myActive, move, snapshot)
            }.sortedByDescending { it.second }
        }
        // Choice item atorado: no puede alternar, así que las predicciones de jugada se
        // colapsan a la de mayor daño. El switch no queda atorado.
        val moveCandidates = if (memory.possiblyChoiceLocked(theirActive.uuid)) {
            // A locked opponent keeps only its highest-damage move. The switch candidate is still
            // added below.
            scoredMoves.take(1)
        } else scoredMoves

        // Switch por amenaza: si el matchup del rival contra mi activo es muy malo, predecimos
        // que se baja al mon vivo de su banco con mejor matchup contra mi activo.
        val theirMatchup = MatchupEvaluator.score(theirActive, myActive, snapshot, false)
        // Predict a switch only when the opponent's matchup is below -10. If every bench mon has
        // fainted, maxByOrNull yields null and no switch is predicted.
        val switchCand: EngineDecision? = if (theirMatchup < -10.0) {
            snapshot.oppSide.bench.filter { !it.fainted }
                .maxByOrNull { MatchupEvaluator.score(it, myActive, snapshot, false) }
                ?.let { EngineDecision.SwitchTo(it.uuid) }
        } else null

        // The result is capped at three because WEIGHTS has only three entries; a fourth index
        // would be out of bounds.
        val ordered = buildList {
            // Jugada más probable primero; el switch queda entre la 1.ª y la 2.ª, con el resto
            // de las jugadas (en orden de daño decreciente) después.
            moveCandidates.firstOrNull()?.let { add(it.first) }
            switchCand?.let { add(it) }
            moveCandidates.drop(1).forEach { add(it.first) }
        }.take(3)

        if (ordered.isEmpty()) return emptyList()
        // Normalizar el peso de los que sobrevivieron (si quedó solo 1, toma 0.65 -> 1.0).
        val total = (0 until ordered.size).sumOf { WEIGHTS[it] }
        // Weights are renormalised over the entries that remain. For example, two entries give
        // total 0.90, so the weights become 0.722 and 0.278.
        return ordered.mapIndexed { i, action -> action to (WEIGHTS[i] / total) }
    }

    /**
     * Returns avgPct, the expected average damage as a percentage, so moves rank by damage
     * relative to my active's HP.
     */
    private fun avgDamage(theirActive: MonState, myActive: MonState, move: MoveInfo, snapshot: BattleSnapshot): Double =
        DamageCalculator.expected(
            attacker = theirActive,
            defender = myActive,
            move = move,
            field = snapshot.field,
            attackerSide = snapshot.oppSide,
            defenderSide = snapshot.mySide
        ).avgPct

    /**
     * Pseudo-jugada ofensiva para rivales sin movimientos ofensivos conocidos: del primer tipo
     * del mon, potencia 80, física o especial según cuál de sus stats de ataque sea mayor.
     */
    private fun pseudoMove(mon: MonState): MoveInfo = MoveInfo(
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
        emptySet()
    )
}
