package dev.calnerix.cobblemonbetternpc.ai.engine.search

import dev.calnerix.cobblemonbetternpc.ai.engine.data.TypeChart
import dev.calnerix.cobblemonbetternpc.ai.engine.model.BattleSnapshot
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MonState
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveCategory
import dev.calnerix.cobblemonbetternpc.ai.engine.model.SideState
import dev.calnerix.cobblemonbetternpc.ai.engine.model.StatusCondition
import dev.calnerix.cobblemonbetternpc.ai.engine.model.TypeId
import dev.calnerix.cobblemonbetternpc.ai.engine.score.MatchupEvaluator

/**
 * Función de evaluación: da una puntuación continua de la posición (HP, boosts, status,
 * pantallas, peligros y matchup de los activos).
 */
object StateEvaluator {

    // Escala suave aplicada a los boosts de cada stat (DIMINISHING[stage + 6]). En la lista:
    // índice 0 = boost -6, índice 6 = neutro (0.0), índice 12 = boost +6.
    private val DIMINISHING = doubleArrayOf(-3.3, -3.0, -2.5, -2.0, -1.35, -0.75, 0.0, 0.75, 1.35, 2.0, 2.5, 3.0, 3.3)

    /** Puntuación desde la perspectiva de "mí". Positivo = me beneficia. */
    fun evaluate(snapshot: BattleSnapshot, myWincon: String?): Double {
        var score = sideScore(snapshot.mySide)
        val oppScore = sideScore(snapshot.oppSide)

        // Ventaja por matchup entre los activos, acotada a [-20, 20].
        val myActive = snapshot.myActive
        val oppActive = snapshot.oppActive
        if (myActive != null && !myActive.fainted && oppActive != null && !oppActive.fainted) {
            // Clamping keeps an extreme matchup from outweighing the HP and status terms.
            score += MatchupEvaluator.score(myActive, oppActive, snapshot, true).coerceIn(-20.0, 20.0)
        }

        // Penalización si el mon de la condición ganadora está debilitado.
        if (myWincon != null) {
            val win = (snapshot.mySide.active + snapshot.mySide.bench).firstOrNull { it.uuid == myWincon }
            // An unknown wincon uuid matches no mon and adds no penalty.
            if (win != null && win.fainted) score -= 40.0
        }
        // Both sides use the same sideScore, but the matchup term and the wincon penalty apply
        // only to my side.
        return score - oppScore
    }

    private fun sideScore(side: SideState): Double {
        val alive = (side.active + side.bench).filter { !it.fainted }
        var s = 0.0
        for (m in alive) s += monScore(m)

        // Pantallas: Reflect y Light Screen comparten puntaje; Aurora Veil cubre ambas (+40).
        if (side.reflect) s += 20.0
        if (side.lightScreen) s += 20.0
        // The flags add up independently, so Reflect, Light Screen and Aurora Veil together give
        // +80.
        if (side.auroraVeil) s += 40.0
        if (side.tailwind) s += 7.0

        // Peligros de entrada.
        s += hazardScore(side, alive)
        return s
    }

    private fun monScore(m: MonState): Double {
        val hpPct = m.hpPct
        // Every living mon gets a base of 75. At hpPct 1.0 the score is 175.
        var s = 75.0 + 100.0 * hpPct
        // Mon estimado sin movimientos conocidos: bonus fijo por el potencial aún no visto.
        if (m.isEstimated && m.moves.isEmpty()) s += 10.0

        // Setups: los boosts ofensivos importan solo si el mon tiene un movimiento de esa categoría.
        val hasPhys = m.moves.any { it.category == MoveCategory.PHYSICAL }
        val hasSpec = m.moves.any { it.category == MoveCategory.SPECIAL }
        // Attack boosts count only with known physical moves, so a mon with no known moves gains
        // nothing from them.
        if (hasPhys) s += 15.0 * dim(m.boosts.atk)
        if (hasSpec) s += 15.0 * dim(m.boosts.spa)
        s += 15.0 * dim(m.boosts.def)
        s += 15.0 * dim(m.boosts.spd)
        s += 25.0 * dim(m.boosts.spe) // la velocidad pesa más
        s += 3.0 * dim(m.boosts.acc)
        s += 3.0 * dim(m.boosts.eva)

        // Status propios
        s += statusScore(m)
        // Volátiles: Leech Seed y confusión restan, Substitute suma.
        if (m.volatiles.leechSeed) s -= 30.0
        if (m.volatiles.substitute) s += 40.0
        if (m.volatiles.confused) s -= 20.0
        return s
    }

    private fun statusScore(m: MonState): Double = when (m.status) {
        StatusCondition.NONE -> 0.0
        // Burn halves physical damage, so a mon with more special attack takes half the penalty.
        StatusCondition.BURN -> if (m.stats.spa > m.stats.atk) -12.5 else -25.0
        StatusCondition.PARALYSIS -> -25.0
        StatusCondition.SLEEP -> -25.0
        StatusCondition.TOXIC -> -30.0
        StatusCondition.FREEZE -> -40.0
        StatusCondition.POISON -> -10.0
    }

    private fun hazardScore(side: SideState, alive: List<MonState>): Double {
        if (alive.isEmpty()) return 0.0
        // With two alive mons, every hazard penalty is scaled by 0.667.
        val count = Math.min(1.0, alive.size / 3.0) // escala por mons vivos, tope 1.0 con 3 o más
        var h = 0.0
        if (side.stealthRock) {
            // Penalización según la efectividad media de Roca contra los mons vivos.
            var totalEff = 0.0
            for (m in alive) totalEff += TypeChart.effectiveness(TypeId.ROCK, m.types)
            val meanEff = totalEff / alive.size
            // For example, one mon weak to Rock at 4x and one neutral at 1x give a mean of 2.5,
            // which makes -25.
            h -= 10.0 * meanEff
        }
        if (side.spikes > 0) {
            val grounded = alive.count { it.grounded }.toDouble() / alive.size
            // For example, 3 layers with 2 of 4 alive mons grounded gives -10.5.
            h -= 7.0 * side.spikes * grounded
        }
        if (side.toxicSpikes > 0) h -= 7.0
        if (side.stickyWeb) h -= 25.0
        return h * count
    }

    /**
     * Stages outside -6..6 are clamped. For example, +2 maps to 1.35 and -1 maps to -0.75.
     */
    private fun dim(d: Int): Double = DIMINISHING[d.coerceIn(-6, 6) + 6]
}
