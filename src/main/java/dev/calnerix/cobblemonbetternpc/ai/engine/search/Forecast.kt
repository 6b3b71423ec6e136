/*
 * Forecasts one battle turn from a snapshot and both sides' decisions, returning up to four
 * resulting snapshots, each paired with a probability. Switches are applied first, mine then
 * theirs. The chosen moves are then ordered by SpeedOrder. Each damaging hit splits into a KO
 * branch and a survive-with-average-damage branch, and every branch then gets end-of-turn
 * residuals. Snapshots are never mutated: each step builds new ones through copy calls. The
 * boolean "mine" flag routes each helper to mySide/myActive or oppSide/oppActive.
 */
package dev.calnerix.cobblemonbetternpc.ai.engine.search

import dev.calnerix.cobblemonbetternpc.ai.engine.calc.DamageCalculator
import dev.calnerix.cobblemonbetternpc.ai.engine.calc.MoveOrder
import dev.calnerix.cobblemonbetternpc.ai.engine.calc.SpeedOrder
import dev.calnerix.cobblemonbetternpc.ai.engine.data.MoveTaxonomy
import dev.calnerix.cobblemonbetternpc.ai.engine.data.TypeChart
import dev.calnerix.cobblemonbetternpc.ai.engine.model.BattleSnapshot
import dev.calnerix.cobblemonbetternpc.ai.engine.model.Boosts
import dev.calnerix.cobblemonbetternpc.ai.engine.model.EngineDecision
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MonState
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveCategory
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveInfo
import dev.calnerix.cobblemonbetternpc.ai.engine.model.SideState
import dev.calnerix.cobblemonbetternpc.ai.engine.model.StatusCondition
import dev.calnerix.cobblemonbetternpc.ai.engine.model.TargetKind
import dev.calnerix.cobblemonbetternpc.ai.engine.model.Terrain
import dev.calnerix.cobblemonbetternpc.ai.engine.model.TypeId
import dev.calnerix.cobblemonbetternpc.ai.engine.model.VolatileFlags
import dev.calnerix.cobblemonbetternpc.ai.engine.score.MatchupEvaluator
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object Forecast {

    /**
     * Branch probabilities multiply along each path and are never dropped, so the returned weights
     * sum to 1. Two single-branch orderings under a speed tie, for example, give two leaves of 0.5
     * each.
     */
    fun apply(snapshot: BattleSnapshot, mine: EngineDecision, theirs: EngineDecision): List<Pair<BattleSnapshot, Double>> {
        var state = snapshot
        // Switches resolve before move selection, so a move looks up and hits the incoming mon,
        // not the one that left.
        if (mine is EngineDecision.SwitchTo) state = performSwitch(state, mySide = true, partyUuid = mine.partyUuid)
        if (theirs is EngineDecision.SwitchTo) state = performSwitch(state, mySide = false, partyUuid = theirs.partyUuid)

        val myMove = selectedMove(state, mine, mySide = true)
        val theirMove = selectedMove(state, theirs, mySide = false)

        val branches = resolveActions(state, myMove, theirMove)
        val terminal = branches.map { (current, p) -> endOfTurn(current) to p }
        return cap(terminal)
    }

    /**
     * Returns null, meaning "no action this turn", for a decision other than UseMove, a missing or
     * fainted active mon, or an index that is out of range in every list consulted.
     */
    private fun selectedMove(state: BattleSnapshot, decision: EngineDecision, mySide: Boolean): MoveInfo? {
        val use = decision as? EngineDecision.UseMove ?: return null
        val actor = activeOf(state, mySide) ?: return null
        if (actor.fainted) return null
        // An index of -1 stands for a generic attack built from the actor's own stats.
        if (use.moveIndex == -1) return pseudoMove(actor)
        return if (mySide) {
            // own side: legal moves first, then the mon's own move list
            state.legalMoves.getOrNull(use.moveIndex) ?: actor.moves.getOrNull(use.moveIndex)
        } else {
            actor.moves.getOrNull(use.moveIndex)
        }
    }

    private fun resolveActions(
        state: BattleSnapshot,
        myMove: MoveInfo?,
        theirMove: MoveInfo?,
    ): List<Pair<BattleSnapshot, Double>> {
        // When neither side attacks, the state passes through unchanged with probability 1.
        if (myMove == null && theirMove == null) return listOf(state to 1.0)
        // myMove is non-null here because the both-null case returned above.
        if (theirMove == null) return actBranches(state, actorMine = true, move = myMove!!)
        if (myMove == null) return actBranches(state, actorMine = false, move = theirMove)

        val me = activeOf(state, true)
        val them = activeOf(state, false)
        // A missing or fainted active on one side leaves only the other side's move to resolve.
        if (me == null || me.fainted) return actBranches(state, actorMine = false, move = theirMove)
        if (them == null || them.fainted) return actBranches(state, actorMine = true, move = myMove)

        // FIRST means my move resolves first; SECOND puts theirs first.
        val order = SpeedOrder.whoMovesFirst(
            me, them, myMove, theirMove,
            state.field, state.mySide, state.oppSide,
        )
        return when (order) {
            MoveOrder.FIRST -> sequenced(state, firstMine = true, myMove, theirMove)
            MoveOrder.SECOND -> sequenced(state, firstMine = false, theirMove, myMove)
            // On a speed tie, both orderings are simulated and each is weighted 0.5.
            MoveOrder.SPEED_TIE -> {
                val mineFirst = sequenced(state, firstMine = true, myMove, theirMove)
                    .map { (s, p) -> s to p * 0.5 }
                val theirFirst = sequenced(state, firstMine = false, theirMove, myMove)
                    .map { (s, p) -> s to p * 0.5 }
                mineFirst + theirFirst
            }
        }
    }

    /**
     * Runs the first move, then runs the second move in each resulting branch, multiplying the
     * probabilities. With p1 = 0.3 for a KO and 0.7 for survival, the KO leaf stays at 0.3, and
     * the 0.7 is split across the second move's branches.
     */
    private fun sequenced(
        state: BattleSnapshot,
        firstMine: Boolean,
        firstMove: MoveInfo,
        secondMove: MoveInfo,
    ): List<Pair<BattleSnapshot, Double>> {
        // The uuid is captured before the first move because koState may swap in a replacement;
        // comparing uuids stops that replacement from using the fainted mon's move.
        val secondUuid = activeOf(state, !firstMine)?.uuid
        val out = mutableListOf<Pair<BattleSnapshot, Double>>()
        for ((afterFirst, p1) in actBranches(state, firstMine, firstMove)) {
            val secondActor = activeOf(afterFirst, !firstMine)
            val sameAlive = secondActor != null && !secondActor.fainted && secondActor.uuid == secondUuid
            if (!sameAlive) {
                out.add(afterFirst to p1)
                continue
            }
            for ((afterSecond, p2) in actBranches(afterFirst, !firstMine, secondMove)) {
                out.add(afterSecond to p1 * p2)
            }
        }
        return out
    }

    /**
     * Status moves yield one deterministic branch. Damaging moves yield a KO branch with
     * koProbability and, unless the KO is certain, a surviving branch with the rest of the weight.
     */
    private fun actBranches(state: BattleSnapshot, actorMine: Boolean, move: MoveInfo): List<Pair<BattleSnapshot, Double>> {
        val actor = activeOf(state, actorMine) ?: return listOf(state to 1.0)
        if (actor.fainted) return listOf(state to 1.0)

        if (move.category == MoveCategory.STATUS) {
            val after = applyStatusEffect(state, actorMine, move)
            return listOf(after to 1.0)
        }

        val target = activeOf(state, !actorMine)
        if (target == null || target.fainted) return listOf(state to 1.0)

        val expected = DamageCalculator.expected(
            actor, target, move,
            state.field,
            attackerSide = sideOf(state, actorMine),
            defenderSide = sideOf(state, !actorMine),
        )
        val pKill = expected.koProbability.coerceIn(0.0, 1.0)
        val out = mutableListOf<Pair<BattleSnapshot, Double>>()
        // The KO branch is built only when the chance of a knockout is positive, so a zero-chance
        // branch never appears.
        if (pKill > 0.0) out.add(koState(state, actorMine, actor) to pKill)
        if (pKill < 1.0) {
            // The survivor takes the average damage. With avgPct 0.4, maxHp 200 and currentHp 150,
            // damage is 80 and the defender keeps 70 HP with weight 1 - pKill.
            val damage = (expected.avgPct * target.maxHp).roundToInt()
            // non-KO mean branch: defender survives damaged
            val survivor = target.copy(currentHp = max(1, target.currentHp - damage))
            out.add(updateActive(state, !actorMine, survivor) to (1.0 - pKill))
        }
        return out
    }

    /**
     * Sets the defender's active slot to 0 HP. It then brings in the living bench mon that scores
     * highest in MatchupEvaluator against the attacker. With no living bench mon, the fainted mon
     * stays in its slot.
     */
    private fun koState(state: BattleSnapshot, attackerMine: Boolean, attacker: MonState): BattleSnapshot {
        val defenderMine = !attackerMine
        val side = sideOf(state, defenderMine)
        val index = activeIndexOf(state, defenderMine)
        // An active index with no mon leaves the state unchanged.
        val old = side.active.getOrNull(index) ?: return state
        val fainted = old.copy(currentHp = 0)

        val replacement = side.bench
            .filter { !it.fainted }
            .maxByOrNull { MatchupEvaluator.score(it, attacker, state, defenderMine) }
            ?: return updateActive(state, defenderMine, fainted)

        // Entry hazards hit the replacement as they hit a voluntary switch-in.
        val hazardDamage = (replacement.maxHp * entryHazardFraction(replacement, side)).roundToInt()
        // The replacement arrives with boosts and volatiles reset, like a normal switch-in.
        val entrant = replacement.copy(
            currentHp = max(0, replacement.currentHp - hazardDamage),
            boosts = Boosts(), volatiles = VolatileFlags(), active = true,
        )
        val newActive = side.active.toMutableList().apply { this[index] = entrant }
        // The fainted mon goes to the bench marked inactive, which keeps it out of the filter for
        // future replacements.
        val newBench = side.bench.filter { it.uuid != replacement.uuid } + fainted.copy(active = false)

        var next = withSide(state, defenderMine, side.copy(active = newActive, bench = newBench))
        // On my side, the legal moves become the new mon's move list, so later index lookups in
        // selectedMove resolve against it.
        if (defenderMine) next = next.copy(legalMoves = entrant.moves)
        return next
    }

    /**
     * Only a living bench mon with a matching uuid can switch in; otherwise the state is returned
     * as is.
     */
    private fun performSwitch(state: BattleSnapshot, mySide: Boolean, partyUuid: String): BattleSnapshot {
        val side = sideOf(state, mySide)
        val entrant = side.bench.firstOrNull { it.uuid == partyUuid && !it.fainted } ?: return state
        val index = activeIndexOf(state, mySide)
        val old = side.active.getOrNull(index)

        // entry hazards applied to the switch-in
        val hazardDamage = (entrant.maxHp * entryHazardFraction(entrant, side)).roundToInt()
        val damaged = entrant.copy(
            currentHp = max(0, entrant.currentHp - hazardDamage),
            boosts = Boosts(), volatiles = VolatileFlags(), active = true,
        )

        // If the side has no mon at the active index, the entrant is appended to the active list
        // instead of replacing a slot.
        val newActive = if (old == null) side.active + damaged else side.active.toMutableList().apply { this[index] = damaged }
        // The outgoing mon keeps its HP and status but loses its boosts and volatiles.
        val newBench = side.bench.filter { it.uuid != partyUuid } + listOfNotNull(
            old?.copy(boosts = Boosts(), volatiles = VolatileFlags(), active = false)
        )

        var next = withSide(state, mySide, side.copy(active = newActive, bench = newBench))
        if (mySide) next = next.copy(legalMoves = damaged.moves)
        return next
    }

    // stealth rock scales with rock effectiveness; spikes only hit grounded mons
    private fun entryHazardFraction(mon: MonState, side: SideState): Double {
        val rock = if (side.stealthRock) 0.125 * TypeChart.effectiveness(TypeId.ROCK, mon.types) else 0.0
        // Layers map to 1/8, about 1/6 and 1/4, with three or more layers capped at 1/4. A
        // grounded, rock-neutral mon on a side with rocks and three layers loses 0.375 of its max
        // HP, for example 60 HP out of 160. Only stealth rock and spikes add damage here.
        val spikes = if (mon.grounded) when (side.spikes) { 0 -> 0.0; 1 -> 0.125; 2 -> 0.167; else -> 0.25 } else 0.0
        return rock + spikes
    }

    /**
     * Checks the move against each taxonomy group in a fixed order (inflicted status, setup,
     * hazards, screens, weather, terrain, trick room, recovery), and the first match decides the
     * effect.
     */
    private fun applyStatusEffect(state: BattleSnapshot, actorMine: Boolean, move: MoveInfo): BattleSnapshot {
        val actor = activeOf(state, actorMine) ?: return state

        MoveTaxonomy.statusInflict[move.id]?.let { condition ->
            val target = activeOf(state, !actorMine) ?: return state
            // Inflicting a status does nothing on a fainted target or one that already has a
            // status.
            if (target.fainted || target.status != StatusCondition.NONE) return state
            return updateActive(state, !actorMine, target.copy(status = condition))
        }

        MoveTaxonomy.setup[move.id]?.let { stages ->
            return updateActive(state, actorMine, actor.copy(boosts = setupBoosts(move.id, actor, stages)))
        }

        // Hazards land on the opposing side. Spikes stack to a maximum of three layers and toxic
        // spikes to two.
        if (move.id in MoveTaxonomy.hazards) {
            val targetSide = sideOf(state, !actorMine)
            val updated = when (move.id) {
                "stealthrock" -> targetSide.copy(stealthRock = true)
                "spikes" -> targetSide.copy(spikes = min(3, targetSide.spikes + 1))
                "toxicspikes" -> targetSide.copy(toxicSpikes = min(2, targetSide.toxicSpikes + 1))
                "stickyweb" -> targetSide.copy(stickyWeb = true)
                else -> targetSide
            }
            return withSide(state, !actorMine, updated)
        }

        // Screens and tailwind go on the user's own side.
        screenUpdate(move.id, sideOf(state, actorMine))?.let { updated ->
            return withSide(state, actorMine, updated)
        }

        MoveTaxonomy.weatherSetup[move.id]?.let { weather ->
            return state.copy(field = state.field.copy(weather = weather))
        }
        MoveTaxonomy.terrainSetup[move.id]?.let { terrain ->
            return state.copy(field = state.field.copy(terrain = terrain))
        }
        if (move.id in MoveTaxonomy.trickRoom) {
            // The trick room flag is toggled, so using the move while it is active switches it
            // off.
            return state.copy(field = state.field.copy(trickRoom = !state.field.trickRoom))
        }

        if (move.id in MoveTaxonomy.recovery) {
            // Heals half of max HP using integer division, capped at max. With max 201 and current
            // 50, the mon rises to 150.
            return updateActive(state, actorMine, actor.copy(currentHp = min(actor.maxHp, actor.currentHp + actor.maxHp / 2)))
        }

        return state // other status or utility moves: no modelled state change
    }

    /**
     * A null result lets applyStatusEffect fall through to the weather, terrain, trick room and
     * recovery checks.
     */
    private fun screenUpdate(moveId: String, side: SideState): SideState? = when (moveId) {
        "reflect" -> side.copy(reflect = true)
        "lightscreen" -> side.copy(lightScreen = true)
        "auroraveil" -> side.copy(auroraVeil = true)
        "tailwind" -> side.copy(tailwind = true)
        else -> null
    }

    // unknown setup moves boost the offensive stat the mon leans on
    private fun setupBoosts(moveId: String, mon: MonState, stages: Int): Boosts {
        val b = mon.boosts
        // Listed move ids use fixed boost changes and ignore the stages value. Only the fallback
        // uses stages, and it gives them to attack when atk ties spa.
        return when (moveId) {
            "swordsdance" -> applySetup(b, atk = 2)
            "nastyplot" -> applySetup(b, spa = 2)
            "tailglow" -> applySetup(b, spa = 3)
            "calmmind" -> applySetup(b, spa = 1, spd = 1)
            "quiverdance" -> applySetup(b, spa = 1, spd = 1, spe = 1)
            "dragondance" -> applySetup(b, atk = 1, spe = 1)
            "shellsmash" -> applySetup(b, atk = 2, def = -1, spa = 2, spd = -1, spe = 2)
            "shiftgear" -> applySetup(b, atk = 1, spe = 2)
            "bulkup" -> applySetup(b, atk = 1, def = 1)
            "coil" -> applySetup(b, atk = 1, def = 1, acc = 1)
            "curse" -> applySetup(b, atk = 1, def = 1, spe = -1)
            "victorydance" -> applySetup(b, atk = 1, def = 1, spe = 1)
            "meditate", "howl" -> applySetup(b, atk = 1)
            "defensecurl", "harden", "withdraw" -> applySetup(b, def = 1)
            "irondefense", "acidarmor" -> applySetup(b, def = 2)
            "cottonguard" -> applySetup(b, def = 3)
            "cosmicpower" -> applySetup(b, def = 1, spd = 1)
            "amnesia" -> applySetup(b, spd = 2)
            "agility", "rockpolish", "autotomize" -> applySetup(b, spe = 2)
            "honeclaws" -> applySetup(b, atk = 1, acc = 1)
            "workup", "growth" -> applySetup(b, atk = 1, spa = 1)
            else -> if (mon.stats.atk >= mon.stats.spa) applySetup(b, atk = stages) else applySetup(b, spa = stages)
        }
    }

    /**
     * Applies residuals to my active first, then the opponent's. Each mon gets grassy terrain
     * healing, then status damage, then leech seed drain. Toxic is charged a flat 1/16 each turn.
     * Integer division means a mon with 15 max HP takes no burn damage. A mon brought to 0 HP here
     * stays in its active slot with no replacement.
     */
    private fun endOfTurn(state: BattleSnapshot): BattleSnapshot {
        var next = state
        for (mine in listOf(true, false)) {
            val mon = activeOf(next, mine) ?: continue
            if (mon.fainted) continue
            var hp = mon.currentHp
            if (next.field.terrain == Terrain.GRASSY && mon.grounded) hp = min(mon.maxHp, hp + mon.maxHp / 16)
            hp -= when (mon.status) {
                StatusCondition.BURN -> mon.maxHp / 16
                StatusCondition.POISON -> mon.maxHp / 8
                StatusCondition.TOXIC -> mon.maxHp / 16
                else -> 0
            }
            if (mon.volatiles.leechSeed) {
                val drained = mon.maxHp / 8
                hp -= drained
                // Leech seed heals the opposing active, capped at its max. Because each side reads
                // the snapshot after the previous side's update, healing my mon during the
                // opponent's pass does not overwrite my residual.
                activeOf(next, !mine)?.takeIf { !it.fainted }?.let { opp ->
                    next = updateActive(next, !mine, opp.copy(currentHp = min(opp.maxHp, opp.currentHp + drained)))
                }
            }
            next = updateActive(next, mine, mon.copy(currentHp = max(0, hp)))
        }
        return next
    }

    /**
     * Keeps the four most likely leaves and adds the remaining weight to the fourth. Weights 0.4,
     * 0.3, 0.1, 0.1, 0.06, 0.04 become 0.4, 0.3, 0.1, 0.2, so the fourth snapshot also stands for
     * the dropped outcomes.
     */
    private fun cap(leaves: List<Pair<BattleSnapshot, Double>>): List<Pair<BattleSnapshot, Double>> {
        val sorted = leaves.sortedByDescending { it.second }
        if (sorted.size <= 4) return sorted
        val kept = sorted.take(4).toMutableList()
        val merged = sorted.drop(4).sumOf { it.second }
        kept[3] = kept[3].first to (kept[3].second + merged)
        return kept
    }

    private fun sideOf(state: BattleSnapshot, mine: Boolean): SideState = if (mine) state.mySide else state.oppSide

    private fun withSide(state: BattleSnapshot, mine: Boolean, side: SideState): BattleSnapshot =
        if (mine) state.copy(mySide = side) else state.copy(oppSide = side)

    private fun activeOf(state: BattleSnapshot, mine: Boolean): MonState? =
        if (mine) state.myActive else state.oppActive

    /**
     * My side uses the stored index. The opponent's index is the first non-fainted active slot, or
     * 0 when every slot has fainted.
     */
    private fun activeIndexOf(state: BattleSnapshot, mine: Boolean): Int =
        if (mine) state.myActiveIndex else state.oppSide.active.indexOfFirst { !it.fainted }.takeIf { it >= 0 } ?: 0

    private fun updateActive(state: BattleSnapshot, mine: Boolean, mon: MonState): BattleSnapshot {
        val side = sideOf(state, mine)
        val index = activeIndexOf(state, mine)
        // An index outside the active list leaves the snapshot unchanged instead of throwing.
        if (index !in side.active.indices) return state
        val newActive = side.active.toMutableList().apply { this[index] = mon }
        return withSide(state, mine, side.copy(active = newActive))
    }

    /**
     * A fixed 80-power, always-hitting move of the mon's first type, or null type if it has none.
     * It is physical when atk is at least spa and special otherwise.
     */
    private fun pseudoMove(mon: MonState) = MoveInfo(
        id = "pseudostrike",
        type = mon.types.firstOrNull(),
        category = if (mon.stats.atk >= mon.stats.spa) MoveCategory.PHYSICAL else MoveCategory.SPECIAL,
        basePower = 80,
        accuracy = 1.0,
        bypassAccuracy = false,
        priority = 0,
        ppLeft = 1,
        disabled = false,
        targetKind = TargetKind.NORMAL,
        expectedHits = 1.0,
        flags = emptySet(),
    )

    /**
     * Each stat's stage change is clamped to -6..6. Evasion is carried over unchanged because no
     * setup here changes it.
     */
    private fun applySetup(
        b: Boosts,
        atk: Int = 0, def: Int = 0, spa: Int = 0, spd: Int = 0, spe: Int = 0, acc: Int = 0,
    ): Boosts = Boosts(
        atk = (b.atk + atk).coerceIn(-6, 6),
        def = (b.def + def).coerceIn(-6, 6),
        spa = (b.spa + spa).coerceIn(-6, 6),
        spd = (b.spd + spd).coerceIn(-6, 6),
        spe = (b.spe + spe).coerceIn(-6, 6),
        acc = (b.acc + acc).coerceIn(-6, 6),
        eva = b.eva,
    )
}
