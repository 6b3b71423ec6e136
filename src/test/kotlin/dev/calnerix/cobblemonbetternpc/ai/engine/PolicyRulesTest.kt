/*
 * Exercises the engine's decision policies on hand-built snapshots against one water foe that
 * knows Surf. It covers SendIn under each SendInPolicy, MistakeModel, BadMoveFilter,
 * BattleMemory's choice-lock guess, SwitchScorer's gates, ExpectimaxSearch's override, and
 * DecisionEngine end to end. A seeded EngineRng keeps random picks repeatable. Deadline values
 * show how available time changes the outcome: 1000 leaves room for refinement, and 0 keeps the
 * greedy pick.
 */
package dev.calnerix.cobblemonbetternpc.ai.engine

import dev.calnerix.cobblemonbetternpc.ai.engine.calc.MoveOrder
import dev.calnerix.cobblemonbetternpc.ai.engine.knowledge.BattleMemory
import dev.calnerix.cobblemonbetternpc.ai.engine.model.BattleSnapshot
import dev.calnerix.cobblemonbetternpc.ai.engine.model.Boosts
import dev.calnerix.cobblemonbetternpc.ai.engine.model.EngineDecision
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MonState
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveCategory
import dev.calnerix.cobblemonbetternpc.ai.engine.model.StatusCondition
import dev.calnerix.cobblemonbetternpc.ai.engine.model.TypeId
import dev.calnerix.cobblemonbetternpc.ai.engine.model.VolatileFlags
import dev.calnerix.cobblemonbetternpc.ai.engine.policy.BadMoveFilter
import dev.calnerix.cobblemonbetternpc.ai.engine.policy.MistakeModel
import dev.calnerix.cobblemonbetternpc.ai.engine.policy.SendIn
import dev.calnerix.cobblemonbetternpc.ai.engine.profile.SendInPolicy
import dev.calnerix.cobblemonbetternpc.ai.engine.profile.SwitchPolicy
import dev.calnerix.cobblemonbetternpc.ai.engine.profile.Tiers
import dev.calnerix.cobblemonbetternpc.ai.engine.score.SwitchScorer
import dev.calnerix.cobblemonbetternpc.ai.engine.search.ExpectimaxSearch
import dev.calnerix.cobblemonbetternpc.ai.engine.util.Deadline
import dev.calnerix.cobblemonbetternpc.ai.engine.util.EngineRng
import dev.calnerix.cobblemonbetternpc.monState
import dev.calnerix.cobblemonbetternpc.move
import dev.calnerix.cobblemonbetternpc.snapshot
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PolicyRulesTest {
    /**
     * A fixed seed, so random choices in SendIn and MistakeModel repeat on every run.
     */
    private val rng = EngineRng(seed = 7L)
    /**
     * The opposing active in every snapshot; its Surf decides which benched types are threatened.
     */
    private val surfer = monState("foe", TypeId.WATER, moves = listOf(move("surf", TypeId.WATER, 90, MoveCategory.SPECIAL)))

    @Test
    fun `send-in follows each policy against the opposing active`() {
        // A fainted active combined with forceSwitch demands a send-in.
        val fainted = monState("down", TypeId.NORMAL).copy(currentHp = 0)
        val fire = monState("fire", TypeId.FIRE, moves = listOf(move("flamethrower", TypeId.FIRE, 90)), partyIndex = 1)
        val grass = monState("grass", TypeId.GRASS, moves = listOf(move("gigadrain", TypeId.GRASS, 90)), partyIndex = 2)
        val volt = monState("volt", TypeId.ELECTRIC, moves = listOf(move("thunderbolt", TypeId.ELECTRIC, 90)), partyIndex = 3)
        // The bench is listed volt, grass, fire, the reverse of their party indexes, so party
        // order cannot be mistaken for list order.
        val forced = snapshot(fainted, listOf(volt, grass, fire), surfer, forceSwitch = true)
        fun pick(policy: SendInPolicy, s: BattleSnapshot = forced) =
            SendIn.choose(s, Tiers.ADVANCED.copy(sendInPolicy = policy), BattleMemory(), rng)

        // PARTY_ORDER takes the lowest party index, fire. FIRST_VIABLE passes over fire, which
        // Surf hits super effectively, and takes grass. BEST_MATCHUP also takes grass, which
        // resists Surf and hits water hard.
        assertEquals(EngineDecision.SwitchTo("fire"), pick(SendInPolicy.PARTY_ORDER))
        assertEquals(EngineDecision.SwitchTo("grass"), pick(SendInPolicy.FIRST_VIABLE))
        assertEquals(EngineDecision.SwitchTo("grass"), pick(SendInPolicy.BEST_MATCHUP))
        // Grass is the wincon, so it is held back while another candidate remains.
        assertEquals(EngineDecision.SwitchTo("volt"), pick(SendInPolicy.WINCON_AWARE))
        // With no opposing active there is nothing to match against, so the pick falls back to
        // fire; with an empty bench the result is Pass.
        assertEquals(EngineDecision.SwitchTo("fire"), pick(SendInPolicy.BEST_MATCHUP, forced.copy(oppSide = forced.oppSide.copy(active = emptyList()))))
        assertEquals(EngineDecision.Pass, pick(SendInPolicy.BEST_MATCHUP, forced.copy(mySide = forced.mySide.copy(bench = emptyList()))))
    }

    @Test
    fun `mistakes pick a random attack without type knowledge, else the second-best move`() {
        val status = move("growl", TypeId.NORMAL, 0, MoveCategory.STATUS)
        val weak = move("tackle", TypeId.NORMAL, 40)
        val strong = move("slam", TypeId.NORMAL, 80)
        val s = snapshot(monState("me", moves = listOf(status, weak, strong)), emptyList(), surfer)
        // The scores rank slam first and tackle second.
        val scored = listOf(status to 5.0, weak to 10.0, strong to 30.0)
        // Epsilon 0 never errs, and null leaves the normal choice in place.
        assertNull(MistakeModel.roll(s, Tiers.ADVANCED.copy(epsilon = 0.0), rng, scored))
        // Epsilon 1 makes the advanced tier err every time, to the second-best scored move, tackle
        // at index 1.
        assertEquals(EngineDecision.UseMove(1), MistakeModel.roll(s, Tiers.ADVANCED.copy(epsilon = 1.0), rng, scored))
        // The beginner tier errs with a random attack; with only growl and slam legal, slam at
        // index 1 is the only attack, so even the random pick is fixed.
        val noStatus = s.copy(legalMoves = listOf(status, strong))
        assertEquals(EngineDecision.UseMove(1), MistakeModel.roll(noStatus, Tiers.BEGINNER.copy(epsilon = 1.0), rng, scored))
    }

    @Test
    fun `the bad-move filter drops moves that cannot work here`() {
        val me = monState("me")
        val s = snapshot(me, emptyList(), surfer)
        // Builds a zero-power move, a status move by default, and asks whether it is bad when used
        // from self against target.
        fun bad(id: String, type: TypeId?, target: MonState = surfer, self: MonState = me, category: MoveCategory = MoveCategory.STATUS, snap: BattleSnapshot = s) =
            BadMoveFilter.isBad(move(id, type, 0, category), self, target, snap)

        // Explosion counts as bad even though it is physical.
        assertTrue(bad("explosion", TypeId.NORMAL, category = MoveCategory.PHYSICAL))
        // An electric attack into a ground type is bad because it deals nothing.
        assertTrue(BadMoveFilter.isBad(move("bolt", TypeId.ELECTRIC, 90), me, monState("g", TypeId.GROUND), s))
        // Thunder Wave into an already burned foe, Toxic into Steel and Spore into Grass all fail
        // on their target.
        assertTrue(bad("thunderwave", TypeId.ELECTRIC, target = surfer.copy(status = StatusCondition.BURN)))
        assertTrue(bad("toxic", TypeId.POISON, target = monState("steel", TypeId.STEEL)))
        assertTrue(bad("spore", TypeId.GRASS, target = monState("grass", TypeId.GRASS)))
        // Swords Dance at +4 Attack, Recover at full HP, Stealth Rock already set on the foe's
        // side, and Protect right after a protect are all bad.
        assertTrue(bad("swordsdance", TypeId.NORMAL, self = me.copy(boosts = Boosts(atk = 4))))
        assertTrue(bad("recover", TypeId.NORMAL))
        assertTrue(bad("stealthrock", TypeId.ROCK, snap = s.copy(oppSide = s.oppSide.copy(stealthRock = true))))
        assertTrue(bad("protect", TypeId.NORMAL, self = me.copy(volatiles = VolatileFlags(protectStreak = 1))))
        // The control case: Thunder Wave against the healthy water foe is kept.
        assertFalse(bad("thunderwave", TypeId.ELECTRIC))
    }

    @Test
    fun `an opponent repeating one move for three turns, or holding a choice item, counts as locked`() {
        val memory = BattleMemory()
        // Two notes on turn 1 count as one turn, so turns 1 and 2 are not yet enough; the turn-3
        // note makes three turns of Surf.
        memory.noteOpponentMove("foe", "surf", 1)
        memory.noteOpponentMove("foe", "surf", 1)
        memory.noteOpponentMove("foe", "surf", 2)
        assertFalse(memory.possiblyChoiceLocked("foe"))
        memory.noteOpponentMove("foe", "surf", 3)
        assertTrue(memory.possiblyChoiceLocked("foe"))
        // A different move ends the streak, while a revealed choice item marks the foe as locked
        // whatever it used.
        memory.noteOpponentMove("foe", "icebeam", 4)
        assertFalse(memory.possiblyChoiceLocked("foe"))
        memory.revealItem("foe", "choicescarf")
        assertTrue(memory.possiblyChoiceLocked("foe"))
    }

    @Test
    fun `switching is never considered when the policy forbids it, when trapped, or when a faster KO is at hand`() {
        // A fire lead threatened by Surf, with a grass counter on the bench that resists it.
        val me = monState("fire", TypeId.FIRE, moves = listOf(move("flamethrower", TypeId.FIRE, 90)))
        val counter = monState("grass", TypeId.GRASS, moves = listOf(move("gigadrain", TypeId.GRASS, 90)), partyIndex = 1)
        val s = snapshot(me, listOf(counter), surfer)
        val conservative = Tiers.ADVANCED
        // Under the advanced tier, moving second with no KO at hand, the grass counter is the best
        // switch.
        assertEquals("grass", SwitchScorer.best(s, conservative, BattleMemory(), false, MoveOrder.SECOND)?.first?.uuid)
        // The beginner tier, a trapped lead, and true with MoveOrder.FIRST, the faster-KO case,
        // each give null.
        assertNull(SwitchScorer.best(s, Tiers.BEGINNER, BattleMemory(), false, MoveOrder.SECOND))
        assertNull(SwitchScorer.best(s.copy(trapped = true), conservative, BattleMemory(), false, MoveOrder.SECOND))
        assertNull(SwitchScorer.best(s, conservative, BattleMemory(), true, MoveOrder.FIRST))
        // Hard-counter switching needs a candidate that resists the threat.
        val unresisting = s.copy(mySide = s.mySide.copy(bench = listOf(monState("rock", TypeId.ROCK, partyIndex = 1))))
        // Rock does not resist water, so HARD_COUNTER_ONLY finds no switch.
        assertNull(SwitchScorer.best(unresisting, conservative.copy(switchPolicy = SwitchPolicy.HARD_COUNTER_ONLY), BattleMemory(), false, MoveOrder.SECOND))
    }

    @Test
    fun `the search overrides a clearly worse pipeline choice and keeps a good one`() {
        val nothing = move("splash", TypeId.NORMAL, 0, MoveCategory.STATUS)
        val hit = move("slam", TypeId.NORMAL, 120)
        // The foe sits at 30 of 100 HP, so a 120-power slam threatens a KO while splash does
        // nothing.
        val s = snapshot(monState("me", moves = listOf(nothing, hit)), emptyList(), monState("foe", hp = 100).copy(currentHp = 30))
        // Refine returns a replacement decision, or null to keep the one it was given.
        val search = { choice: EngineDecision -> ExpectimaxSearch.refine(s, Tiers.COMPETITIVE, BattleMemory(), Deadline(1000), choice, 0.0) }
        // Splash is replaced by slam, and slam itself is kept.
        assertEquals(EngineDecision.UseMove(1), search(EngineDecision.UseMove(0)))
        assertNull(search(EngineDecision.UseMove(1)))
    }

    @Test
    fun `the engine passes without options and keeps the greedy pick once time is up`() {
        // Explosion has far more raw power than slam, which is what the greedy pick goes by.
        val boom = move("explosion", TypeId.NORMAL, 250)
        val hit = move("slam", TypeId.NORMAL, 80)
        val s = snapshot(monState("me", moves = listOf(hit, boom)), emptyList(), monState("foe", stat = 150))
        // With a deadline of 1000 the engine settles on slam; with 0 it keeps the greedy
        // explosion.
        assertEquals(EngineDecision.UseMove(0), DecisionEngine.decide(s, Tiers.ADVANCED, rng, Deadline(1000)))
        assertEquals(EngineDecision.UseMove(1), DecisionEngine.decide(s, Tiers.ADVANCED, rng, Deadline(0)))
        // With no PP left, or with a forced switch and an empty bench, the engine passes.
        assertEquals(EngineDecision.Pass, DecisionEngine.decide(s.copy(legalMoves = listOf(hit.copy(ppLeft = 0))), Tiers.ADVANCED, rng, Deadline(1000)))
        assertEquals(EngineDecision.Pass, DecisionEngine.decide(s.copy(forceSwitch = true), Tiers.ADVANCED, rng, Deadline(1000)))
    }
}
