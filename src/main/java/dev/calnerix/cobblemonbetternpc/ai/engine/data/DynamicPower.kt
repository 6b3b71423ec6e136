package dev.calnerix.cobblemonbetternpc.ai.engine.data

import dev.calnerix.cobblemonbetternpc.ai.engine.calc.StatCalculator
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MonState
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveInfo
import dev.calnerix.cobblemonbetternpc.ai.engine.model.StatusCondition
import kotlin.math.floor
import kotlin.math.min

object DynamicPower {

    /**
     * Returns effective base power for a move, accounting for context-dependent calculations.
     * Moves not listed return their static [MoveInfo.basePower] unchanged.
     */
    fun resolveBasePower(move: MoveInfo, attacker: MonState, defender: MonState): Int {
        return when (move.id) {
            "gyroball" -> {
                // Only the divisor is clamped, so a zero-speed attacker still gives a finite
                // power. For example, a defender at 300 against an attacker at 100 gives
                // floor(75.0) + 1 = 76. The result is capped at 150, and a zero-speed defender
                // gives 1.
                val attackerSpeed = boostedSpeed(attacker).coerceAtLeast(1)
                val defenderSpeed = boostedSpeed(defender)
                min(150, floor(25.0 * defenderSpeed / attackerSpeed).toInt() + 1)
            }

            "electroball" -> {
                val attackerSpeed = boostedSpeed(attacker)
                // Each lower bound is inclusive, so equal speeds give 60. For example, 250 against
                // 100 gives 2.5, which means 80.
                val defenderSpeed = boostedSpeed(defender).coerceAtLeast(1)
                val ratio = attackerSpeed.toDouble() / defenderSpeed.toDouble()
                when {
                    ratio >= 4.0 -> 150
                    ratio >= 3.0 -> 120
                    ratio >= 2.0 -> 80
                    ratio >= 1.0 -> 60
                    else -> 40
                }
            }

            "heavyslam", "heatcrash" -> {
                // The 0.1 kg floor keeps the ratio finite for a weightless defender. For example,
                // 300 kg against 100 kg gives 3.0, which means 80.
                val weightRatio = attacker.weightKg / defender.weightKg.coerceAtLeast(0.1)
                when {
                    weightRatio >= 5.0 -> 120
                    weightRatio >= 4.0 -> 100
                    weightRatio >= 3.0 -> 80
                    weightRatio >= 2.0 -> 60
                    else -> 40
                }
            }

            "grassknot", "lowkick" -> {
                // Only the defender's weight counts here. Each lower bound is inclusive, so
                // exactly 100.0 kg gives 100.
                val w = defender.weightKg
                when {
                    w >= 200.0 -> 120
                    w >= 100.0 -> 100
                    w >= 50.0 -> 80
                    w >= 25.0 -> 60
                    w >= 10.0 -> 40
                    else -> 20
                }
            }

            // Acrobatics: 110 when attacker holds no item, 55 otherwise.
            "acrobatics" -> if (attacker.item == null) 110 else 55

            // Knock Off: 97 when the defender holds an item, 65 otherwise.
            "knockoff" -> if (defender.item != null) 97 else 65

            // Hex: 130 when the defender is statused, 65 otherwise.
            "hex" -> if (defender.status != StatusCondition.NONE) 130 else 65

            // Facade: doubled (140) when the attacker is burned, paralyzed, poisoned, or toxic.
            "facade" -> {
                when (attacker.status) {
                    StatusCondition.BURN, StatusCondition.PARALYSIS,
                    StatusCondition.POISON, StatusCondition.TOXIC -> 140
                    // There is no else branch, so adding a StatusCondition constant stops this
                    // from compiling until it is placed in one of the groups.
                    StatusCondition.NONE, StatusCondition.SLEEP, StatusCondition.FREEZE -> move.basePower
                }
            }

            // Foul Play / Body Press: use the move's static base power.
            "foulplay", "bodypress" -> move.basePower

            else -> move.basePower
        }
    }

    /**
     * Returns a fixed damage number for moves whose damage is independent of base power.
     * Returns null for normal damage-calc moves.
     */
    fun fixedDamage(move: MoveInfo, attacker: MonState, defender: MonState): Int? {
        return when (move.id) {
            "dragonrage" -> 40
            "sonicboom" -> 20
            "seismictoss", "nightshade" -> attacker.level
            "superfang", "ruination", "naturesmadness" -> {
                // Halves current HP, minimum 1.
                floor(defender.currentHp / 2.0).toInt().coerceAtLeast(1)
            }
            else -> null
        }
    }

    /**
     * The boosted speed is truncated to a whole number after the multiplier, so both speed-based
     * moves compare integer speeds.
     */
    private fun boostedSpeed(mon: MonState): Int =
        floor(mon.stats.spe * StatCalculator.boostMultiplier(mon.boosts.spe)).toInt()
}
