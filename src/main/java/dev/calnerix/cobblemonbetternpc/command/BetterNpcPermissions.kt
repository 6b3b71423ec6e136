package dev.calnerix.cobblemonbetternpc.command

import net.minecraft.commands.CommandSourceStack
import java.util.function.Predicate

/**
 * Permission hooks for the commands.
 *
 * By default every command requires op level 2. Replacing [check] changes
 * how all command permissions are decided; each command passes its own
 * `betternpc.command.*` node to it.
 */
object BetterNpcPermissions {
    /**
     * Nodes reach check unchanged, but the default check ignores them and tests op level 2 only.
     * They take effect once check is replaced. `version` has no node.
     */
    const val TIER = "betternpc.command.tier"
    const val INSPECT = "betternpc.command.inspect"
    const val RELOAD = "betternpc.command.reload"
    const val DEBUG = "betternpc.command.debug"

    /** Op level passed to [check] by [require]. */
    const val OP_LEVEL = 2

    /**
     * Decides whether a source may use a permission node at the given op
     * level; the default ignores the node and checks the op level only.
     */
    @Volatile
    var check: (CommandSourceStack, String, Int) -> Boolean =
        { source, _, level -> source.hasPermission(level) }

    /** Predicate usable as `.requires(...)` on the literal builders. */
    fun require(node: String): Predicate<CommandSourceStack> =
        Predicate { source -> check(source, node, OP_LEVEL) }
}
