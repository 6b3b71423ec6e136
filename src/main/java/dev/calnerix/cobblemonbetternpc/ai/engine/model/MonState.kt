/*
 * Snapshots one mon's battle state: typing, stats, HP, status, boosts, moves and party slot.
 */
package dev.calnerix.cobblemonbetternpc.ai.engine.model

data class MonState(
    val uuid: String,
    val speciesId: String,
    val types: List<TypeId>,
    val level: Int,
    val stats: StatBlock,
    val currentHp: Int,
    val maxHp: Int,
    val status: StatusCondition = StatusCondition.NONE,
    val boosts: Boosts = Boosts(),
    val volatiles: VolatileFlags = VolatileFlags(),
    val ability: String? = null,
    val item: String? = null,
    val moves: List<MoveInfo> = emptyList(),
    val isEstimated: Boolean = false,
    /** Whether the mon touches the ground. */
    val grounded: Boolean = true,
    /** Weight in kg. */
    val weightKg: Double = 50.0,
    /** Index in the party. */
    val partyIndex: Int = 0,
    val active: Boolean = false
) {
    /**
     * Negative HP also reads as fainted, not only exactly zero.
     */
    val fainted: Boolean get() = currentHp <= 0
    /**
     * Fraction of max HP, e.g. 30 of 120 gives 0.25; a non-positive maxHp yields 0.0 rather than
     * dividing by zero.
     */
    val hpPct: Double get() = if (maxHp <= 0) 0.0 else currentHp.toDouble() / maxHp.toDouble()
}
