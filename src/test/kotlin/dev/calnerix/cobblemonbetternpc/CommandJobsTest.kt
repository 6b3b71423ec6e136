/*
 * Runs the `betternpc` command tree through TestWorld.Server.run and compares the feedback lines,
 * where failures start with "!!". It then checks the state the commands changed: TierStore
 * entries, DecisionLog debug state and the loaded config. The default source is the level-2 op,
 * who looks along +z at the spot where npc() places NPCs by default. Commands without a selector
 * therefore act on that NPC. After each case the config and the debug override are reset, since
 * both are global.
 */
package dev.calnerix.cobblemonbetternpc

import dev.calnerix.cobblemonbetternpc.TestWorld.pikachu
import dev.calnerix.cobblemonbetternpc.TestWorld.squirtle
import dev.calnerix.cobblemonbetternpc.battle.DecisionLog
import dev.calnerix.cobblemonbetternpc.config.ConfigManager
import dev.calnerix.cobblemonbetternpc.tier.Tier
import dev.calnerix.cobblemonbetternpc.tier.TierStore
import java.nio.file.Files
import net.minecraft.commands.CommandSourceStack
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent
import host.startBattle
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CommandJobsTest {
    private val world = TestWorld.Server()

    @AfterEach
    fun restoreConfig() {
        TestWorld.resetConfig()
        // debug on/off sets this override. Without the reset, the next case would inherit logging.
        DecisionLog.debugOverride = null
    }

    @Test
    fun `tier set, get and clear act on the NPC looked at and the store survives a restart`() {
        val npc = world.npc("Looked")
        // The NPC is found by the player's view ray, since no selector is given.
        assertEquals(listOf("Set 1 NPC(s) to ADVANCED: Looked"), world.run("betternpc tier set advanced"))
        assertEquals(listOf("Looked: override ADVANCED"), world.run("betternpc tier get"))

        // A new server built from the old one gets its saveAll data, so the override must come
        // back from saved data.
        val restarted = TestWorld.Server(world.server)
        assertEquals(Tier.ADVANCED, TierStore.get(restarted.server)[npc.uuid])

        // "1 of 1" means that one of the one targeted NPCs had an override to clear.
        assertEquals(listOf("Cleared override on 1 of 1 NPC(s)"), world.run("betternpc tier clear"))
        assertNull(TierStore.get(world.server)[npc.uuid])
    }

    @Test
    fun `tier commands take a selector and refuse a bad tier name or no target`() {
        // At x = 8 this NPC is off the view ray, so the command can only reach it through a
        // selector.
        val aside = world.npc("Aside", at = Vec3(8.0, 64.0, 0.0))
        assertEquals(listOf("Set 1 NPC(s) to BEGINNER: Aside"), world.run("betternpc tier set beginner ${aside.uuid}"))
        // An unknown tier name is refused, and the message lists the lowercase tier names.
        assertEquals(listOf("!! 'expert' is not a tier. Expected: beginner|intermediate|advanced|competitive|vanilla"), world.run("betternpc tier set expert"))
        assertEquals(listOf("!! No NPC targeted. Look at an NPC within 10 blocks or pass an entity selector."), world.run("betternpc tier get"))
        // @e selects every entity, but only NPCs are reported, and Aside is the only one.
        assertEquals(listOf("Aside: override BEGINNER"), world.run("betternpc tier get @e"))
    }

    @Test
    fun `inspect shows class, skills, override, resolved tier and recent decisions`() {
        // The entity's own skill 4 beats class skill 3, so the tier at battle start is ADVANCED.
        val npc = world.npc("Inspected", classSkill = 3, skill = 4, classId = "veteran")
        val actor = startBattle(npc, listOf(pikachu()), listOf(squirtle()))
        // Records one decision before the override is set.
        actor.choose(actor.activePokemon.first(), forceSwitch = false)
        // The override is set after the battle started. inspect shows COMPETITIVE as the resolved
        // tier, while the logged decision still carries ADVANCED.
        TierStore.get(world.server)[npc.uuid] = Tier.COMPETITIVE
        val lines = world.run("betternpc inspect Inspected")
        assertEquals(
            listOf(
                "NPC 'Inspected' (${npc.uuid})",
                " class: cobblemon:veteran (class skill 3), entity skill: 4",
                " override: COMPETITIVE",
                " resolved: COMPETITIVE (source: ENTITY)",
            ),
            lines.dropLast(1),
        )
        // Only the start is compared, because the line ends with the decision's timing.
        assertTrue(lines.last().startsWith(" decision: t1 [ADVANCED] move thunderbolt ("), lines.last())
    }

    @Test
    fun `reload reports each problem and keeps the old values when the file does not parse`() {
        // A valid defaultTier next to an invalid doublesMode gives exactly one reported issue.
        TestWorld.resetConfig { it.copy(defaultTier = "ADVANCED", doublesMode = "TRIPLES") }
        val issues = world.run("betternpc reload")
        assertEquals("!! Config reloaded with 1 issue(s):", issues.first())
        assertTrue(issues[1].startsWith("!!  - doublesMode = 'TRIPLES' is invalid"), issues[1])

        Files.writeString(TestWorld.configFile, "{ not json")
        // A file that does not parse is reported, and ConfigManager keeps the previously loaded
        // ADVANCED default.
        assertTrue(world.run("betternpc reload")[1].startsWith("!!  - config.json: parse failed"))
        assertEquals("ADVANCED", ConfigManager.current.defaultTier)
    }

    @Test
    fun `debug on and off switch decision logging for every NPC`() {
        world.run("betternpc debug on")
        assertTrue(DecisionLog.debugEnabled())
        assertEquals(listOf("AI decision logging disabled"), world.run("betternpc debug off"))
        assertFalse(DecisionLog.debugEnabled())
    }

    @Test
    fun `version is open to everyone while the other branches need op level 2`() {
        startBattle(world.npc("Wrapped"), listOf(pikachu()), listOf(squirtle()))
        val player = CommandSourceStack(world.server, world.player, 0)
        assertEquals(listOf("Cobblemon Better NPC 1.0.0 (enabled), injection: ACTIVE"), world.run("betternpc version", player))
        // At level 0 the reload branch is hidden, so the dispatcher answers as for an unknown
        // command.
        assertTrue(world.run("betternpc reload", player).single().startsWith("!! Unknown or incomplete command"))
    }

    @Test
    fun `tier names complete on tier set, for those who may use it`() {
        val dispatcher = world.server.commands.dispatcher
        assertEquals(listOf("advanced"), dispatcher.getCompletionSuggestions("betternpc tier set ad", world.op))
        // The suggestions follow the order of Tier.entries.
        assertEquals(Tier.entries.map { it.name.lowercase() }, dispatcher.getCompletionSuggestions("betternpc tier set ", world.op))
        // A level-0 source can see only the version branch.
        assertEquals(listOf("version"), dispatcher.getCompletionSuggestions("betternpc ", CommandSourceStack(world.server, world.player, 0)))
    }

    @Test
    fun `an NPC removed for good loses its stored tier, one unloaded keeps it`() {
        val store = TierStore.get(world.server)
        val removed = world.npc("Removed")
        val unloaded = world.npc("Unloaded")
        store[removed.uuid] = Tier.COMPETITIVE
        store[unloaded.uuid] = Tier.COMPETITIVE
        // The leave event is posted by hand after the removal. KILLED clears the stored tier;
        // UNLOADED_TO_CHUNK keeps it.
        for ((npc, reason) in listOf(removed to Entity.RemovalReason.KILLED, unloaded to Entity.RemovalReason.UNLOADED_TO_CHUNK)) {
            npc.remove(reason)
            NeoForge.EVENT_BUS.post(EntityLeaveLevelEvent(npc, world.level))
        }
        assertNull(store[removed.uuid])
        assertEquals(Tier.COMPETITIVE, store[unloaded.uuid])
    }
}
