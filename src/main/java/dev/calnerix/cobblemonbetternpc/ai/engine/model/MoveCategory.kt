/*
 * Splits moves into physical, special and status kinds.
 */
package dev.calnerix.cobblemonbetternpc.ai.engine.model

enum class MoveCategory { PHYSICAL, SPECIAL, STATUS }
