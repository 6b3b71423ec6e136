package dev.calnerix.cobblemonbetternpc.ai.engine.profile

/** How the AI picks which party member to send in. */
enum class SendInPolicy { PARTY_ORDER, FIRST_VIABLE, BEST_MATCHUP, WINCON_AWARE }
