package dev.calnerix.cobblemonbetternpc.ai.engine.model

/**
 * The engine's pick for a single decision slot.
 */
sealed class EngineDecision {
    /**
     * @param moveIndex zero-based slot in the active mon's move list
     * @param targetSlot which opposing-side slot to aim at, or null when the
     *   move needs no explicit target.
     */
    data class UseMove(val moveIndex: Int, val targetSlot: Int? = null) : EngineDecision()
    /**
     * partyUuid names the party member to bring in, matched against MonState.uuid rather than a
     * party index.
     */
    data class SwitchTo(val partyUuid: String) : EngineDecision()
    /**
     * Chooses no action for this slot.
     */
    data object Pass : EngineDecision()
}
