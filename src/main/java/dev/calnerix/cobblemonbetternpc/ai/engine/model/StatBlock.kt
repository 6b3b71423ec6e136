/*
 * Holds one integer per stat, readable by field or by Stat key.
 */
package dev.calnerix.cobblemonbetternpc.ai.engine.model

data class StatBlock(val hp: Int, val atk: Int, val def: Int, val spa: Int, val spd: Int, val spe: Int) {
    /**
     * The exhaustive when maps each Stat to its matching field.
     */
    fun get(stat: Stat): Int = when (stat) {
        Stat.HP -> hp; Stat.ATK -> atk; Stat.DEF -> def
        Stat.SPA -> spa; Stat.SPD -> spd; Stat.SPE -> spe
    }
}
