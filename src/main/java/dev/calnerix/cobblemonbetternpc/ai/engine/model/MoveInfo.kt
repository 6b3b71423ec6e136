/*
 * Immutable record of one move's battle properties, from type, category and power to remaining PP,
 * disabled state and targeting.
 */
package dev.calnerix.cobblemonbetternpc.ai.engine.model

data class MoveInfo(
    val id: String,
    val type: TypeId?,
    val category: MoveCategory,
    val basePower: Int,
    val accuracy: Double,
    val bypassAccuracy: Boolean,
    val priority: Int,
    val ppLeft: Int,
    val disabled: Boolean,
    val targetKind: TargetKind,
    val expectedHits: Double, // multi-hit move average expected hit count
    val flags: Set<MoveFlag>,
)
