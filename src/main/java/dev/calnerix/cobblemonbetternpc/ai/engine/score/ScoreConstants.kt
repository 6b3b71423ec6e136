/*
 * Holds the tuning weights shared by the scorers. The damage group feeds
 * `MoveScorer.scoreDamaging`; the status, switching, setup, hazard, recovery, support and pivot
 * groups are named by the kind of decision they weight.
 */
package dev.calnerix.cobblemonbetternpc.ai.engine.score

/** Tuning constants for move scoring. */
object ScoreConstants {
    // damage
    const val KO_BONUS = 40.0
    const val KO_FASTER_BONUS = 20.0
    const val KO_PRIORITY_RESCUE = 25.0
    /**
     * This value is negative because `scoreDamaging` adds it instead of subtracting it.
     */
    const val REVENGE_RISK = -15.0
    /**
     * This value is positive because `scoreDamaging` subtracts it from the total.
     */
    const val RECOIL_PENALTY_AT_LOW_HP = 12.0

    // status
    const val STATUS_BASE_SLEEP = 38.0
    const val STATUS_BASE_PARALYSIS = 28.0
    const val STATUS_BASE_BURN = 26.0
    const val STATUS_BASE_TOXIC = 26.0
    const val STATUS_DAMAGE_SKIP_THRESHOLD = 0.80

    // switching
    const val SWITCH_MARGIN = 12.0
    const val SWITCH_COST = 8.0
    const val RECENT_SWITCH_PENALTY = 15.0

    // setup
    const val SETUP_BASE = 30.0
    const val SETUP_PER_STAGE = 8.0
    const val SETUP_HP_MIN = 0.65
    const val SETUP_INCOMING_MAX = 0.40

    // hazards
    const val HAZARD_SR_3PLUS = 30.0
    const val HAZARD_SR_2 = 18.0
    /**
     * There is one value per layer, three for spikes and two for toxic spikes, and each later
     * layer is worth less.
     */
    val SPIKES_LAYER_SCORES = listOf(20.0, 12.0, 6.0)
    val TSPIKES_LAYER_SCORES = listOf(16.0, 8.0)
    const val STICKY_WEB = 24.0
    const val HAZARD_REMOVAL_BASE = 18.0
    const val HAZARD_REMOVAL_PER_WEAK = 8.0

    // recovery / support
    const val RECOVERY_BASE = 28.0
    const val RECOVERY_SCALE = 35.0
    const val RECOVERY_HP_MAX = 0.55
    const val PROTECT_BASE = 20.0
    const val PROTECT_RESIDUAL_BONUS = 12.0
    const val WEATHER_BASE = 22.0
    const val WEATHER_PER_SYNERGY = 6.0
    const val TRICK_ROOM_SCORE = 26.0
    const val ANTI_BOOST_PER_STAGE = 10.0
    const val STATUS_TARGET_FASTER_BONUS = 10.0

    // pivots
    const val PIVOT_BONUS = 10.0
}
