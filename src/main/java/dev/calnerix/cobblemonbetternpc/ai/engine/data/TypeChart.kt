/*
 * Builds a fixed table of attack multipliers between TypeId values once, when the object is first
 * used, and answers queries from it. buildChart starts every pair at 1.0 and overwrites only the
 * listed pairs, so any pair not named stays neutral. The two-type effectiveness reads one cell by
 * ordinal, and the list overload multiplies those cells across every defending type. Nothing
 * changes the table after construction, so callers may query it in any order.
 */
package dev.calnerix.cobblemonbetternpc.ai.engine.data

import dev.calnerix.cobblemonbetternpc.ai.engine.model.TypeId

object TypeChart {

    /**
     * Side length of the square table. Every TypeId used here must have an ordinal below this,
     * because an ordinal of SIZE or more would spill into the next row or index past the SIZE *
     * SIZE slots.
     */
    private const val SIZE = 18

    // Row-major: index = attacking.ordinal * SIZE + defending.ordinal
    private val chart: DoubleArray = buildChart()

    /**
     * Runs once, from the chart property initializer during object initialisation. The returned
     * array is kept privately and never handed out, so the table cannot change after this returns.
     */
    private fun buildChart(): DoubleArray {
        // Every cell starts at 1.0, meaning neutral, so only non-neutral pairs need a set call.
        // With SIZE at 18 this is 324 cells, indexed 0 to 323.
        val matrix = DoubleArray(SIZE * SIZE) { 1.0 }

        // Local helper that closes over matrix. A second call for the same pair would overwrite
        // the first, so the last call for a pair is the value that is kept.
        fun set(attacking: TypeId, defending: TypeId, value: Double) {
            matrix[attacking.ordinal * SIZE + defending.ordinal] = value
        }

        set(TypeId.NORMAL, TypeId.ROCK, 0.5)
        set(TypeId.NORMAL, TypeId.GHOST, 0.0)
        set(TypeId.NORMAL, TypeId.STEEL, 0.5)

        set(TypeId.FIRE, TypeId.FIRE, 0.5)
        set(TypeId.FIRE, TypeId.WATER, 0.5)
        set(TypeId.FIRE, TypeId.GRASS, 2.0)
        set(TypeId.FIRE, TypeId.ICE, 2.0)
        set(TypeId.FIRE, TypeId.BUG, 2.0)
        set(TypeId.FIRE, TypeId.ROCK, 0.5)
        set(TypeId.FIRE, TypeId.DRAGON, 0.5)
        set(TypeId.FIRE, TypeId.STEEL, 2.0)

        set(TypeId.WATER, TypeId.FIRE, 2.0)
        set(TypeId.WATER, TypeId.WATER, 0.5)
        set(TypeId.WATER, TypeId.GRASS, 0.5)
        set(TypeId.WATER, TypeId.GROUND, 2.0)
        set(TypeId.WATER, TypeId.ROCK, 2.0)
        set(TypeId.WATER, TypeId.DRAGON, 0.5)

        set(TypeId.ELECTRIC, TypeId.WATER, 2.0)
        set(TypeId.ELECTRIC, TypeId.ELECTRIC, 0.5)
        set(TypeId.ELECTRIC, TypeId.GRASS, 0.5)
        set(TypeId.ELECTRIC, TypeId.GROUND, 0.0)
        set(TypeId.ELECTRIC, TypeId.FLYING, 2.0)
        set(TypeId.ELECTRIC, TypeId.DRAGON, 0.5)

        set(TypeId.GRASS, TypeId.FIRE, 0.5)
        set(TypeId.GRASS, TypeId.WATER, 2.0)
        set(TypeId.GRASS, TypeId.GRASS, 0.5)
        set(TypeId.GRASS, TypeId.POISON, 0.5)
        set(TypeId.GRASS, TypeId.GROUND, 2.0)
        set(TypeId.GRASS, TypeId.FLYING, 0.5)
        set(TypeId.GRASS, TypeId.BUG, 0.5)
        set(TypeId.GRASS, TypeId.ROCK, 2.0)
        set(TypeId.GRASS, TypeId.DRAGON, 0.5)
        set(TypeId.GRASS, TypeId.STEEL, 0.5)

        set(TypeId.ICE, TypeId.FIRE, 0.5)
        set(TypeId.ICE, TypeId.WATER, 0.5)
        set(TypeId.ICE, TypeId.GRASS, 2.0)
        set(TypeId.ICE, TypeId.ICE, 0.5)
        set(TypeId.ICE, TypeId.GROUND, 2.0)
        set(TypeId.ICE, TypeId.FLYING, 2.0)
        set(TypeId.ICE, TypeId.DRAGON, 2.0)
        set(TypeId.ICE, TypeId.STEEL, 0.5)

        set(TypeId.FIGHTING, TypeId.NORMAL, 2.0)
        set(TypeId.FIGHTING, TypeId.ICE, 2.0)
        set(TypeId.FIGHTING, TypeId.POISON, 0.5)
        set(TypeId.FIGHTING, TypeId.FLYING, 0.5)
        set(TypeId.FIGHTING, TypeId.PSYCHIC, 0.5)
        set(TypeId.FIGHTING, TypeId.BUG, 0.5)
        set(TypeId.FIGHTING, TypeId.ROCK, 2.0)
        set(TypeId.FIGHTING, TypeId.GHOST, 0.0)
        set(TypeId.FIGHTING, TypeId.DARK, 2.0)
        set(TypeId.FIGHTING, TypeId.STEEL, 2.0)
        set(TypeId.FIGHTING, TypeId.FAIRY, 0.5)

        set(TypeId.POISON, TypeId.GRASS, 2.0)
        set(TypeId.POISON, TypeId.POISON, 0.5)
        set(TypeId.POISON, TypeId.GROUND, 0.5)
        set(TypeId.POISON, TypeId.ROCK, 0.5)
        set(TypeId.POISON, TypeId.GHOST, 0.5)
        set(TypeId.POISON, TypeId.STEEL, 0.0)
        set(TypeId.POISON, TypeId.FAIRY, 2.0)

        set(TypeId.GROUND, TypeId.FIRE, 2.0)
        set(TypeId.GROUND, TypeId.ELECTRIC, 2.0)
        set(TypeId.GROUND, TypeId.GRASS, 0.5)
        set(TypeId.GROUND, TypeId.POISON, 2.0)
        set(TypeId.GROUND, TypeId.FLYING, 0.0)
        set(TypeId.GROUND, TypeId.BUG, 0.5)
        set(TypeId.GROUND, TypeId.ROCK, 2.0)
        set(TypeId.GROUND, TypeId.STEEL, 2.0)

        set(TypeId.FLYING, TypeId.ELECTRIC, 0.5)
        set(TypeId.FLYING, TypeId.GRASS, 2.0)
        set(TypeId.FLYING, TypeId.FIGHTING, 2.0)
        set(TypeId.FLYING, TypeId.BUG, 2.0)
        set(TypeId.FLYING, TypeId.ROCK, 0.5)
        set(TypeId.FLYING, TypeId.STEEL, 0.5)

        set(TypeId.PSYCHIC, TypeId.FIGHTING, 2.0)
        set(TypeId.PSYCHIC, TypeId.POISON, 2.0)
        set(TypeId.PSYCHIC, TypeId.PSYCHIC, 0.5)
        set(TypeId.PSYCHIC, TypeId.DARK, 0.0)
        set(TypeId.PSYCHIC, TypeId.STEEL, 0.5)

        set(TypeId.BUG, TypeId.FIRE, 0.5)
        set(TypeId.BUG, TypeId.GRASS, 2.0)
        set(TypeId.BUG, TypeId.FIGHTING, 0.5)
        set(TypeId.BUG, TypeId.POISON, 0.5)
        set(TypeId.BUG, TypeId.FLYING, 0.5)
        set(TypeId.BUG, TypeId.PSYCHIC, 2.0)
        set(TypeId.BUG, TypeId.GHOST, 0.5)
        set(TypeId.BUG, TypeId.DARK, 2.0)
        set(TypeId.BUG, TypeId.STEEL, 0.5)
        set(TypeId.BUG, TypeId.FAIRY, 0.5)

        set(TypeId.ROCK, TypeId.FIRE, 2.0)
        set(TypeId.ROCK, TypeId.ICE, 2.0)
        set(TypeId.ROCK, TypeId.FIGHTING, 0.5)
        set(TypeId.ROCK, TypeId.GROUND, 0.5)
        set(TypeId.ROCK, TypeId.FLYING, 2.0)
        set(TypeId.ROCK, TypeId.BUG, 2.0)
        set(TypeId.ROCK, TypeId.STEEL, 0.5)

        set(TypeId.GHOST, TypeId.NORMAL, 0.0)
        set(TypeId.GHOST, TypeId.PSYCHIC, 2.0)
        set(TypeId.GHOST, TypeId.GHOST, 2.0)
        set(TypeId.GHOST, TypeId.DARK, 0.5)

        set(TypeId.DRAGON, TypeId.DRAGON, 2.0)
        set(TypeId.DRAGON, TypeId.STEEL, 0.5)
        set(TypeId.DRAGON, TypeId.FAIRY, 0.0)

        set(TypeId.DARK, TypeId.FIGHTING, 0.5)
        set(TypeId.DARK, TypeId.PSYCHIC, 2.0)
        set(TypeId.DARK, TypeId.GHOST, 2.0)
        set(TypeId.DARK, TypeId.DARK, 0.5)
        set(TypeId.DARK, TypeId.FAIRY, 0.5)

        set(TypeId.STEEL, TypeId.FIRE, 0.5)
        set(TypeId.STEEL, TypeId.WATER, 0.5)
        set(TypeId.STEEL, TypeId.ELECTRIC, 0.5)
        set(TypeId.STEEL, TypeId.ICE, 2.0)
        set(TypeId.STEEL, TypeId.ROCK, 2.0)
        set(TypeId.STEEL, TypeId.STEEL, 0.5)
        set(TypeId.STEEL, TypeId.FAIRY, 2.0)

        set(TypeId.FAIRY, TypeId.FIRE, 0.5)
        set(TypeId.FAIRY, TypeId.FIGHTING, 2.0)
        set(TypeId.FAIRY, TypeId.POISON, 0.5)
        set(TypeId.FAIRY, TypeId.DRAGON, 2.0)
        set(TypeId.FAIRY, TypeId.DARK, 2.0)
        set(TypeId.FAIRY, TypeId.STEEL, 0.5)

        // Cells now hold only 0.0, 0.5, 1.0 or 2.0. A 0.0 cell forces any product that includes it
        // to zero.
        return matrix
    }

    /**
     * Constant-time lookup where the first argument picks the row and the second picks the column.
     * Swapping them changes the answer: (GROUND, FLYING) is 0.0, while (FLYING, GROUND) was never
     * set and stays 1.0.
     */
    fun effectiveness(attacking: TypeId, defending: TypeId): Double =
        chart[attacking.ordinal * SIZE + defending.ordinal]

    /**
     * Multiplies the single-type multipliers, starting from 1.0. ICE against [GROUND, FLYING]
     * gives 1.0 * 2.0 * 2.0 = 4.0, and GROUND against [FIRE, FLYING] gives 2.0 * 0.0 = 0.0. An
     * empty list returns 1.0. A repeated type counts twice, so WATER against [FIRE, FIRE] gives
     * 4.0.
     */
    fun effectiveness(attacking: TypeId, defenderTypes: List<TypeId>): Double =
        defenderTypes.fold(1.0) { acc, def -> acc * effectiveness(attacking, def) }
}
