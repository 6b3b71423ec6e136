/*
 * Builds the Brigadier tree for the betternpc root and routes each leaf to a private handler whose
 * return value is the command's result count. Leaves that take targets first build a list of
 * NPCEntity, either from the crosshair through NpcTargeting or from the selector with non-NPC
 * entities dropped. Each of those handlers then checks the list with requireTargets before acting.
 * Tier overrides live in the per-server TierStore, keyed by entity UUID. Reload, debug and version
 * take no targets and work on ConfigManager, DecisionLog and BattleAIInjector state instead.
 */
package dev.calnerix.cobblemonbetternpc.command

import com.cobblemon.mod.common.entity.npc.NPCEntity
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.suggestion.SuggestionProvider
import dev.calnerix.cobblemonbetternpc.CobblemonBetterNpc
import dev.calnerix.cobblemonbetternpc.battle.BattleAIInjector
import dev.calnerix.cobblemonbetternpc.battle.DecisionLog
import dev.calnerix.cobblemonbetternpc.config.ConfigManager
import dev.calnerix.cobblemonbetternpc.tier.Tier
import dev.calnerix.cobblemonbetternpc.tier.TierResolver
import dev.calnerix.cobblemonbetternpc.tier.TierStore
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.commands.SharedSuggestionProvider
import net.minecraft.commands.arguments.EntityArgument
import net.minecraft.network.chat.Component

/**
 * The `/betternpc` command tree. Provides:
 *
 *  - `/betternpc tier set <tier> [targets]` - set a tier override on NPCs.
 *  - `/betternpc tier get [targets]`  - show the stored tier override.
 *  - `/betternpc tier clear [targets]` - remove the tier override.
 *  - `/betternpc inspect [targets]`   - dump class, skill, override, resolved tier and recent decisions.
 *  - `/betternpc reload`    - reload the config and report issues.
 *  - `/betternpc debug on|off` - toggle AI decision logging.
 *  - `/betternpc version`
 *
 * Without a selector, `tier set/get/clear` and `inspect` act on the NPC the
 * player is looking at ([NpcTargeting.lookedAt]); an explicit selector target
 * is used instead when given.
 */
object BetterNpcCommand {

    /**
     * Permission predicates sit on the tier, inspect, reload and debug literals, so set, get and
     * clear all share the tier node, and version has no requires at all. Each targeted branch has
     * two executes: one without a targets argument for the crosshair, and one on the optional
     * targets argument for the selector.
     */
    fun build(): LiteralArgumentBuilder<CommandSourceStack> =
        Commands.literal("betternpc")
            .then(
                Commands.literal("tier")
                    .requires(BetterNpcPermissions.require(BetterNpcPermissions.TIER))
                    .then(
                        Commands.literal("set")
                            .then(
                                Commands.argument("tier", StringArgumentType.word())
                                    .suggests(TIER_SUGGESTIONS)
                                    // "the NPC you're looking at"
                                    .executes { ctx -> setTier(ctx, lookedAtTargets(ctx)) }
                                    .then(
                                        Commands.argument("targets", EntityArgument.entities())
                                            .executes { ctx -> setTier(ctx, selectorTargets(ctx)) },
                                    ),
                            ),
                    )
                    .then(
                        Commands.literal("get")
                            .executes { ctx -> getTier(ctx, lookedAtTargets(ctx)) }
                            .then(
                                Commands.argument("targets", EntityArgument.entities())
                                    .executes { ctx -> getTier(ctx, selectorTargets(ctx)) },
                            ),
                    )
                    .then(
                        Commands.literal("clear")
                            .executes { ctx -> clearTier(ctx, lookedAtTargets(ctx)) }
                            .then(
                                Commands.argument("targets", EntityArgument.entities())
                                    .executes { ctx -> clearTier(ctx, selectorTargets(ctx)) },
                            ),
                    ),
            )
            .then(
                Commands.literal("inspect")
                    .requires(BetterNpcPermissions.require(BetterNpcPermissions.INSPECT))
                    .executes { ctx -> inspect(ctx, lookedAtTargets(ctx)) }
                    .then(
                        Commands.argument("targets", EntityArgument.entities())
                            .executes { ctx -> inspect(ctx, selectorTargets(ctx)) },
                    ),
            )
            .then(
                Commands.literal("reload")
                    .requires(BetterNpcPermissions.require(BetterNpcPermissions.RELOAD))
                    .executes(::reload),
            )
            .then(
                Commands.literal("debug")
                    .requires(BetterNpcPermissions.require(BetterNpcPermissions.DEBUG))
                    .then(Commands.literal("on").executes { ctx -> setDebug(ctx, true) })
                    .then(Commands.literal("off").executes { ctx -> setDebug(ctx, false) }),
            )
            .then(Commands.literal("version").executes(::version))

    /**
     * Suggestions are only hints and do not restrict what can be typed; setTier checks the typed
     * word separately through Tier.parse.
     */
    private val TIER_SUGGESTIONS = SuggestionProvider<CommandSourceStack> { _, builder ->
        SharedSuggestionProvider.suggest(Tier.entries.map { it.name.lowercase() }, builder)
    }

    /** Targets from an explicit entity selector (may be empty). */
    private fun selectorTargets(ctx: CommandContext<CommandSourceStack>): List<NPCEntity> =
        EntityArgument.getEntities(ctx, "targets").filterIsInstance<NPCEntity>()

    /** Targets derived from the player's crosshair (empty if not a player or no NPC in reach). */
    private fun lookedAtTargets(ctx: CommandContext<CommandSourceStack>): List<NPCEntity> {
        // A console or command-block source has no player, so the crosshair form yields an empty
        // list and then fails in requireTargets.
        val player = ctx.source.player ?: return emptyList()
        // The list holds at most one NPC, the nearest one the view ray hits.
        return listOfNotNull(NpcTargeting.lookedAt(player))
    }

    /** Sends a failure and returns false when there is nothing to act on. */
    private fun requireTargets(ctx: CommandContext<CommandSourceStack>, targets: List<NPCEntity>): Boolean {
        // An empty selector result also lands here, for example a selector that matched only
        // non-NPC entities; the 10 blocks in the message is NpcTargeting's range.
        if (targets.isEmpty()) {
            ctx.source.sendFailure(
                Component.literal("No NPC targeted. Look at an NPC within 10 blocks or pass an entity selector."),
            )
            return false
        }
        return true
    }

    private fun setTier(ctx: CommandContext<CommandSourceStack>, targets: List<NPCEntity>): Int {
        val tierName = StringArgumentType.getString(ctx, "tier")
        // The tier is checked before the targets, so a bad tier name reports a tier error even
        // when nothing is targeted.
        val tier = Tier.parse(tierName)
        if (tier == null) {
            ctx.source.sendFailure(Component.literal("'$tierName' is not a tier. Expected: ${Tier.entries.joinToString("|") { it.name.lowercase() }}"))
            return 0
        }
        if (!requireTargets(ctx, targets)) return 0
        val store = TierStore.get(ctx.source.server)
        // Any existing override on each target is replaced by the new tier.
        targets.forEach { store.set(it.uuid, tier) }
        val names = targets.joinToString(", ") { it.name.string }
        // Passing true broadcasts the change to other operators; get and inspect pass false and
        // reply only to the caller.
        ctx.source.sendSuccess({ Component.literal("Set ${targets.size} NPC(s) to ${tier.name}: $names") }, true)
        // Returns how many NPCs were set; for example, a selector matching three NPCs gives 3, and
        // 0 means failure.
        return targets.size
    }

    private fun getTier(ctx: CommandContext<CommandSourceStack>, targets: List<NPCEntity>): Int {
        if (!requireTargets(ctx, targets)) return 0
        val store = TierStore.get(ctx.source.server)
        targets.forEach { npc ->
            val override = store.get(npc.uuid)?.name ?: "none"
            ctx.source.sendSuccess({ Component.literal("${npc.name.string}: override $override") }, false)
        }
        return targets.size
    }

    private fun clearTier(ctx: CommandContext<CommandSourceStack>, targets: List<NPCEntity>): Int {
        if (!requireTargets(ctx, targets)) return 0
        val store = TierStore.get(ctx.source.server)
        var cleared = 0
        // Only NPCs that had an override are counted, because remove reports whether something was
        // stored. Clearing two NPCs when only one had an override reports "1 of 2" and returns 1.
        targets.forEach { if (store.remove(it.uuid)) cleared++ }
        ctx.source.sendSuccess({ Component.literal("Cleared override on $cleared of ${targets.size} NPC(s)") }, true)
        return cleared
    }

    private fun inspect(ctx: CommandContext<CommandSourceStack>, targets: List<NPCEntity>): Int {
        if (!requireTargets(ctx, targets)) return 0
        val store = TierStore.get(ctx.source.server)
        targets.forEach { npc ->
            val resolution = TierResolver.resolve(npc)
            // A null resolution is reported as VANILLA; otherwise the resolved tier is printed
            // together with the source that decided it.
            val resolved = resolution?.run { "${tier.name} (source: $source)" } ?: "VANILLA (not replaced)"
            val override = store.get(npc.uuid)?.name ?: "none"
            val lines = listOf(
                "NPC '${npc.name.string}' (${npc.uuid})",
                " class: ${npc.npc.id} (class skill ${npc.npc.skill}), entity skill: ${npc.skill ?: "unset"}",
                " override: $override",
                " resolved: $resolved",
            ) + DecisionLog.recent(npc.uuid).map { decision -> " decision: $decision" }
            // Each line goes out as its own chat message and is never broadcast.
            lines.forEach { line -> ctx.source.sendSuccess({ Component.literal(line) }, false) }
        }
        return targets.size
    }

    private fun reload(ctx: CommandContext<CommandSourceStack>): Int {
        // The returned list holds issue texts, and an empty list means a clean reload.
        val errors = ConfigManager.reload()
        if (errors.isEmpty()) {
            ctx.source.sendSuccess({ Component.literal("Config reloaded") }, true)
        } else {
            ctx.source.sendFailure(Component.literal("Config reloaded with ${errors.size} issue(s):"))
            errors.forEach { ctx.source.sendFailure(Component.literal(" - $it")) }
        }
        // A reload that has issues still replaces the config, as the message says, but returns 0
        // so callers see it as not successful.
        return if (errors.isEmpty()) 1 else 0
    }

    private fun setDebug(ctx: CommandContext<CommandSourceStack>, enabled: Boolean): Int {
        // This is a single global flag on DecisionLog, so it switches logging for every NPC, not
        // only targeted ones.
        DecisionLog.debugOverride = enabled
        ctx.source.sendSuccess({ Component.literal("AI decision logging ${if (enabled) "enabled" else "disabled"}") }, true)
        return 1
    }

    private fun version(ctx: CommandContext<CommandSourceStack>): Int {
        val platform = CobblemonBetterNpc.platform
        // The injector flag is read when the command runs, so the answer can change after the
        // first NPC battle.
        val active = if (BattleAIInjector.active) "ACTIVE" else "INACTIVE (no NPC battle wrapped yet)"
        val enabled = if (ConfigManager.current.enabled) "enabled" else "disabled"
        ctx.source.sendSuccess({
            // The text is built inside the supplier; when platform is null the version is shown as
            // unknown.
            val version = platform?.modVersion ?: "unknown"
            Component.literal("Cobblemon Better NPC $version ($enabled), injection: $active")
        }, false)
        return 1
    }
}
