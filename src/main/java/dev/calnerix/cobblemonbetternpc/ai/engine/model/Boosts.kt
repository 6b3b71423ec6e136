/*
 * Holds stage changes per stat; get maps a Stat to its stage and netPositive sums only raised
 * stages, so atk=2, def=1, spe=-1 gives 3.
 */
package dev.calnerix.cobblemonbetternpc.ai.engine.model

data class Boosts(
    val atk: Int = 0,
    val def: Int = 0,
    val spa: Int = 0,
    val spd: Int = 0,
    val spe: Int = 0,
    val acc: Int = 0,
    val eva: Int = 0,
) {
    fun get(stat: Stat): Int = when (stat) {
        // HP has no stage, so it reads as 0.
        Stat.HP -> 0
        Stat.ATK -> atk
        Stat.DEF -> def
        Stat.SPA -> spa
        Stat.SPD -> spd
        Stat.SPE -> spe
    }

    /** Soma dos boosts positivos de atk, def, spa, spd e spe. */
    val netPositive: Int
        get() = (if (atk > 0) atk else 0) + (if (def > 0) def else 0) + (if (spa > 0) spa else 0) +
            (if (spd > 0) spd else 0) + (if (spe > 0) spe else 0)
}
