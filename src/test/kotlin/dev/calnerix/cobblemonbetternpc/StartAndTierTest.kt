/*
 * Checks mod startup through the NeoForge entry class and the order TierResolver uses. The start
 * case points the game folder at a new temporary directory. It checks that the default config file
 * is written once and never overwritten, then restores TestWorld's folder and config. The other
 * cases change one config field at a time and compare the resolved (tier, source) pair.
 */
package dev.calnerix.cobblemonbetternpc

import dev.calnerix.cobblemonbetternpc.ai.engine.model.EngineDecision
import dev.calnerix.cobblemonbetternpc.ai.engine.profile.Tiers
import dev.calnerix.cobblemonbetternpc.ai.engine.util.EngineWarmup
import dev.calnerix.cobblemonbetternpc.config.BetterNpcConfig
import dev.calnerix.cobblemonbetternpc.config.ConfigManager
import dev.calnerix.cobblemonbetternpc.neoforge.CobblemonBetterNpcNeoForge
import dev.calnerix.cobblemonbetternpc.tier.Tier
import dev.calnerix.cobblemonbetternpc.tier.TierResolver
import dev.calnerix.cobblemonbetternpc.tier.TierSource
import dev.calnerix.cobblemonbetternpc.tier.TierStore
import com.cobblemon.mod.common.entity.npc.NPCEntity
import java.nio.file.Files
import kotlinx.serialization.json.Json
import net.neoforged.fml.ModContainer
import net.neoforged.fml.loading.FMLPaths
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StartAndTierTest {
    private val world = TestWorld.Server()

    @AfterEach
    fun restoreConfig() {
        TestWorld.resetConfig()
    }

    /**
     * Null means the resolver gives no tier, so the NPC keeps its own AI.
     */
    private fun resolve(npc: NPCEntity) = TierResolver.resolve(npc)?.let { it.tier to it.source }

    @Test
    fun `the loader's start writes the default config once, reads stored tiers and registers the command`() {
        // A new folder makes this start write the default config from scratch.
        val gameDir = Files.createTempDirectory("start")
        val file = gameDir.resolve("config/cobblemon-better-npc/config.json")
        FMLPaths.setGameDir(gameDir)
        try {
            CobblemonBetterNpcNeoForge(ModContainer(CobblemonBetterNpc.MOD_ID, "1.0.0"))
            // The written file must decode to exactly the default config.
            assertEquals(BetterNpcConfig(), Json.decodeFromString(BetterNpcConfig.serializer(), Files.readString(file)))
            assertEquals(Tier.playable.toSet(), ConfigManager.profiles.keys)

            Files.writeString(file, """{ "defaultTier": "COMPETITIVE" }""")
            CobblemonBetterNpcNeoForge(ModContainer(CobblemonBetterNpc.MOD_ID, "1.0.0"))
            // A second start leaves an existing file as it is and loads its value.
            assertEquals("""{ "defaultTier": "COMPETITIVE" }""", Files.readString(file))
            assertEquals("COMPETITIVE", ConfigManager.current.defaultTier)
        } finally {
            // TestWorld's folder and config are restored for the cases that follow.
            FMLPaths.setGameDir(TestWorld.gameDir)
            ConfigManager.load(FMLPaths.CONFIGDIR.get())
        }
        val npc = world.npc("Stored")
        TierStore.get(world.server)[npc.uuid] = Tier.BEGINNER
        // A stored tier is reported with source ENTITY.
        assertEquals(Tier.BEGINNER to TierSource.ENTITY, resolve(npc))
        assertTrue(world.run("betternpc version").single().startsWith("Cobblemon Better NPC 1.0.0 (enabled)"))
        // What the background warmup runs: every preset's decision path gives an action.
        for (preset in listOf(Tiers.BEGINNER, Tiers.INTERMEDIATE, Tiers.ADVANCED, Tiers.COMPETITIVE)) {
            assertNotEquals(EngineDecision.Pass, EngineWarmup.warmupPass(preset))
        }
    }

    @Test
    fun `a stored override beats the class tier, which beats the skill mapping`() {
        // Class skill 4 maps to ADVANCED. A class tier for "cobblemon:gym" then beats it, and a
        // stored BEGINNER beats both.
        val npc = world.npc("Order", classSkill = 4, classId = "gym")
        assertEquals(Tier.ADVANCED to TierSource.SKILL, resolve(npc))
        TestWorld.resetConfig { it.copy(classTiers = mapOf("cobblemon:gym" to "COMPETITIVE")) }
        assertEquals(Tier.COMPETITIVE to TierSource.CLASS, resolve(npc))
        TierStore.get(world.server)[npc.uuid] = Tier.BEGINNER
        assertEquals(Tier.BEGINNER to TierSource.ENTITY, resolve(npc))
    }

    @Test
    fun `the skill mapping takes the entity's own skill first, clamped to 0 to 5, else the default applies`() {
        // Own skill 9 is clamped to 5, which gives COMPETITIVE. Class skill -3 is clamped to 0,
        // which gives BEGINNER.
        assertEquals(Tier.COMPETITIVE to TierSource.SKILL, resolve(world.npc("Own", classSkill = 0, skill = 9)))
        assertEquals(Tier.BEGINNER to TierSource.SKILL, resolve(world.npc("Low", classSkill = -3)))
        TestWorld.resetConfig { it.copy(skillMapping = it.skillMapping.copy(bySkill = mapOf("1" to "BEGINNER"))) }
        // The mapping holds only "1", so skill 3 is unmapped and the default INTERMEDIATE applies
        // with source DEFAULT.
        assertEquals(Tier.INTERMEDIATE to TierSource.DEFAULT, resolve(world.npc("Unmapped", classSkill = 3)))
        TestWorld.resetConfig { it.copy(defaultTier = "ADVANCED", skillMapping = it.skillMapping.copy(enabled = false)) }
        assertEquals(Tier.ADVANCED to TierSource.DEFAULT, resolve(world.npc("Unskilled", classSkill = 1)))
    }

    @Test
    fun `VANILLA, a disabled mod or an unparseable default leave the NPC alone`() {
        val npc = world.npc("Alone", classSkill = 4, classId = "plain")
        TestWorld.resetConfig { it.copy(classTiers = mapOf("cobblemon:plain" to "VANILLA")) }
        assertNull(resolve(npc))
        // With the mapping off, an unparseable default leaves no tier to resolve.
        TestWorld.resetConfig { it.copy(defaultTier = "grandmaster", skillMapping = it.skillMapping.copy(enabled = false)) }
        assertNull(resolve(npc))
        TestWorld.resetConfig { it.copy(enabled = false) }
        assertNull(resolve(npc))
    }
}
