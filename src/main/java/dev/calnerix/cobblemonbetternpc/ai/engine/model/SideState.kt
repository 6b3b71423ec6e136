/*
 * Describes one battle side: active and benched mons plus hazard, screen and tailwind fields that
 * default to none.
 */
package dev.calnerix.cobblemonbetternpc.ai.engine.model

data class SideState(
    val active: List<MonState>,
    val bench: List<MonState>,
    val stealthRock: Boolean = false,
    val spikes: Int = 0,
    val toxicSpikes: Int = 0,
    val stickyWeb: Boolean = false,
    val reflect: Boolean = false,
    val lightScreen: Boolean = false,
    val auroraVeil: Boolean = false,
    val tailwind: Boolean = false,
) {
    /**
     * Sums the non-fainted mons across both the active and bench lists.
     */
    val aliveCount: Int get() = active.count { !it.fainted } + bench.count { !it.fainted }
}
