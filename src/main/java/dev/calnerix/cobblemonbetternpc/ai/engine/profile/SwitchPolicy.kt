package dev.calnerix.cobblemonbetternpc.ai.engine.profile

/** How willing the AI is to switch as a strategic action. */
enum class SwitchPolicy { NEVER, HARD_COUNTER_ONLY, CONSERVATIVE, PREDICTIVE }
