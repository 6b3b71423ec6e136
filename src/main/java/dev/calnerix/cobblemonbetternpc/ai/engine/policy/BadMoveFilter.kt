/*
 * Decides, before scoring, whether a move is not worth using against the current target. isBad
 * runs a chain of independent checks and returns true at the first that matches: moves listed in
 * MoveTaxonomy.selfKO, damaging moves the target is immune to, status-inflicting moves against a
 * statused or immune target, powder moves against Grass or Overcoat, wasted recovery or setup, and
 * hazards already at their cap. It reads only its arguments and keeps no state between calls.
 */
package dev.calnerix.cobblemonbetternpc.ai.engine.policy

import dev.calnerix.cobblemonbetternpc.ai.engine.calc.ModifierTable
import dev.calnerix.cobblemonbetternpc.ai.engine.data.MoveTaxonomy
import dev.calnerix.cobblemonbetternpc.ai.engine.data.TypeChart
import dev.calnerix.cobblemonbetternpc.ai.engine.model.BattleSnapshot
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MonState
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveCategory
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveInfo
import dev.calnerix.cobblemonbetternpc.ai.engine.model.StatusCondition
import dev.calnerix.cobblemonbetternpc.ai.engine.model.TypeId

/**
 * Filtr "špatných" tahů s kontextem trenéra. Čisté funkce.
 */
object BadMoveFilter {

    private val powderMoves = setOf("sleeppowder", "spore", "stunspore", "poisonpowder")

    /** true = nepoužitelný tah. */
    fun isBad(
        move: MoveInfo,
        me: MonState,
        them: MonState,
        snapshot: BattleSnapshot
    ): Boolean {
        if (move.id in MoveTaxonomy.selfKO) return true

        val mt = move.type
        if (move.category != MoveCategory.STATUS && mt != null) {
            // Status moves skip this check; those that inflict a status get their own type check
            // below.
            if (TypeChart.effectiveness(mt, them.types) == 0.0) return true
            // A second source of immunity beyond the type chart, decided by ModifierTable for this
            // move and target.
            if (ModifierTable.typeImmunityOverride(move, them)) return true
        }

        // status už na cíli nebo typová imunita vůči statusu
        val inflicts = MoveTaxonomy.statusInflict[move.id]
        if (inflicts != null) {
            // Any existing status blocks a new one, so a poisoning move into a burned target is
            // rejected.
            if (them.status != StatusCondition.NONE) return true
            if (mt != null && TypeChart.effectiveness(mt, them.types) == 0.0) return true
            // The when is used as an expression over the enum, so every StatusCondition constant
            // must appear here.
            val statusImmune = when (inflicts) {
                StatusCondition.TOXIC, StatusCondition.POISON ->
                    them.types.contains(TypeId.STEEL) || them.types.contains(TypeId.POISON)
                StatusCondition.PARALYSIS -> them.types.contains(TypeId.ELECTRIC)
                StatusCondition.BURN -> them.types.contains(TypeId.FIRE)
                StatusCondition.SLEEP, StatusCondition.FREEZE, StatusCondition.NONE -> false
            }
            if (statusImmune) return true
        }

        if (move.id in powderMoves) {
            if (them.types.contains(TypeId.GRASS)) return true
            if (them.ability?.lowercase() == "overcoat") return true
        }

        // hpPct is compared as a fraction, so recovery at 90% HP or more counts as wasted.
        if (move.id in MoveTaxonomy.recovery && me.hpPct >= 0.9) return true
        if (move.id in MoveTaxonomy.setup && me.boosts.netPositive >= 4) return true

        val opp = snapshot.oppSide
        // Caps per hazard on the opponent's side: one layer for Stealth Rock and Sticky Web, two
        // for Toxic Spikes, three for Spikes; any other move never counts as maxed.
        val hazardMaxed = when (move.id) {
            "stealthrock" -> opp.stealthRock
            "toxicspikes" -> opp.toxicSpikes >= 2
            "spikes" -> opp.spikes >= 3
            "stickyweb" -> opp.stickyWeb
            else -> false
        }
        if (hazardMaxed) return true

        // Protect streak guard (žádné dva Protecty v řadě)
        if (move.id in MoveTaxonomy.protect && me.volatiles.protectStreak >= 1) return true

        return false
    }
}
