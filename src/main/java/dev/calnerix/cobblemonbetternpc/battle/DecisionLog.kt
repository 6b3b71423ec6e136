/*
 * Keeps a short text history of decisions per NPC and limits repeated warnings. record appends a
 * formatted line to that NPC's deque and trims it to the configured capacity; recent returns a
 * newest-first copy. errorRateLimited and slowWarn warn once per NPC and use debug afterwards,
 * until clear removes the NPC from both sets. clear leaves the history in place.
 */
package dev.calnerix.cobblemonbetternpc.battle

import dev.calnerix.cobblemonbetternpc.CobblemonBetterNpc
import dev.calnerix.cobblemonbetternpc.config.ConfigManager
import dev.calnerix.cobblemonbetternpc.tier.Tier

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Bounded per-NPC ring of recent decisions plus rate-limited WARN accounting.
 */
internal object DecisionLog {

    /** NPCs that already warned about an engine error since their last clear. */
    private val erroredNpcs: MutableSet<UUID> = ConcurrentHashMap.newKeySet()

    /** NPCs that already warned about an over-deadline decision. */
    private val slowWarnedNpcs: MutableSet<UUID> = ConcurrentHashMap.newKeySet()

    /**
     * The map is concurrent but each ArrayDeque is not, so every access to a deque happens while
     * synchronized on it.
     */
    private val recentDecisions = ConcurrentHashMap<UUID, ArrayDeque<String>>()

    /** Runtime override for decision logging; falls back to config when null. */
    @Volatile
    public var debugOverride: Boolean? = null

    public fun debugEnabled(): Boolean =
        debugOverride ?: ConfigManager.current.debug.logDecisions

    public fun errorRateLimited(npcId: UUID, npcName: String, t: Throwable) {
        // add is true only when the id was absent, so only the first error after a clear warns
        // with the stack trace.
        if (erroredNpcs.add(npcId)) {
            CobblemonBetterNpc.LOGGER.warn("Battle AI error for NPC '{}' ({}); falling back to vanilla AI", npcName, npcId, t)
        } else {
            CobblemonBetterNpc.LOGGER.debug("Battle AI error for NPC '{}' (repeat, suppressed)", npcName)
        }
    }

    public fun record(npcId: UUID, npcName: String, turn: Int, tier: Tier, summary: String, elapsedMs: Long) {
        val line = "t$turn [${tier.name}] $summary (${elapsedMs}ms)"
        val capacity = ConfigManager.current.debug.keepLastDecisionsPerNpc
        // With zero or negative capacity the method returns before the debug log, so nothing is
        // kept or printed.
        if (capacity <= 0) return
        val ring = recentDecisions.computeIfAbsent(npcId) { ArrayDeque(capacity) }
        synchronized(ring) {
            ring.addLast(line)
            // This is a loop because capacity is read on each call: if it drops from 5 to 2 while
            // five lines are held, the next record trims four.
            while (ring.size > capacity) ring.removeFirst()
        }
        if (debugEnabled()) CobblemonBetterNpc.LOGGER.info("AI decision for NPC '{}': {}", npcName, line)
    }

    public fun recent(npcId: UUID): List<String> {
        val ring = recentDecisions[npcId] ?: return emptyList()
        synchronized(ring) { return ring.reversed() }
    }

    public fun slowWarn(npcId: UUID, npcName: String, elapsedMs: Long, deadlineMs: Long) {
        if (slowWarnedNpcs.add(npcId)) {
            CobblemonBetterNpc.LOGGER.warn("AI decision for NPC '{}' took {}ms (deadline {}ms)", npcName, elapsedMs, deadlineMs)
        } else {
            CobblemonBetterNpc.LOGGER.debug("Slow AI decision for NPC '{}' (repeat, suppressed)", npcName)
        }
    }

    public fun clear(npcId: UUID) {
        erroredNpcs.remove(npcId)
        slowWarnedNpcs.remove(npcId)
    }
}
