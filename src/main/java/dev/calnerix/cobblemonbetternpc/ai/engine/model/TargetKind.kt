/*
 * Lists the target scopes a MoveInfo's targetKind field can take.
 */
package dev.calnerix.cobblemonbetternpc.ai.engine.model

enum class TargetKind {
    NORMAL, SELF, ALL_ADJACENT_FOES, ALL_ADJACENT, SIDE, FIELD, ALLY, ANY
}
