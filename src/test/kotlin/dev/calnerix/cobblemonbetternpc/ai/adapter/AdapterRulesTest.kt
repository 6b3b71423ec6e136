/*
 * Checks the adapter layer between the mod's battle objects and the engine. ResponseMapper turns
 * engine decisions into protocol responses, and ContextReader turns battle contexts into field,
 * side and per-Pokémon state. RevealedInfoScanner feeds BattleMemory from minor protocol lines,
 * BattleSnapshotFactory builds the engine's view with estimated foes, and MoveLookup converts move
 * data. Every test uses the doubles battle built in the fields; JUnit creates a fresh instance for
 * each test by default, so contexts added in one test do not carry into another.
 */
package dev.calnerix.cobblemonbetternpc.ai.adapter

import com.cobblemon.mod.common.api.battles.interpreter.BattleContext
import com.cobblemon.mod.common.api.battles.interpreter.BattleMessage
import com.cobblemon.mod.common.api.moves.MoveTarget
import com.cobblemon.mod.common.battles.InBattleMove
import com.cobblemon.mod.common.battles.MoveActionResponse
import com.cobblemon.mod.common.battles.PassActionResponse
import com.cobblemon.mod.common.battles.ShowdownMoveset
import com.cobblemon.mod.common.battles.SwitchActionResponse
import com.cobblemon.mod.common.pokemon.PersistentStatus
import com.cobblemon.mod.common.pokemon.PersistentStatusContainer
import dev.calnerix.cobblemonbetternpc.TestWorld
import dev.calnerix.cobblemonbetternpc.TestWorld.charmander
import dev.calnerix.cobblemonbetternpc.TestWorld.geodude
import dev.calnerix.cobblemonbetternpc.TestWorld.pikachu
import dev.calnerix.cobblemonbetternpc.TestWorld.squirtle
import dev.calnerix.cobblemonbetternpc.ai.engine.calc.StatCalculator
import dev.calnerix.cobblemonbetternpc.ai.engine.knowledge.BattleMemory
import dev.calnerix.cobblemonbetternpc.ai.engine.knowledge.StatEstimator
import dev.calnerix.cobblemonbetternpc.ai.engine.model.Boosts
import dev.calnerix.cobblemonbetternpc.ai.engine.model.EngineDecision
import dev.calnerix.cobblemonbetternpc.ai.engine.model.FieldState
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveCategory
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveFlag
import dev.calnerix.cobblemonbetternpc.ai.engine.model.StatBlock
import dev.calnerix.cobblemonbetternpc.ai.engine.model.StatusCondition
import dev.calnerix.cobblemonbetternpc.ai.engine.model.TargetKind
import dev.calnerix.cobblemonbetternpc.ai.engine.model.Terrain
import dev.calnerix.cobblemonbetternpc.ai.engine.model.Weather
import dev.calnerix.cobblemonbetternpc.ai.engine.profile.EstimationLevel
import dev.calnerix.cobblemonbetternpc.ai.engine.profile.Tiers
import host.startBattle
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AdapterRulesTest {
    private val world = TestWorld.Server()
    /**
     * A party member at zero health. The battle seats only living Pokémon, so it stays on the
     * bench and serves as the fainted switch target.
     */
    private val fainted = geodude().also { it.currentHealth = 0 }
    private val reserve = charmander()
    /**
     * Four NPC Pokémon against two foes in doubles. Pikachu and squirtle, the first two living
     * members, take the two slots, which leaves the charmander reserve and the fainted geodude on
     * the bench.
     */
    private val npc = startBattle(world.npc("Mapper"), listOf(pikachu(), squirtle(), reserve, fainted), listOf(geodude(), squirtle()), doubles = true)
    /**
     * Pikachu in slot 0 is the Pokémon every mapping below answers for.
     */
    private val lead = npc.activePokemon.first()
    /**
     * Each move fails in its own way: thunderbolt is usable and takes one target, quickattack has
     * 0 PP, surf is disabled, and recharge is locked and targets itself. The move indexes in the
     * decisions below follow this order.
     */
    private val moveset = ShowdownMoveset(
        listOf(
            InBattleMove("thunderbolt", 10, MoveTarget.normal),
            InBattleMove("quickattack", 0, MoveTarget.normal),
            InBattleMove("surf", 5, MoveTarget.allAdjacent, disabled = true),
            InBattleMove("recharge", 1, MoveTarget.self, locked = true),
        ),
    )

    /**
     * Runs the same validation the actor relies on, with the NPC as both the acting actor and the
     * side owner; a null result means the decision was rejected.
     */
    private fun map(decision: EngineDecision, forceSwitch: Boolean = false) =
        ResponseMapper.toValidatedResponse(decision, moveset, forceSwitch, lead, npc, npc.side)

    @Test
    fun `moves map to a usable move at the slot's foe, and unusable ones to nothing`() {
        // Target slot 1 is the foe's second slot, written p1b. Slot 5 holds no Pokémon, so that
        // move is rejected.
        assertEquals(MoveActionResponse("thunderbolt", "p1b"), map(EngineDecision.UseMove(0, targetSlot = 1)))
        assertNull(map(EngineDecision.UseMove(0, targetSlot = 5)))
        // Without a target slot a foe is still picked, and it may be either opposing slot.
        assertTrue((map(EngineDecision.UseMove(0)) as MoveActionResponse).targetPnx in setOf("p1a", "p1b"))
        // A locked move that targets itself maps with no target at all.
        assertEquals(MoveActionResponse("recharge"), map(EngineDecision.UseMove(3)))
        // Zero PP, disabled, and an index past the four moves all give null.
        assertNull(map(EngineDecision.UseMove(1)))
        assertNull(map(EngineDecision.UseMove(2)))
        assertNull(map(EngineDecision.UseMove(9)))
        // A forced switch rejects every move, even a usable one.
        assertNull(map(EngineDecision.UseMove(0), forceSwitch = true))
        assertEquals(PassActionResponse, map(EngineDecision.Pass))
    }

    @Test
    fun `switches map only to a living party member off the field`() {
        // The reserve is alive and off the field, so it is accepted, here during a forced switch.
        assertEquals(SwitchActionResponse(reserve.uuid), map(EngineDecision.SwitchTo(reserve.uuid.toString()), forceSwitch = true))
        // These give null: a fainted member, the partner already active in slot 1, and a string
        // that does not parse as a UUID.
        assertNull(map(EngineDecision.SwitchTo(fainted.uuid.toString())))
        assertNull(map(EngineDecision.SwitchTo(npc.activePokemon[1].battlePokemon!!.uuid.toString())))
        assertNull(map(EngineDecision.SwitchTo("not-a-uuid")))
    }

    @Test
    fun `contexts map to field, side, boosts, status and volatiles`() {
        val battle = npc.side.battle
        listOf("sunnyday" to BattleContext.Type.WEATHER, "RainDance" to BattleContext.Type.WEATHER, "grassyterrain" to BattleContext.Type.TERRAIN,
            "trickroom" to BattleContext.Type.ROOM, "gravity" to BattleContext.Type.GRAVITY).forEach { (id, type) -> battle.contextManager.add(BattleContext(id, type)) }
        // Sunny day is added before rain and rain is read back, so the later weather wins. The
        // mixed-case RainDance id is still recognised.
        assertEquals(FieldState(Weather.RAIN, Terrain.GRASSY, trickRoom = true, gravity = true), ContextReader.fieldState(battle))

        // Four spikes layers are added, but the reading holds three.
        repeat(4) { npc.side.contextManager.add(BattleContext("spikes", BattleContext.Type.HAZARD)) }
        npc.side.contextManager.add(BattleContext("reflect", BattleContext.Type.SCREEN))
        assertEquals(SideConditions(spikes = 3, reflect = true), ContextReader.sideConditions(npc.side))

        val bp = lead.battlePokemon!!
        repeat(3) { bp.contextManager.add(BattleContext("atk", BattleContext.Type.BOOST)) }
        bp.contextManager.add(BattleContext("atk", BattleContext.Type.UNBOOST))
        bp.contextManager.add(BattleContext("accuracy", BattleContext.Type.BOOST))
        repeat(2) { bp.contextManager.add(BattleContext("acc", BattleContext.Type.UNBOOST)) }
        bp.contextManager.add(BattleContext("confusion", BattleContext.Type.VOLATILE))
        // Boosts net out per stat: three boosts and one drop leave atk at +2. The ids accuracy and
        // acc feed the same stat, one up and two down, giving -1.
        assertEquals(Boosts(atk = 2, acc = -1), ContextReader.boosts(bp))
        // A confusion volatile context sets the confused flag.
        assertTrue(ContextReader.volatiles(bp).confused)

        bp.contextManager.add(BattleContext("tox", BattleContext.Type.STATUS))
        assertEquals(StatusCondition.TOXIC, ContextReader.status(bp))
        // Once the Pokémon carries a persistent paralysis, that status is read even though the
        // toxic context is still present.
        bp.effectedPokemon.status = PersistentStatusContainer(PersistentStatus("par"))
        assertEquals(StatusCondition.PARALYSIS, ContextReader.status(bp))
    }

    @Test
    fun `revealed abilities and items are remembered from the last minor action`() {
        val battle = npc.side.battle
        // The opposing side has a single actor that holds both foes.
        val foe = npc.side.oppositeSide.actors.single()
        val (first, second) = foe.pokemonList
        // Only the latest minor protocol line per Pokémon is scanned, and the names arrive as they
        // are shown in battle.
        battle.minorBattleActions[first.uuid] = BattleMessage("|-ability|p1a: Geodude|Sturdy")
        battle.minorBattleActions[second.uuid] = BattleMessage("|-item|p1b: Squirtle|Choice Scarf")
        val memory = BattleMemory()
        RevealedInfoScanner.scan(battle, foe, memory)
        // The ability is stored lowercase. Revealing a choice item alone marks its holder as
        // possibly locked.
        assertEquals("sturdy", memory.revealedAbility(first.uuid.toString()))
        assertTrue(memory.possiblyChoiceLocked(second.uuid.toString()))
    }

    @Test
    fun `the snapshot estimates the opponent from its species unless the tier is omniscient`() {
        val foe = npc.side.oppositeSide.actors.single().pokemonList.first()
        // Leaves the foe at half health, so its current HP can be checked against the scaled
        // estimate.
        foe.effectedPokemon.currentHealth = foe.maxHealth / 2
        // Builds the snapshot from the lead's view with the advanced tier, varying only
        // omniscience, and returns the first opposing active.
        fun opponent(omniscient: Boolean) = BattleSnapshotFactory.build(
            lead, npc.side.battle, npc.side, moveset, false, BattleMemory(), Tiers.ADVANCED.copy(omniscient = omniscient),
        ).oppSide.active.first()

        val estimated = opponent(omniscient = false)
        // The expected stats come from this stat block at level 50 under IV31_EV85, not from the
        // foe's real stats.
        val expected = StatEstimator.estimate(StatBlock(40, 80, 100, 30, 30, 20), 50, EstimationLevel.IV31_EV85)
        assertEquals(expected, estimated.stats)
        // Current HP is the estimated max HP times the foe's real health fraction, rounded to the
        // nearest point.
        assertEquals(Math.round(expected.hp * foe.health.toDouble() / foe.maxHealth).toInt(), estimated.currentHp)
        assertTrue(estimated.isEstimated)
        // The omniscient tier reads the calculator's real figure instead of an estimate.
        assertEquals(StatCalculator.otherStat(100, 31, 0, 50, 1.0), opponent(omniscient = true).stats.def)
    }

    @Test
    fun `move data maps to the engine's move, unknown moves to a harmless status move`() {
        // A display-style name such as "Quick Attack" is accepted.
        val quick = MoveLookup.toMoveInfo("Quick Attack", 3, false)
        assertEquals(1, quick.priority)
        assertTrue(MoveFlag.CONTACT in quick.flags)
        val slide = MoveLookup.toMoveInfo("rockslide", 3, false)
        // Accuracy is a fraction, so 90% reads as 0.9. A move that hits both foes gets
        // ALL_ADJACENT_FOES and carries no contact flag.
        assertEquals(0.9, slide.accuracy)
        assertEquals(TargetKind.ALL_ADJACENT_FOES, slide.targetKind)
        assertTrue(MoveFlag.CONTACT !in slide.flags)
        // A status move with no accuracy check is marked as bypassing accuracy.
        assertTrue(MoveLookup.toMoveInfo("swordsdance", 3, false).bypassAccuracy)
        // An unknown id gives a status move with no type, and the third argument's true comes back
        // as disabled.
        val unknown = MoveLookup.toMoveInfo("mysterymove", 2, true)
        assertEquals(MoveCategory.STATUS to null, unknown.category to unknown.type)
        assertTrue(unknown.disabled)
    }
}
