/*
 * Scores non-damaging moves for a battle AI, returning 0.0 when a move has no value and otherwise
 * a ScoreConstants base plus adjustments. score checks MoveTaxonomy tables in a fixed order and
 * hands the move to the first matching private scorer. Each scorer reads the BattleSnapshot to
 * decide whether the move is worth using. Several scorers estimate incoming damage through
 * MatchupEvaluator, with the opponent as attacker and the result as a fraction of my HP. Nothing
 * is stored between calls, so each score depends only on its arguments.
 */
package dev.calnerix.cobblemonbetternpc.ai.engine.score

import dev.calnerix.cobblemonbetternpc.ai.engine.calc.MoveOrder
import dev.calnerix.cobblemonbetternpc.ai.engine.calc.SpeedOrder
import dev.calnerix.cobblemonbetternpc.ai.engine.data.MoveTaxonomy
import dev.calnerix.cobblemonbetternpc.ai.engine.data.TypeChart
import dev.calnerix.cobblemonbetternpc.ai.engine.model.BattleSnapshot
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MonState
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveInfo
import dev.calnerix.cobblemonbetternpc.ai.engine.model.StatusCondition
import dev.calnerix.cobblemonbetternpc.ai.engine.model.Terrain
import dev.calnerix.cobblemonbetternpc.ai.engine.model.TypeId
import dev.calnerix.cobblemonbetternpc.ai.engine.model.Weather
import dev.calnerix.cobblemonbetternpc.ai.engine.profile.TierProfile

object StatusMoveScorer {

    /**
     * The order of the taxonomy checks matters: a move id found in several tables is scored only
     * by the first match. bestDamagingAvgPct is used only for inflicted status, and theyKOmeFirst
     * only for setup.
     */
    fun score(
        move: MoveInfo,
        me: MonState,
        them: MonState,
        snapshot: BattleSnapshot,
        profile: TierProfile,
        bestDamagingAvgPct: Double,
        canIKO: Boolean,
        theyKOmeFirst: Boolean,
    ): Double {
        // When a damaging move can already knock out the target, every status move scores zero so
        // the KO is chosen.
        if (canIKO) return 0.0
        MoveTaxonomy.statusInflict[move.id]?.let {
            return statusInflictScore(it, move, me, them, snapshot, bestDamagingAvgPct)
        }
        MoveTaxonomy.setup[move.id]?.let { return setupScore(it, me, them, snapshot, theyKOmeFirst) }
        if (move.id in MoveTaxonomy.hazards) return hazardScore(move.id, snapshot)
        if (move.id in MoveTaxonomy.antiHazards) return antiHazardScore(snapshot)
        if (move.id in MoveTaxonomy.recovery) return recoveryScore(me, them, snapshot)
        if (move.id in MoveTaxonomy.protect) return protectScore(me, them)
        MoveTaxonomy.weatherSetup[move.id]?.let { return weatherScore(it, snapshot) }
        MoveTaxonomy.terrainSetup[move.id]?.let { return terrainScore(it, snapshot) }
        if (move.id in MoveTaxonomy.trickRoom) return trickRoomScore(snapshot)
        if (move.id in MoveTaxonomy.antiBoost) return antiBoostScore(them)
        return 0.0
    }

    private fun statusInflictScore(
        inflicted: StatusCondition,
        move: MoveInfo,
        me: MonState,
        them: MonState,
        snap: BattleSnapshot,
        bestDmgAvg: Double,
    ): Double {
        // A target that already has a major status cannot receive another.
        if (them.status != StatusCondition.NONE) return 0.0
        val moveType = move.type
        // If the move's own type has zero effect on the target's types, the move fails outright.
        // Moves with a null type skip this check.
        if (moveType != null && TypeChart.effectiveness(moveType, them.types) == 0.0) return 0.0

        // Type-based immunities for each status. Sleep and freeze have none here.
        val immune = when (inflicted) {
            StatusCondition.TOXIC, StatusCondition.POISON ->
                TypeId.STEEL in them.types || TypeId.POISON in them.types
            StatusCondition.PARALYSIS -> TypeId.ELECTRIC in them.types
            StatusCondition.BURN -> TypeId.FIRE in them.types
            StatusCondition.SLEEP,
            StatusCondition.FREEZE,
            StatusCondition.NONE -> false
        }
        if (immune) return 0.0
        // If my best damaging move already reaches the threshold average, attacking is preferred
        // over inflicting status.
        if (bestDmgAvg >= ScoreConstants.STATUS_DAMAGE_SKIP_THRESHOLD) return 0.0

        // Null is passed for both moves, so the order comes from speed and field effects rather
        // than from move choice.
        val theyOutspeed =
            SpeedOrder.whoMovesFirst(me, them, null, null, snap.field, snap.mySide, snap.oppSide) ==
                MoveOrder.SECOND

        return when (inflicted) {
            StatusCondition.TOXIC, StatusCondition.POISON -> {
                val theirDmg = theirBestDamageVsMe(me, them, snap)
                ScoreConstants.STATUS_BASE_TOXIC + if (theirDmg < 0.35) 8.0 else 0.0
            }
            // Paralysis is worth its full base only when they would move first. Otherwise it gets
            // a flat 10.
            StatusCondition.PARALYSIS -> if (theyOutspeed) ScoreConstants.STATUS_BASE_PARALYSIS else 10.0
            // Burn gets its full base against attackers whose atk is at least their spa. Otherwise
            // it gets 8.
            StatusCondition.BURN ->
                if (them.stats.atk >= them.stats.spa) ScoreConstants.STATUS_BASE_BURN else 8.0
            // Sleep is scaled by hit chance. For example, accuracy 75 gives 0.75 ×
            // STATUS_BASE_SLEEP.
            StatusCondition.SLEEP -> ScoreConstants.STATUS_BASE_SLEEP * normalizedAccuracy(move)
            StatusCondition.FREEZE, StatusCondition.NONE -> 0.0
        }
    }

    /**
     * stages comes from the setup table. A worked example: 2 stages with 10% incoming damage gives
     * SETUP_BASE + 2×SETUP_PER_STAGE − 5.
     */
    private fun setupScore(
        stages: Int,
        me: MonState,
        them: MonState,
        snap: BattleSnapshot,
        themKOsMe: Boolean,
    ): Double {
        if (themKOsMe) return 0.0
        if (me.hpPct < ScoreConstants.SETUP_HP_MIN) return 0.0
        // Setup stops once the net positive boost reaches +4.
        if (me.boosts.netPositive >= 4) return 0.0
        val theirDmg = theirBestDamageVsMe(me, them, snap)
        if (theirDmg >= ScoreConstants.SETUP_INCOMING_MAX) return 0.0
        // Each 1% of incoming damage subtracts 0.5 points.
        return ScoreConstants.SETUP_BASE + ScoreConstants.SETUP_PER_STAGE * stages - theirDmg * 50.0
    }

    private fun hazardScore(moveId: String, snap: BattleSnapshot): Double {
        val opp = snap.oppSide
        // Counts grounded, non-fainted mons on the opponent's side, active and bench together.
        // Stealth Rock uses aliveCount instead.
        val groundedAlive = (opp.active + opp.bench).count { !it.fainted && it.grounded }
        return when (moveId) {
            "stealthrock" -> when {
                opp.stealthRock -> 0.0
                opp.aliveCount >= 3 -> ScoreConstants.HAZARD_SR_3PLUS
                opp.aliveCount == 2 -> ScoreConstants.HAZARD_SR_2
                else -> 0.0
            }
            "spikes" ->
                if (groundedAlive >= 2)
                    // The current layer count indexes the score table. getOrElse returns 0.0 once
                    // the count runs past the table's end.
                    ScoreConstants.SPIKES_LAYER_SCORES.getOrElse(opp.spikes) { 0.0 }
                else 0.0
            "toxicspikes" ->
                if (groundedAlive >= 2)
                    ScoreConstants.TSPIKES_LAYER_SCORES.getOrElse(opp.toxicSpikes) { 0.0 }
                else 0.0
            "stickyweb" ->
                if (!opp.stickyWeb && groundedAlive >= 2) ScoreConstants.STICKY_WEB else 0.0
            else -> 0.0
        }
    }

    private fun antiHazardScore(snap: BattleSnapshot): Double {
        val mine = snap.mySide
        val haz = mine.stealthRock || mine.spikes > 0 || mine.toxicSpikes > 0 || mine.stickyWeb
        if (!haz) return 0.0

        val alive = (mine.active + mine.bench).filter { !it.fainted }
        // Counts mons that are weak to Rock while Stealth Rock is up, or grounded while Spikes are
        // up. Toxic Spikes or Sticky Web alone add no one here.
        val caring = alive.count { mon ->
            (mine.stealthRock && TypeChart.effectiveness(TypeId.ROCK, mon.types) > 1.0) ||
                (mine.spikes > 0 && mon.grounded)
        }
        // Removal is considered only when at least two of my living mons are affected.
        if (caring < 2) return 0.0

        // The bonus counts only Rock-weak mons, so with only Spikes up the score is the bare base.
        // For example, Rock up with three Rock-weak mons gives BASE + 3×PER_WEAK.
        val srWeak = alive.count { mine.stealthRock && TypeChart.effectiveness(TypeId.ROCK, it.types) > 1.0 }
        return ScoreConstants.HAZARD_REMOVAL_BASE + ScoreConstants.HAZARD_REMOVAL_PER_WEAK * srWeak
    }

    private fun recoveryScore(me: MonState, them: MonState, snap: BattleSnapshot): Double {
        // hpPct is a fraction here, as the 1.0 − hpPct below shows.
        if (me.hpPct >= ScoreConstants.RECOVERY_HP_MAX) return 0.0
        // Healing is skipped when they can take half my HP or more in one hit.
        if (theirBestDamageVsMe(me, them, snap) >= 0.5) return 0.0
        // For example, hpPct 0.4 gives RECOVERY_BASE + 0.6×RECOVERY_SCALE.
        return ScoreConstants.RECOVERY_BASE + ScoreConstants.RECOVERY_SCALE * (1.0 - me.hpPct)
    }

    private fun protectScore(me: MonState, them: MonState): Double {
        // Protect is scored only when protectStreak is 0.
        if (me.volatiles.protectStreak != 0) return 0.0
        val cheeseable =
            them.status == StatusCondition.TOXIC ||
                them.status == StatusCondition.POISON ||
                them.status == StatusCondition.BURN
        // The bonus applies when the foe takes residual damage each turn, so stalling with Protect
        // costs them HP.
        return ScoreConstants.PROTECT_BASE + if (cheeseable) ScoreConstants.PROTECT_RESIDUAL_BONUS else 0.0
    }

    private fun weatherScore(target: Weather, snap: BattleSnapshot): Double {
        // Setting the weather that is already active is worth nothing.
        if (snap.field.weather == target) return 0.0
        val boosted = when (target) {
            Weather.RAIN -> setOf(TypeId.WATER)
            Weather.SUN -> setOf(TypeId.FIRE)
            Weather.SAND -> setOf(TypeId.ROCK, TypeId.GROUND, TypeId.STEEL)
            Weather.SNOW -> setOf(TypeId.ICE)
            Weather.NONE -> emptySet()
        }
        return synergyScore(boosted, snap)
    }

    private fun terrainScore(target: Terrain, snap: BattleSnapshot): Double {
        // Setting the terrain that is already active is worth nothing.
        if (snap.field.terrain == target) return 0.0
        val boosted = when (target) {
            Terrain.ELECTRIC -> setOf(TypeId.ELECTRIC)
            Terrain.GRASSY -> setOf(TypeId.GRASS)
            Terrain.MISTY -> setOf(TypeId.FAIRY)
            Terrain.PSYCHIC -> setOf(TypeId.PSYCHIC)
            Terrain.NONE -> emptySet()
        }
        return synergyScore(boosted, snap)
    }

    /**
     * Weather and terrain both use this, so terrain also scores with the WEATHER_ constants. A mon
     * counts once if any of its types is boosted. For example, three Water mons under rain give
     * BASE + 3×PER_SYNERGY.
     */
    private fun synergyScore(boostedTypes: Set<TypeId>, snap: BattleSnapshot): Double {
        if (boostedTypes.isEmpty()) return 0.0
        val myAlive = (snap.mySide.active + snap.mySide.bench).filter { !it.fainted }
        val synergy = myAlive.count { mon -> mon.types.any { it in boostedTypes } }
        if (synergy < 2) return 0.0
        return ScoreConstants.WEATHER_BASE + ScoreConstants.WEATHER_PER_SYNERGY * synergy
    }

    /**
     * Trick Room scores only when my median living speed is below theirs. For example, mine [50,
     * 60, 100] gives 60 against theirs [80, 120] at 100.0, so it scores.
     */
    private fun trickRoomScore(snap: BattleSnapshot): Double {
        if (snap.field.trickRoom) return 0.0
        val mySpeeds = (snap.mySide.active + snap.mySide.bench)
            .filter { !it.fainted }
            .map { it.stats.spe }
        val oppSpeeds = (snap.oppSide.active + snap.oppSide.bench)
            .filter { !it.fainted }
            .map { it.stats.spe }
        // The empty check guards median, which would index an empty list.
        if (mySpeeds.isEmpty() || oppSpeeds.isEmpty()) return 0.0
        return if (median(mySpeeds) < median(oppSpeeds)) ScoreConstants.TRICK_ROOM_SCORE else 0.0
    }

    private fun antiBoostScore(them: MonState): Double {
        if (them.boosts.netPositive < 2) return 0.0
        // The score is capped at 30. For example, +3 net gives min(30, 3×ANTI_BOOST_PER_STAGE).
        return minOf(30.0, ScoreConstants.ANTI_BOOST_PER_STAGE * them.boosts.netPositive)
    }

    /**
     * The opponent and their side are passed as attacker, and me and my side as defender.
     */
    private fun theirBestDamageVsMe(me: MonState, them: MonState, snap: BattleSnapshot): Double =
        MatchupEvaluator.bestAvgDamage(them, me, snap.field, snap.oppSide, snap.mySide)

    // Accuracy may be stored either as a percentage or as a fraction.
    private fun normalizedAccuracy(move: MoveInfo): Double =
        if (move.bypassAccuracy) 1.0
        else if (move.accuracy > 1.0) (move.accuracy / 100.0).coerceIn(0.0, 1.0)
        else move.accuracy.coerceIn(0.0, 1.0)

    /**
     * With an even count, the two middle values are averaged. For example, [80, 120] gives 100.0.
     * Callers must pass a non-empty list.
     */
    private fun median(values: List<Int>): Double {
        val sorted = values.sorted()
        val mid = sorted.size / 2
        return if (sorted.size % 2 == 1) sorted[mid].toDouble()
        else (sorted[mid - 1] + sorted[mid]) / 2.0
    }
}
