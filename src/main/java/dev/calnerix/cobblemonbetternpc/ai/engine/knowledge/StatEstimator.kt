/*
 * Turns a species' base stats and level into an estimated opponent StatBlock, with the chosen
 * EstimationLevel fixing the IVs, EVs and Speed nature that are handed to StatCalculator for each
 * of the six stats.
 */
package dev.calnerix.cobblemonbetternpc.ai.engine.knowledge

import dev.calnerix.cobblemonbetternpc.ai.engine.calc.StatCalculator
import dev.calnerix.cobblemonbetternpc.ai.engine.model.StatBlock
import dev.calnerix.cobblemonbetternpc.ai.engine.profile.EstimationLevel

/** Calcula os stats prováveis de um oponente a partir da base da espécie e do nível. */
object StatEstimator {
    fun estimate(base: StatBlock, level: Int, mode: EstimationLevel): StatBlock {
        // BASE_ONLY alone uses 0 IVs; the three other modes assume 31.
        val iv = when (mode) {
            EstimationLevel.BASE_ONLY -> 0
            EstimationLevel.IV31_EV0, EstimationLevel.IV31_EV85, EstimationLevel.PESSIMISTIC -> 31
        }
        val ev = when (mode) {
            EstimationLevel.BASE_ONLY, EstimationLevel.IV31_EV0 -> 0
            EstimationLevel.IV31_EV85, EstimationLevel.PESSIMISTIC -> 85
        }
        // Only PESSIMISTIC inflates Speed, with 252 EVs and a 1.1 nature multiplier, while its
        // other stats keep 85 EVs and a neutral 1.0.
        val evSpe = if (mode == EstimationLevel.PESSIMISTIC) 252 else ev
        val speNature = if (mode == EstimationLevel.PESSIMISTIC) 1.1 else 1.0

        return StatBlock(
            hp = StatCalculator.hpStat(base.hp, iv, ev, level),
            atk = StatCalculator.otherStat(base.atk, iv, ev, level, 1.0),
            def = StatCalculator.otherStat(base.def, iv, ev, level, 1.0),
            spa = StatCalculator.otherStat(base.spa, iv, ev, level, 1.0),
            spd = StatCalculator.otherStat(base.spd, iv, ev, level, 1.0),
            spe = StatCalculator.otherStat(base.spe, iv, evSpe, level, speNature),
        )
    }
}
