package dev.calnerix.cobblemonbetternpc.ai.engine.profile

/** How the engine estimates opponent stats. */
enum class EstimationLevel { BASE_ONLY, IV31_EV0, IV31_EV85, PESSIMISTIC }
