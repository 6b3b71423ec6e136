/*
 * Checks the battle side of the mod on a live TestWorld server. Each case starts a battle against
 * a configured NPC and asks the NPC actor for a decision. It then checks the Showdown response
 * that comes back, the wrapper AI installed on the actor, or the DecisionLog entries. The private
 * extensions read the actor's AI through the mod's accessor and turn a switch response back into a
 * species name. Config edits go through TestWorld.resetConfig, and restoreConfig puts the
 * deterministic config back after every case. Cases that replace a global hook, such as
 * TierOverrides.provider or System.err, restore it in a finally block.
 */
package dev.calnerix.cobblemonbetternpc

import com.cobblemon.mod.common.api.battles.interpreter.BattleMessage
import com.cobblemon.mod.common.api.battles.model.PokemonBattle
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI
import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.cobblemon.mod.common.api.events.battles.BattleStartedEvent
import com.cobblemon.mod.common.battles.ActiveBattlePokemon
import com.cobblemon.mod.common.battles.BattleSide
import com.cobblemon.mod.common.battles.MoveActionResponse
import com.cobblemon.mod.common.battles.ShowdownActionResponse
import com.cobblemon.mod.common.battles.ShowdownMoveset
import com.cobblemon.mod.common.battles.SwitchActionResponse
import com.cobblemon.mod.common.battles.ai.StrongBattleAI
import com.cobblemon.mod.common.entity.npc.NPCBattleActor
import com.cobblemon.mod.common.net.messages.client.battle.BattleHealthChangePacket
import com.cobblemon.mod.common.pokemon.Pokemon
import dev.calnerix.cobblemonbetternpc.TestWorld.charmander
import dev.calnerix.cobblemonbetternpc.TestWorld.dugtrio
import dev.calnerix.cobblemonbetternpc.TestWorld.geodude
import dev.calnerix.cobblemonbetternpc.TestWorld.gyarados
import dev.calnerix.cobblemonbetternpc.TestWorld.pikachu
import dev.calnerix.cobblemonbetternpc.TestWorld.squirtle
import dev.calnerix.cobblemonbetternpc.ai.engine.profile.Tiers
import dev.calnerix.cobblemonbetternpc.battle.DecisionLog
import dev.calnerix.cobblemonbetternpc.battle.TieredBattleAI
import dev.calnerix.cobblemonbetternpc.tier.Tier
import dev.calnerix.cobblemonbetternpc.tier.TierOverrides
import dev.calnerix.cobblemonbetternpc.tier.TierSource
import host.mon
import host.startBattle
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.UUID
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BattleJobsTest {
    /**
     * JUnit builds a new instance of the class for each test method by default, so every case gets
     * its own server, level and player.
     */
    private val world = TestWorld.Server()

    @AfterEach
    fun restoreConfig() {
        TestWorld.resetConfig()
    }

    /**
     * Reads the AI the actor currently holds, which is the wrapper once the battle start event has
     * been handled.
     */
    private val NPCBattleActor.ai get() = `betternpc$getBattleAI`()
    /**
     * Only the first active slot; in doubles this is the left one, and the right one is never
     * asked.
     */
    private val NPCBattleActor.lead get() = activePokemon.first()
    /**
     * Casts to SwitchActionResponse, so a move response throws here. first throws if no party
     * member carries the new uuid.
     */
    private fun NPCBattleActor.nameOf(response: ShowdownActionResponse) =
        pokemonList.first { it.uuid == (response as SwitchActionResponse).newPokemonId }.effectedPokemon.species.name

    /**
     * forceSwitch = true asks for a replacement after a faint instead of a turn action.
     */
    private fun NPCBattleActor.decide(forceSwitch: Boolean = false) = choose(lead, forceSwitch)

    @Test
    fun `battle start wraps the NPC's own AI once, with its tier and source`() {
        val actor = startBattle(world.npc("Ace", classSkill = 4), listOf(pikachu()), listOf(squirtle()))
        val ai = actor.ai as TieredBattleAI
        assertEquals(Tier.ADVANCED to TierSource.SKILL, ai.tier to ai.source)
        assertTrue(ai.delegate is StrongBattleAI)

        CobblemonEvents.BATTLE_STARTED_PRE.post(BattleStartedEvent.Pre(actor.side.battle))
        assertSame(ai, actor.ai)
    }

    @Test
    fun `a disabled mod or a failing tier lookup leaves the vanilla AI`() {
        // Disabling the mod must leave the Cobblemon StrongBattleAI in place.
        TestWorld.resetConfig { it.copy(enabled = false) }
        assertTrue(startBattle(world.npc("Off"), listOf(pikachu()), listOf(squirtle())).ai is StrongBattleAI)
        // The default config is restored first, so the second half tests a failing lookup on an
        // enabled mod.
        TestWorld.resetConfig()

        val provider = TierOverrides.provider
        // Every tier lookup now throws. The battle must still start, and the NPC keeps its own AI.
        TierOverrides.provider = { error("store unavailable") }
        try {
            assertTrue(startBattle(world.npc("Broken"), listOf(pikachu()), listOf(squirtle())).ai is StrongBattleAI)
        } finally {
            // Later cases and classes need the real store provider back.
            TierOverrides.provider = provider
        }
    }

    @Test
    fun `each tier chooses a move the battle accepts and records it`() {
        // Thunderbolt has the higher base power, but the ground-type foe is immune to it.
        val expected = mapOf(Tier.BEGINNER to "thunderbolt", Tier.INTERMEDIATE to "quickattack", Tier.ADVANCED to "quickattack", Tier.COMPETITIVE to "quickattack")
        for ((tier, move) in expected) {
            // Each NPC gets classSkill 0, and the mapping sends skill "0" to the tier under test.
            // The same world is used while the config changes on every pass.
            val npc = world.npc("Npc$tier", classSkill = 0)
            TestWorld.resetConfig { it.copy(skillMapping = it.skillMapping.copy(bySkill = mapOf("0" to tier.name))) }
            val response = startBattle(npc, listOf(pikachu()), listOf(geodude())).decide()
            assertEquals(move, (response as MoveActionResponse).moveName, "$tier")
            // A log line reads like "t1 [ADVANCED] move quickattack (3ms)". substringBefore drops
            // the timing part, and single() requires exactly one record for this new NPC.
            assertEquals("t1 [$tier] move $move", DecisionLog.recent(npc.uuid).single().substringBefore(" ("))
        }
    }

    @Test
    fun `an NPC in a losing matchup switches to its counter`() {
        // The lead, charmander, faces a water foe, and the only bench member is pikachu.
        val actor = startBattle(world.npc("Switcher", classSkill = 4), listOf(charmander(), pikachu()), listOf(squirtle()))
        actor.side.battle.turn = 5
        assertEquals("pikachu", actor.nameOf(actor.decide()))
    }

    @Test
    fun `a forced switch sends in the replacement the tier's policy names, in singles and doubles`() {
        // Against water: geodude (party order) is hit 4x, gyarados holds its own, pikachu has the best
        // matchup but is the wincon that the top tier holds back.
        val expected = mapOf(0 to "geodude", 2 to "gyarados", 4 to "pikachu", 5 to "gyarados")
        for ((skill, name) in expected) {
            for (doubles in listOf(false, true)) {
                val team = listOf(charmander()) + (if (doubles) listOf(charmander()) else emptyList()) + listOf(geodude(), gyarados(), pikachu())
                val actor = startBattle(world.npc("Sender", classSkill = skill), team, listOf(squirtle(), squirtle()), doubles)
                // Zero health makes the lead count as fainted, so the forced switch has a slot to
                // fill.
                actor.lead.battlePokemon!!.effectedPokemon.currentHealth = 0
                assertEquals(name, actor.nameOf(actor.decide(forceSwitch = true)), "skill $skill, doubles $doubles")
            }
        }
    }

    @Test
    fun `doubles aim at the foe the move hurts most, or leave the choice to the tier's AI in VANILLA mode`() {
        val engine = startBattle(world.npc("Doubles", classSkill = 4), listOf(pikachu(), squirtle()), listOf(geodude(), squirtle()), doubles = true)
        assertEquals(MoveActionResponse("thunderbolt", "p1b"), engine.decide())

        // In VANILLA doubles mode the engine is bypassed, so its decision log for the NPC stays
        // empty.
        TestWorld.resetConfig { it.copy(doublesMode = "VANILLA") }
        val npc = world.npc("Vanilla", classSkill = 4)
        val vanilla = startBattle(npc, listOf(pikachu(), squirtle()), listOf(geodude(), squirtle()), doubles = true)
        // The tier's strong AI takes its strongest move at the first foe, and the engine records nothing.
        assertEquals(MoveActionResponse("thunderbolt", "p1a"), vanilla.decide())
        assertEquals(emptyList<String>(), DecisionLog.recent(npc.uuid))
    }

    /** An original AI that fails every request and counts the health packets it gets. */
    private class BrokenAI : BattleAI {
        /**
         * Incremented once per forwarded packet. The last case uses it to show that the wrapper
         * passes each update on exactly once.
         */
        var healthPackets = 0
        /**
         * error() throws on every call, so each request sent to this AI fails.
         */
        override fun choose(activeBattlePokemon: ActiveBattlePokemon, battle: PokemonBattle, aiSide: BattleSide, moveset: ShowdownMoveset?, forceSwitch: Boolean) =
            error("original AI failed")
        override fun onHealthChange(packet: BattleHealthChangePacket) {
            healthPackets++
        }
    }

    @Test
    fun `when the engine and the AIs before it fail, a random move answers and the NPC warns once`() {
        val actor = startBattle(world.npc("Fallback"), listOf(pikachu()), listOf(squirtle()))
        // The wrapper has the failing AI as its delegate. The decision must come from the final
        // random-move fallback.
        val wrapper = TieredBattleAI(BrokenAI(), Tier.VANILLA, Tiers.BEGINNER, TierSource.DEFAULT, UUID.randomUUID(), "Fallback")
        actor.`betternpc$setBattleAI`(wrapper)
        val err = System.err
        val captured = ByteArrayOutputStream()
        // The warning is read from standard error. Auto-flush makes sure it is in the buffer
        // before the count is taken.
        System.setErr(PrintStream(captured, true))
        try {
            assertTrue(actor.decide() is MoveActionResponse)
            // A second failing decision must not print the warning again, so the count below stays
            // at 1.
            actor.decide()
        } finally {
            System.setErr(err)
        }
        assertEquals(1, captured.toString().lines().count { "WARN" in it && "Battle AI error for NPC 'Fallback'" in it })
    }

    @Test
    fun `what the opponent revealed is remembered and changes the estimate of its threat`() {
        // An unrevealed normal-type foe threatens gyarados with a plain normal hit; its revealed thunderbolt hits 4x.
        fun foe(): Pokemon = mon("porygon", "normal", listOf(65, 60, 70, 85, 75, 40), 365f, "thunderbolt")
        // Without knowledge of the foe's moves, gyarados stays in and attacks.
        val unaware = startBattle(world.npc("Unaware", classSkill = 5), listOf(gyarados(), dugtrio()), listOf(foe()))
        unaware.side.battle.turn = 5
        assertTrue(unaware.decide() is MoveActionResponse)

        val player = foe()
        val aware = startBattle(world.npc("Aware", classSkill = 5), listOf(gyarados(), dugtrio()), listOf(player))
        val battle = aware.side.battle
        battle.turn = 5
        // Puts a Showdown move line under the foe's uuid, as if porygon had just used Thunderbolt
        // on gyarados. The engine must read it and switch to the ground-type dugtrio.
        battle.majorBattleActions[player.uuid] = BattleMessage("|move|p1a: Porygon|Thunderbolt|p2a: Gyarados")
        assertEquals("dugtrio", aware.nameOf(aware.decide()))
        // Later turns keep what was seen.
        battle.majorBattleActions.clear()
        battle.turn = 20
        assertEquals("dugtrio", aware.nameOf(aware.decide()))
    }

    @Test
    fun `health updates reach the original AI once, also when it is the tier's own AI`() {
        val original = BrokenAI()
        val actor = startBattle(world.npc("Health"), listOf(pikachu()), listOf(squirtle()))
        // The start event then wraps this AI. The packet sent to the actor must reach it exactly
        // once through the wrapper.
        actor.`betternpc$setBattleAI`(original)
        CobblemonEvents.BATTLE_STARTED_PRE.post(BattleStartedEvent.Pre(actor.side.battle))
        actor.onHealthChange(BattleHealthChangePacket("p2a", 0.5f))
        assertEquals(1, original.healthPackets)

        // A VANILLA wrapper forwards health updates too, so the count goes from 1 to 2.
        val vanilla = TieredBattleAI(original, Tier.VANILLA, Tiers.BEGINNER, TierSource.DEFAULT, UUID.randomUUID(), "Vanilla")
        vanilla.onHealthChange(BattleHealthChangePacket("p2a", 0.25f))
        assertEquals(2, original.healthPackets)
    }
}
