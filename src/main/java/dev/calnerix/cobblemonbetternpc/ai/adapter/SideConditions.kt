/*
 * Immutable snapshot of one side's hazards, screens and Tailwind; spikes and toxicSpikes are Int
 * counts, the rest flags.
 */
package dev.calnerix.cobblemonbetternpc.ai.adapter

data class SideConditions(
    val stealthRock: Boolean = false,
    val spikes: Int = 0,
    val toxicSpikes: Int = 0,
    val stickyWeb: Boolean = false,
    val reflect: Boolean = false,
    val lightScreen: Boolean = false,
    val auroraVeil: Boolean = false,
    val tailwind: Boolean = false,
)
