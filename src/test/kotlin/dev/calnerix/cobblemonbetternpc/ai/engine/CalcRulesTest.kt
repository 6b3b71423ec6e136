/*
 * Pins the engine's calculators to worked numbers: DamageCalculator's expected damage,
 * StatCalculator's stat, boost and speed rules, SpeedOrder's turn order, TypeChart, DynamicPower's
 * situational powers and ModifierTable's multipliers. Each case starts from one monState attacker,
 * a default field and one empty side used for both sides. It changes a single property through
 * copy, so each assertion isolates one rule.
 */
package dev.calnerix.cobblemonbetternpc.ai.engine

import dev.calnerix.cobblemonbetternpc.ai.engine.calc.DamageCalculator
import dev.calnerix.cobblemonbetternpc.ai.engine.calc.DamageResult
import dev.calnerix.cobblemonbetternpc.ai.engine.calc.ModifierTable
import dev.calnerix.cobblemonbetternpc.ai.engine.calc.MoveOrder
import dev.calnerix.cobblemonbetternpc.ai.engine.calc.SpeedOrder
import dev.calnerix.cobblemonbetternpc.ai.engine.calc.StatCalculator
import dev.calnerix.cobblemonbetternpc.ai.engine.data.DynamicPower
import dev.calnerix.cobblemonbetternpc.ai.engine.data.TypeChart
import dev.calnerix.cobblemonbetternpc.ai.engine.model.FieldState
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MonState
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveCategory
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveFlag
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveInfo
import dev.calnerix.cobblemonbetternpc.ai.engine.model.SideState
import dev.calnerix.cobblemonbetternpc.ai.engine.model.StatBlock
import dev.calnerix.cobblemonbetternpc.ai.engine.model.StatusCondition
import dev.calnerix.cobblemonbetternpc.ai.engine.model.TypeId
import dev.calnerix.cobblemonbetternpc.monState
import dev.calnerix.cobblemonbetternpc.move
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CalcRulesTest {
    private val field = FieldState()
    private val side = SideState(emptyList(), emptyList())
    private val attacker = monState("a")
    /**
     * A typeless 80-power move, so neither a same-type bonus nor type effectiveness enters the
     * damage.
     */
    private val typeless = move("strike", null, 80)

    /**
     * Expected damage from the shared attacker, with the same empty side for attacker and
     * defender.
     */
    private fun damage(defender: MonState, m: MoveInfo = typeless) = DamageCalculator.expected(attacker, defender, m, field, side, side)

    /**
     * Traced: floor(22 × 80 × 100 / 100 / 50) + 2 = 37, and the 85% roll floors 31.45 to 31;
     * against 100 max HP these become fractions. At 35 HP, 0.95 × 37 = 35.15 floors to 35 and
     * knocks out, while 0.94 gives 34. With Sturdy every roll exceeds 30 HP, yet the KO chance
     * stays 0.
     */
    @Test
    fun `damage follows the level 50 worked example and its 16 rolls`() {
        // Level factor 22, power 80, 100 Atk against 100 Def: core 37, rolls 31..37, average 34.
        assertEquals(DamageResult(0.31, 0.34, 0.37, 0.0, false), damage(monState("d")))
        // At 35 HP the rolls from 95% up knock out: 6 of 16.
        assertEquals(6 / 16.0, damage(monState("d").copy(currentHp = 35)).koProbability)
        // Sturdy holds at full HP against a single hit.
        assertEquals(0.0, damage(monState("d", hp = 30).copy(ability = "sturdy")).koProbability)
    }

    @Test
    fun `immunities deal nothing, fixed damage ignores stats`() {
        // Electric into Ground, and Ground into a Levitate holder, both return NONE.
        assertEquals(DamageResult.NONE, damage(monState("d", TypeId.GROUND), move("bolt", TypeId.ELECTRIC, 90)))
        assertEquals(DamageResult.NONE, damage(monState("d").copy(ability = "levitate"), move("quake", TypeId.GROUND, 100)))
        // Seismic Toss deals the attacker's level, 50 of the defender's 100 HP, whatever the stats
        // and despite 0 power.
        assertEquals(0.5, damage(monState("d"), move("seismictoss", TypeId.FIGHTING, 0)).avgPct)
    }

    @Test
    fun `stat formulas, boosts and effective speed`() {
        // The results fit the usual formula: (2 × 100 + 31 + 252 / 4) × 50 / 100 = 147, plus 5
        // gives 152. HP adds level + 10 instead, giving 207.
        assertEquals(152, StatCalculator.otherStat(100, 31, 252, 50, 1.0))
        assertEquals(207, StatCalculator.hpStat(100, 31, 252, 50))
        // Stages scale as (2 + n) / 2 going up and 2 / (2 − n) going down: +2 gives 4 / 2 and −1
        // gives 2 / 3.
        assertEquals(2.0, StatCalculator.boostMultiplier(2))
        assertEquals(2.0 / 3.0, StatCalculator.boostMultiplier(-1))
        val scarfedParalysed = monState("s").copy(stats = StatBlock(1, 1, 1, 1, 1, 101), item = "choicescarf", status = StatusCondition.PARALYSIS)
        // The numbers fit halving 101 for paralysis to 50 first, then the scarf's 1.5 gives 75 and
        // tailwind doubles it to 150. Applying the scarf first would give 151 under tailwind.
        assertEquals(75, StatCalculator.effectiveSpeed(scarfedParalysed, field, side))
        assertEquals(150, StatCalculator.effectiveSpeed(scarfedParalysed, field, side.copy(tailwind = true)))
    }

    @Test
    fun `priority decides before speed, and trick room reverses speed`() {
        val fast = monState("f", stat = 120)
        val slow = monState("s", stat = 80)
        // With no moves given, the faster Pokémon moves first.
        assertEquals(MoveOrder.FIRST, SpeedOrder.whoMovesFirst(fast, slow, null, null, field, side, side))
        // Priority +1 outweighs a 40-point speed gap.
        assertEquals(MoveOrder.FIRST, SpeedOrder.whoMovesFirst(slow, fast, move("quick", null, 40, priority = 1), null, field, side, side))
        // Trick Room lets the slower Pokémon move first, and equal speeds give a tie rather than
        // either side.
        assertEquals(MoveOrder.FIRST, SpeedOrder.whoMovesFirst(slow, fast, null, null, field.copy(trickRoom = true), side, side))
        assertEquals(MoveOrder.SPEED_TIE, SpeedOrder.whoMovesFirst(slow, slow, null, null, field, side, side))
    }

    @Test
    fun `type chart multiplies per defending type`() {
        // The attacking type comes first, and the per-type factors multiply. Ground cannot hit
        // Flying, yet Flying hits Ground neutrally; Ice on Dragon/Flying is 2 × 2 = 4, and Fire on
        // Water/Grass is 0.5 × 2 = 1.
        assertEquals(0.0, TypeChart.effectiveness(TypeId.GROUND, listOf(TypeId.FLYING)))
        assertEquals(1.0, TypeChart.effectiveness(TypeId.FLYING, listOf(TypeId.GROUND)))
        assertEquals(4.0, TypeChart.effectiveness(TypeId.ICE, listOf(TypeId.DRAGON, TypeId.FLYING)))
        assertEquals(1.0, TypeChart.effectiveness(TypeId.FIRE, listOf(TypeId.WATER, TypeId.GRASS)))
    }

    @Test
    fun `context-dependent base power`() {
        fun speed(s: Int) = monState("x").copy(stats = StatBlock(1, 1, 1, 1, 1, s))
        // Gyro Ball against a target three times faster: 25 × 300 / 100 + 1 = 76.
        assertEquals(76, DynamicPower.resolveBasePower(move("gyroball", TypeId.STEEL, 0), speed(100), speed(300)))
        // Electro Ball at 2.5 times the target's speed gives 80, and at equal speed gives 60.
        assertEquals(80, DynamicPower.resolveBasePower(move("electroball", TypeId.ELECTRIC, 0), speed(250), speed(100)))
        assertEquals(60, DynamicPower.resolveBasePower(move("electroball", TypeId.ELECTRIC, 0), speed(100), speed(100)))
        // Heavy Slam at three times the target's weight gives 80, and Low Kick against 100 kg
        // gives 100.
        assertEquals(80, DynamicPower.resolveBasePower(move("heavyslam", TypeId.STEEL, 0), monState("h").copy(weightKg = 300.0), monState("l").copy(weightKg = 100.0)))
        assertEquals(100, DynamicPower.resolveBasePower(move("lowkick", TypeId.FIGHTING, 0), attacker, monState("w").copy(weightKg = 100.0)))
        // Knock Off against an item holder: 65 × 1.5 = 97.5, which floors to 97.
        assertEquals(97, DynamicPower.resolveBasePower(move("knockoff", TypeId.DARK, 65), attacker, monState("i").copy(item = "leftovers")))
    }

    @Test
    fun `item, ability, screen and burn modifiers`() {
        val physical = move("hit", TypeId.NORMAL, 60)
        val special = move("beam", TypeId.NORMAL, 60, MoveCategory.SPECIAL)
        // Choice Band's 1.5 times Huge Power's 2 gives 3 on a physical move; the band does nothing
        // for a special move.
        assertEquals(3.0, ModifierTable.attackStatMultiplier(attacker.copy(item = "choiceband", ability = "hugepower"), physical))
        assertEquals(1.0, ModifierTable.attackStatMultiplier(attacker.copy(item = "choiceband"), special))
        // Life Orb's 1.3 times Reflect's 0.5 gives 0.65, compared with a small tolerance. Tinted
        // Lens doubles when effectiveness is 0.5.
        assertEquals(0.65, ModifierTable.finalMultiplier(attacker.copy(item = "lifeorb"), attacker, physical, 1.0, side.copy(reflect = true)), 1e-9)
        assertEquals(2.0, ModifierTable.finalMultiplier(attacker.copy(ability = "tintedlens"), attacker, physical, 0.5, side))
        // Technician gives 1.5 at 60 power, and Iron Fist gives 1.2 on punch-flagged moves.
        assertEquals(1.5, ModifierTable.movePowerMultiplier(attacker.copy(ability = "technician"), physical, 1.0))
        assertEquals(1.2, ModifierTable.movePowerMultiplier(attacker.copy(ability = "ironfist"), physical.copy(flags = setOf(MoveFlag.PUNCH)), 1.0))
        val burned = attacker.copy(status = StatusCondition.BURN)
        // A burn halves physical damage unless the attacker has Guts.
        assertEquals(0.5, ModifierTable.burnMultiplier(burned, physical))
        assertEquals(1.0, ModifierTable.burnMultiplier(burned.copy(ability = "guts"), physical))
    }
}
