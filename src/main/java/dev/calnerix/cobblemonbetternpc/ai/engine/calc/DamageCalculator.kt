/*
 * Estimates one move's damage against one defender and turns it into HP fractions and KO odds.
 * expected first drops status moves, immune targets and zero power. Fixed-damage moves go to
 * fixedResult. Every other move gets its base power from DynamicPower, then stat, level, weather,
 * STAB, type, burn and final modifiers in a set order, flooring after each step. The object keeps
 * no state beyond the set of moves that hit physical Defense.
 */
package dev.calnerix.cobblemonbetternpc.ai.engine.calc

import dev.calnerix.cobblemonbetternpc.ai.engine.data.DynamicPower
import dev.calnerix.cobblemonbetternpc.ai.engine.data.TypeChart
import dev.calnerix.cobblemonbetternpc.ai.engine.model.FieldState
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MonState
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveCategory
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveInfo
import dev.calnerix.cobblemonbetternpc.ai.engine.model.SideState
import dev.calnerix.cobblemonbetternpc.ai.engine.model.TypeId
import dev.calnerix.cobblemonbetternpc.ai.engine.model.Weather
import kotlin.math.floor

/**
 * Damage formula; uncertainty is reported as the 16-roll (85%..100%) range,
 * with item and ability modifiers taken from [ModifierTable].
 */
object DamageCalculator {
    /**
     * Special moves listed here divide by the defender's Defense instead of Special Defense.
     */
    private val targetsPhysicalDefense = setOf("psyshock", "psystrike", "secretsword")

    fun expected(
        attacker: MonState,
        defender: MonState,
        move: MoveInfo,
        field: FieldState,
        attackerSide: SideState,
        defenderSide: SideState,
        spread: Boolean = false,
    ): DamageResult {
        if (move.category == MoveCategory.STATUS) return DamageResult.NONE
        // A defender without a positive max HP takes no damage (avoids dividing by it).
        if (defender.maxHp <= 0) return DamageResult.NONE
        // A move with no type is treated as neutral, 1.0.
        val effectiveness = move.type?.let { TypeChart.effectiveness(it, defender.types) } ?: 1.0

        val fixed = DynamicPower.fixedDamage(move, attacker, defender)
        if (fixed != null) {
            // Fixed damage skips power and stat math but still respects a full type immunity.
            if (effectiveness == 0.0) return DamageResult.NONE
            return fixedResult(fixed, move, defender)
        }
        if (effectiveness == 0.0) return DamageResult.NONE
        // This comes after the fixed-damage branch, so a ModifierTable immunity never stops a
        // fixed-damage move.
        if (ModifierTable.typeImmunityOverride(move, defender)) return DamageResult.NONE

        val raw = DynamicPower.resolveBasePower(move, attacker, defender)
        if (raw <= 0) return DamageResult.NONE
        // The move is copied with the resolved power so the multiplier sees the variable base
        // power, not the listed one.
        val basePower = floorInt(raw * ModifierTable.movePowerMultiplier(attacker, move.copy(basePower = raw), effectiveness))
        if (basePower <= 0) return DamageResult.NONE

        val physical = move.category == MoveCategory.PHYSICAL
        val offense = when {
            // Body Press uses the attacker's Defense and Foul Play uses the defender's Attack,
            // each with that stat's own boost stage.
            move.id == "bodypress" -> attacker.stats.def to attacker.boosts.def
            move.id == "foulplay" -> defender.stats.atk to defender.boosts.atk
            physical -> attacker.stats.atk to attacker.boosts.atk
            else -> attacker.stats.spa to attacker.boosts.spa
        }
        val defense = if (physical || move.id in targetsPhysicalDefense) {
            defender.stats.def to defender.boosts.def
        } else {
            defender.stats.spd to defender.boosts.spd
        }
        val attackStat = floorInt(
            floorInt(offense.first * StatCalculator.boostMultiplier(offense.second)) *
                ModifierTable.attackStatMultiplier(attacker, move),
        )
        // Defense is clamped to at least 1 so the division in core never divides by zero.
        val defenseStat = maxOf(
            1,
            floorInt(
                floorInt(defense.first * StatCalculator.boostMultiplier(defense.second)) *
                    ModifierTable.defenseStatMultiplier(defender, move),
            ),
        )

        // Example: level 50 gives floor(20 + 2) = 22; with power 80 and equal stats of 100, core =
        // floor(22*80*100/100/50) + 2 = 37.
        val levelFactor = floor((2.0 * attacker.level / 5.0) + 2.0)
        var core = floorInt(floor((levelFactor * basePower * attackStat) / defenseStat) / 50.0) + 2

        // Weather.
        val weatherMult = when (field.weather) {
            Weather.RAIN -> when (move.type) {
                TypeId.WATER -> 1.5; TypeId.FIRE -> 0.5; else -> 1.0
            }
            Weather.SUN -> when (move.type) {
                TypeId.FIRE -> 1.5; TypeId.WATER -> 0.5; else -> 1.0
            }
            Weather.NONE, Weather.SAND, Weather.SNOW -> 1.0
        }
        val stab = if (move.type != null && move.type in attacker.types) {
            if (attacker.ability == "adaptability") 2.0 else 1.5
        } else {
            1.0
        }

        // Each multiplier is floored separately, so the order matters: core 37 with spread gives
        // 27, then rain-boosted Water gives 40.
        core = floorInt(core * if (spread) 0.75 else 1.0)
        core = floorInt(core * weatherMult)
        core = floorInt(core * stab)
        core = floorInt(core * effectiveness)
        core = floorInt(core * ModifierTable.burnMultiplier(attacker, move))
        // Damage never falls below 1 after the final multiplier.
        core = maxOf(1, floorInt(core * ModifierTable.finalMultiplier(attacker, defender, move, effectiveness, defenderSide)))

        // Every roll is scaled by the expected hit count, which may be fractional.
        val hits = if (move.expectedHits > 0) move.expectedHits else 1.0
        val hitChance = if (move.bypassAccuracy) 1.0 else move.accuracy.coerceIn(0.0, 1.0)

        val maxHp = defender.maxHp.toDouble()
        val minRoll = rollDamage(core, 85)
        // Integer math: core 40 gives 40*925/1000 = 37.
        val avgRoll = core * 925 / 1000 // midpoint of the 85..100 roll range
        val maxRoll = core

        // Example: core 40, one hit, 36 HP left: rolls 90..100 reach 36 while roll 89 gives 35, so
        // 11 of 16 rolls KO.
        val koRolls = (85..100).count { rollDamage(core, it) * hits >= defender.currentHp }
        // A single hit on a full-HP defender with sturdy or focussash cannot KO, so the odds
        // become 0.
        val sturdyBlocks = defender.currentHp >= defender.maxHp && hits <= 1.0 &&
            (defender.ability == "sturdy" || defender.item == "focussash")
        val koProbability = if (sturdyBlocks) 0.0 else (koRolls / 16.0) * hitChance
        // A KO is guaranteed only when even the lowest roll reaches current HP and the move cannot
        // miss.
        val guaranteed = !sturdyBlocks && hitChance >= 1.0 && minRoll * hits >= defender.currentHp

        return DamageResult(
            minPct = (minRoll * hits) / maxHp,
            avgPct = (avgRoll * hits) / maxHp,
            maxPct = (maxRoll * hits) / maxHp,
            koProbability = koProbability,
            guaranteedKO = guaranteed,
        )
    }

    private fun fixedResult(fixed: Int, move: MoveInfo, defender: MonState): DamageResult {
        // Zero or negative fixed damage counts as no damage.
        if (fixed <= 0) return DamageResult.NONE
        val hitChance = if (move.bypassAccuracy) 1.0 else move.accuracy.coerceIn(0.0, 1.0)
        val pct = fixed.toDouble() / defender.maxHp
        val ko = fixed >= defender.currentHp
        // Fixed damage has no roll spread, so min, avg and max are equal, and the KO odds are just
        // the hit chance.
        return DamageResult(pct, pct, pct, if (ko) hitChance else 0.0, ko && hitChance >= 1.0)
    }

    /**
     * Integer division truncates: 40 at roll 85 gives 34.
     */
    private fun rollDamage(damage: Int, roll: Int): Int = damage * roll / 100

    /**
     * Floors toward negative infinity before converting, unlike a bare toInt on negative values.
     */
    private fun floorInt(value: Double): Int = floor(value).toInt()
}
