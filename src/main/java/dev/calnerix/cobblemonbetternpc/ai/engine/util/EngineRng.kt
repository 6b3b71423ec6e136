package dev.calnerix.cobblemonbetternpc.ai.engine.util

import java.util.Random

/** RNG façade. Seeded when a seed is given; otherwise backed by an unseeded Random. */
public class EngineRng(seed: Long? = null) {
    private val random: Random = if (seed != null) Random(seed) else Random()

    public fun nextDouble(): Double = random.nextDouble()
    public fun nextInt(bound: Int): Int = random.nextInt(bound)
    /**
     * An empty list gives null, because nextInt(0) would throw.
     */
    public fun <T> pick(list: List<T>): T? = if (list.isEmpty()) null else list[random.nextInt(list.size)]
}
