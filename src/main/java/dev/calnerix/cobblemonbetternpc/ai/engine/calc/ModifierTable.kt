package dev.calnerix.cobblemonbetternpc.ai.engine.calc

import dev.calnerix.cobblemonbetternpc.ai.engine.data.TypeChart
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MonState
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveCategory
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveFlag
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveInfo
import dev.calnerix.cobblemonbetternpc.ai.engine.model.SideState
import dev.calnerix.cobblemonbetternpc.ai.engine.model.StatusCondition
import dev.calnerix.cobblemonbetternpc.ai.engine.model.TypeId

/**
 * Modificadores contextuais: cada regra é uma chave explícita com seu
 * multiplicador (item, ability, status e screens). Itens/habilidades não
 * listados não aplicam modificador.
 */
object ModifierTable {

    /**
     * Imunidade de tipo concedida pela habilidade do defensor.
     */
    fun typeImmunityOverride(move: MoveInfo, defender: MonState): Boolean {
        // A holder with no ability gets no override, and a move with no type is never blocked
        // here.
        val ability = defender.ability ?: return false
        val type = move.type ?: return false
        // Wonderguard blocks any move whose chart effectiveness is 1.0 or less, so only
        // super-effective hits get through.
        return when (ability) {
            "levitate" -> type == TypeId.GROUND
            "flashfire" -> type == TypeId.FIRE
            "sapsipper" -> type == TypeId.GRASS
            "wonderguard" -> TypeChart.effectiveness(type, defender.types) <= 1.0
            "motordrive", "voltabsorb", "lightningrod" -> type == TypeId.ELECTRIC
            "waterabsorb", "stormdrain", "dryskin" -> type == TypeId.WATER
            else -> false
        }
    }

    /** Multiplicador aplicado ao stat ofensivo do atacante (item/ability). */
    fun attackStatMultiplier(attacker: MonState, move: MoveInfo): Double {
        // Status moves are neither physical nor special, so every category-gated factor stays 1.0
        // for them.
        val physical = move.category == MoveCategory.PHYSICAL
        val special = move.category == MoveCategory.SPECIAL
        // Item and ability factors multiply. For example, choiceband with hugepower on a physical
        // move gives 1.5 × 2.0 = 3.0.
        return when (attacker.item) {
            "choiceband" -> if (physical) 1.5 else 1.0
            "choicespecs" -> if (special) 1.5 else 1.0
            "muscleband" -> if (physical) 1.1 else 1.0
            "wiseglasses" -> if (special) 1.1 else 1.0
            else -> 1.0
        } * when (attacker.ability) {
            "purepower", "hugepower" -> if (physical) 2.0 else 1.0
            "guts" -> if (physical && attacker.status != StatusCondition.NONE) 1.5 else 1.0
            else -> 1.0
        }
    }

    /** Multiplicador aplicado ao stat defensivo do alvo (item). */
    fun defenseStatMultiplier(defender: MonState, move: MoveInfo): Double = when (defender.item) {
        "assaultvest" -> if (move.category == MoveCategory.SPECIAL) 1.5 else 1.0
        "eviolite" -> 1.5
        else -> 1.0
    }

    /** Multiplicadores do bloco de base power. */
    fun movePowerMultiplier(attacker: MonState, move: MoveInfo, effectiveness: Double): Double {
        var m = 1.0
        // Technician also applies to a base power of exactly 60.
        when (attacker.ability) {
            "technician" -> if (move.basePower <= 60) m *= 1.5
            "sharpness" -> if (MoveFlag.SLICE in move.flags) m *= 1.5
            "ironfist" -> if (MoveFlag.PUNCH in move.flags) m *= 1.2
            "strongjaw" -> if (MoveFlag.BITE in move.flags) m *= 1.5
            "toughclaws" -> if (MoveFlag.CONTACT in move.flags) m *= 1.3
        }
        return m
    }

    /**
     * Bloco final do dano: screens do defensor, tintedlens amplifica golpe
     * "não efetivo", redutores do defensor (multiscale/shadowshield com HP
     * cheio, filter/solidrock/prismarmor, thickfat), item do atacante
     * (expertbelt no super efetivo, lifeorb).
     */
    fun finalMultiplier(
        attacker: MonState,
        defender: MonState,
        move: MoveInfo,
        effectiveness: Double,
        defenderSide: SideState,
    ): Double {
        // All factors compound. For example, reflect plus lifeorb on a physical hit gives 0.5 ×
        // 1.3 = 0.65.
        var m = 1.0
        // Screens do lado defensor.
        val physical = move.category == MoveCategory.PHYSICAL
        val special = move.category == MoveCategory.SPECIAL
        // Aurora veil covers both categories, and the halving is applied once even when several
        // screens are up.
        if ((defenderSide.reflect && physical) || (defenderSide.lightScreen && special) ||
            defenderSide.auroraVeil
        ) m *= 0.5
        // The check uses >=, so any HP at or above max counts as full.
        if ((defender.ability == "multiscale" || defender.ability == "shadowshield") &&
            defender.currentHp >= defender.maxHp
        ) m *= 0.5
        if ((defender.ability == "filter" || defender.ability == "solidrock" ||
            defender.ability == "prismarmor") && effectiveness > 1.0
        ) m *= 0.75
        // The > 0 check leaves immunities untouched. A 0.5 resisted hit ends at 0.5 × 2.0 = 1.0
        // overall.
        if (attacker.ability == "tintedlens" && effectiveness > 0.0 && effectiveness < 1.0) m *= 2.0
        if (attacker.item == "expertbelt" && effectiveness > 1.0) m *= 1.2
        if (attacker.item == "lifeorb") m *= 1.3
        // Thickfat looks only at the move type, not its category.
        if (defender.ability == "thickfat" &&
            (move.type == TypeId.FIRE || move.type == TypeId.ICE)
        ) m *= 0.5
        return m
    }

    /**
     * Penalidade de burn (0.5×) quando o move é físico e o atacante não tem
     * guts nem usa facade.
     */
    fun burnMultiplier(attacker: MonState, move: MoveInfo): Double =
        if (attacker.status == StatusCondition.BURN && move.category == MoveCategory.PHYSICAL
            && attacker.ability != "guts" && move.id != "facade"
        ) 0.5 else 1.0
}
