package dev.calnerix.cobblemonbetternpc.ai.engine.calc

/** Resultado de [SpeedOrder.whoMovesFirst]: quem age primeiro. */
enum class MoveOrder { FIRST, SECOND, SPEED_TIE }
