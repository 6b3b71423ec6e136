/*
 * Checks the rules applied when the config file and stored tiers are loaded, plus NPC targeting by
 * view ray and the replaceable permission check. writeConfig returns the issue list from
 * ConfigManager.reload. Each expected issue is compared by prefix, because the messages can go on
 * after it. restore reloads the deterministic config after every case, since ConfigManager,
 * DecisionLog capacity and the permission hook are global.
 */
package dev.calnerix.cobblemonbetternpc

import dev.calnerix.cobblemonbetternpc.ai.engine.profile.SwitchPolicy
import dev.calnerix.cobblemonbetternpc.battle.DecisionLog
import dev.calnerix.cobblemonbetternpc.command.BetterNpcPermissions
import dev.calnerix.cobblemonbetternpc.command.NpcTargeting
import dev.calnerix.cobblemonbetternpc.config.ConfigManager
import dev.calnerix.cobblemonbetternpc.config.DebugConfig
import dev.calnerix.cobblemonbetternpc.tier.Tier
import dev.calnerix.cobblemonbetternpc.tier.TierStore
import java.util.UUID
import net.minecraft.commands.CommandSourceStack
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.Tag
import net.minecraft.server.MinecraftServer
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConfigAndStoreRulesTest {
    private val world = TestWorld.Server()

    @AfterEach
    fun restore() {
        TestWorld.resetConfig()
    }

    @Test
    fun `config problems are each reported, with clamped values and preset fallbacks`() {
        // The JSON holds one mistake for each rule: an out-of-range number, an invalid enum, the
        // VANILLA tier, an unknown tier key, a bad doubles mode, a bad class tier and a
        // non-numeric skill key.
        val errors = TestWorld.writeConfig(
            """
            { "doublesMode": "TRIPLES", "classTiers": { "cobblemon:x": "GODLIKE" }, "skillMapping": { "bySkill": { "high": "ADVANCED" } },
              "tiers": { "ADVANCED": { "epsilon": 1.5, "deadlineMs": 250, "switchPolicy": "SOMETIMES" }, "VANILLA": {}, "MASTER": {} } }
            """,
        )
        // The issues come in this order: per-tier entries first, then doublesMode, classTiers and
        // skillMapping.
        val expected = listOf(
            "tiers['ADVANCED'].epsilon = 1.5 clamped to 1.0",
            "tiers['ADVANCED'].deadlineMs = 250 clamped to 100",
            "tiers['ADVANCED'].switchPolicy = 'SOMETIMES' is invalid",
            "tiers['VANILLA']: VANILLA is not configurable",
            "tiers['MASTER'] = 'MASTER' is not a tier",
            "doublesMode = 'TRIPLES' is invalid",
            "classTiers['cobblemon:x'] = 'GODLIKE' is not a tier",
            "skillMapping.bySkill key 'high' is not a number",
        )
        // The count is checked first, with the full list as the failure message, because zip would
        // silently ignore extra issues.
        assertEquals(expected.size, errors.size, errors.joinToString("\n"))
        expected.zip(errors).forEach { (start, error) -> assertTrue(error.startsWith(start), error) }
        val advanced = ConfigManager.profiles.getValue(Tier.ADVANCED)
        // epsilon 1.5 becomes 1.0 and deadlineMs 250 becomes 100. The invalid switchPolicy falls
        // back to CONSERVATIVE, while the other fields still load.
        assertEquals(Triple(1.0, 100L, SwitchPolicy.CONSERVATIVE), Triple(advanced.epsilon, advanced.deadlineMs, advanced.switchPolicy))
    }

    @Test
    fun `the decision log keeps the newest decisions up to its capacity`() {
        val id = UUID.randomUUID()
        TestWorld.resetConfig { it.copy(debug = DebugConfig(keepLastDecisionsPerNpc = 3)) }
        (1..4).forEach { DecisionLog.record(id, "Npc", it, Tier.ADVANCED, "move $it", 1) }
        assertEquals(listOf(4, 3, 2).map { "t$it [ADVANCED] move $it (1ms)" }, DecisionLog.recent(id))

        val unlogged = UUID.randomUUID()
        // Capacity 0 keeps no decisions at all.
        TestWorld.resetConfig { it.copy(debug = DebugConfig(keepLastDecisionsPerNpc = 0)) }
        DecisionLog.record(unlogged, "Npc", 1, Tier.ADVANCED, "move 1", 1)
        assertEquals(emptyList<String>(), DecisionLog.recent(unlogged))
    }

    @Test
    fun `the tier store loads known tiers only and writes only after a real change`() {
        val kept = UUID.randomUUID()
        val entries = ListTag()
        // One entry has a real tier and one has the unknown "LEGENDARY". Only the first may load.
        for ((id, tier) in listOf(kept to "COMPETITIVE", UUID.randomUUID() to "LEGENDARY")) {
            entries.add(CompoundTag().apply { putUUID("id", id); putString("tier", tier) })
        }
        val saved = CompoundTag().apply { put("tiers", entries) }
        // The server is built with saved data under the store's key, so TierStore.get reads these
        // entries.
        val store = TierStore.get(MinecraftServer(mapOf("cobblemon_better_npc_tiers" to saved)))
        assertEquals(Tier.COMPETITIVE, store[kept])
        // Saving writes back only the one entry that loaded.
        assertEquals(1, store.save(CompoundTag(), object : HolderLookup.Provider {}).getList("tiers", Tag.TAG_COMPOUND.toInt()).size)

        // Removing an absent uuid returns false and leaves the store clean. Removing a present one
        // returns true and marks it dirty.
        assertFalse(store.remove(UUID.randomUUID()))
        assertFalse(store.isDirty)
        assertTrue(store.remove(kept))
        assertTrue(store.isDirty)
    }

    @Test
    fun `the NPC looked at is the nearest one the view ray crosses within 10 blocks`() {
        // Near at z = 3 and Behind at z = 6 both lie on the player's +z ray, and Aside lies off
        // it. The nearest hit, Near, wins.
        val near = world.npc("Near", at = Vec3(0.0, 64.0, 3.0))
        world.npc("Behind", at = Vec3(0.0, 64.0, 6.0))
        world.npc("Aside", at = Vec3(3.0, 64.0, 5.0))
        assertSame(near, NpcTargeting.lookedAt(world.player))

        val far = TestWorld.Server()
        // At z = 12 the NPC is beyond the 10-block reach, so nothing is targeted.
        far.npc("Far", at = Vec3(0.0, 64.0, 12.0))
        assertNull(NpcTargeting.lookedAt(far.player))
    }

    @Test
    fun `a replaced permission check decides each command branch by its node`() {
        val check = BetterNpcPermissions.check
        // The hook grants only the TIER node asked at OP_LEVEL. So a level-0 guest gets past the
        // tier get check and reaches the targeting error, while reload stays hidden.
        BetterNpcPermissions.check = { _, node, level -> node == BetterNpcPermissions.TIER && level == BetterNpcPermissions.OP_LEVEL }
        try {
            val guest = CommandSourceStack(world.server, world.player, 0)
            assertTrue(world.run("betternpc tier get", guest).single().startsWith("!! No NPC targeted"))
            assertTrue(world.run("betternpc reload", guest).single().startsWith("!! Unknown or incomplete command"))
        } finally {
            BetterNpcPermissions.check = check
        }
    }
}
