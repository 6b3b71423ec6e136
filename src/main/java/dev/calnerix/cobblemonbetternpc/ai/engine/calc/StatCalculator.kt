package dev.calnerix.cobblemonbetternpc.ai.engine.calc

import dev.calnerix.cobblemonbetternpc.ai.engine.model.FieldState
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MonState
import dev.calnerix.cobblemonbetternpc.ai.engine.model.SideState
import dev.calnerix.cobblemonbetternpc.ai.engine.model.StatusCondition
import kotlin.math.floor

/**
 * Fórmulas de stat calculado e boosts.
 */
object StatCalculator {

    /** Stat HP calculado: `floor((2·base + iv + ev/4)·level/100) + level + 10`. */
    fun hpStat(base: Int, iv: Int, ev: Int, level: Int): Int =
        (2 * base + iv + ev / 4) * level / 100 + level + 10

    /**
     * Demais stats: `floor((floor((2·base + iv + ev/4)·level/100) + 5)·nature)`.
     * Quem chama informa o multiplicador de natureza.
     */
    fun otherStat(base: Int, iv: Int, ev: Int, level: Int, natureMultiplier: Double): Int {
        // Integer division floors before the +5. Base 100, iv 31, ev 252, level 50 gives
        // 294·50/100 + 5 = 152.
        val inner = (2 * base + iv + ev / 4) * level / 100 + 5
        return floor(inner * natureMultiplier).toInt()
    }

    /**
     * Boost em estágios: `+n → (2+n)/2`, `−n → 2/(2+|n|)`,
     * 0 → neutro.
     */
    fun boostMultiplier(stage: Int): Double =
        if (stage >= 0) (2.0 + stage) / 2.0 else 2.0 / (2.0 - stage)

    /**
     * Velocidade efetiva para ordenação de turno: base com boost, choicescarf
     * (1.5), parálise (0.5), tailwind (×2).
     */
    fun effectiveSpeed(mon: MonState, @Suppress("UNUSED_PARAMETER") field: FieldState, side: SideState): Int {
        // Each modifier floors on its own, in this order. Speed 101 with choicescarf and paralysis
        // gives floor(151.5) = 151, then floor(75.5) = 75.
        var speed = floor(mon.stats.spe * boostMultiplier(mon.boosts.spe)).toInt()
        if (mon.item == "choicescarf") speed = floor(speed * 1.5).toInt()
        if (mon.status == StatusCondition.PARALYSIS) speed = floor(speed * 0.5).toInt()
        // Tailwind is applied last, after flooring, so doubling keeps the result an exact integer.
        if (side.tailwind) speed *= 2
        return speed
    }
}
