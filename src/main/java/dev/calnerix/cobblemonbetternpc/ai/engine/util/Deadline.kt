package dev.calnerix.cobblemonbetternpc.ai.engine.util

/**
 * Time budget measured from construction; reports whether it has run out and
 * how much of it is left or used.
 */
public class Deadline(budgetMs: Long) {
    private val startNanos: Long = System.nanoTime()
    /**
     * Nanoseconds, so 25ms becomes 25_000_000; a budget of zero or less reports expired from the
     * first check.
     */
    private val budgetNanos: Long = budgetMs * 1_000_000

    public val expired: Boolean get() = System.nanoTime() - startNanos >= budgetNanos

    public val remainingMs: Long
        get() = ((budgetNanos - (System.nanoTime() - startNanos)).coerceAtLeast(0L)) / 1_000_000

    public val elapsedMs: Long get() = (System.nanoTime() - startNanos) / 1_000_000
}
