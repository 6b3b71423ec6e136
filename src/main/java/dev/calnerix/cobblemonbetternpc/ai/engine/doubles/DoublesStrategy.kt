package dev.calnerix.cobblemonbetternpc.ai.engine.doubles

import dev.calnerix.cobblemonbetternpc.ai.engine.calc.DamageCalculator
import dev.calnerix.cobblemonbetternpc.ai.engine.calc.MoveOrder
import dev.calnerix.cobblemonbetternpc.ai.engine.calc.SpeedOrder
import dev.calnerix.cobblemonbetternpc.ai.engine.data.MoveTaxonomy
import dev.calnerix.cobblemonbetternpc.ai.engine.knowledge.BattleMemory
import dev.calnerix.cobblemonbetternpc.ai.engine.model.BattleSnapshot
import dev.calnerix.cobblemonbetternpc.ai.engine.model.EngineDecision
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MonState
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveCategory
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveInfo
import dev.calnerix.cobblemonbetternpc.ai.engine.model.TargetKind
import dev.calnerix.cobblemonbetternpc.ai.engine.policy.BadMoveFilter
import dev.calnerix.cobblemonbetternpc.ai.engine.policy.SendIn
import dev.calnerix.cobblemonbetternpc.ai.engine.profile.TierProfile
import dev.calnerix.cobblemonbetternpc.ai.engine.score.ScoreConstants
import dev.calnerix.cobblemonbetternpc.ai.engine.score.StatusMoveScorer
import dev.calnerix.cobblemonbetternpc.ai.engine.util.EngineRng

/**
 * Decisão de batalha dupla.
 *
 * Decide a partir de um [BattleSnapshot] → [EngineDecision]. Usa os helpers
 * compartilhados ([DamageCalculator], [SpeedOrder], [StatusMoveScorer],
 * [BadMoveFilter], [SendIn]).
 *
 * Fluxo: (1) troca forçada vai para [SendIn]; falha → Pass; (2) sem `me` ou
 * nenhum movimento legal → Pass; (3) passo de erro de epsilon; (4) nenhum
 * inimigo vivo → Pass, senão pontua cada movimento legal contra os inimigos
 * vivos (falha → Pass); (5) se a poda de movimentos ruins não deixar nada,
 * usa os candidatos não filtrados; (6) escolhe o maior, empate aleatório →
 * [EngineDecision.UseMove].
 */
object DoublesStrategy {

    fun decide(
        snapshot: BattleSnapshot,
        profile: TierProfile,
        memory: BattleMemory,
        rng: EngineRng,
    ): EngineDecision {
        // A forced switch never scores moves. Any exception from SendIn becomes Pass, so a
        // replacement failure cannot abort the turn.
        if (snapshot.forceSwitch) {
            return try {
                SendIn.choose(snapshot, profile, memory, rng)
            } catch (e: Throwable) {
                EngineDecision.Pass
            }
        }

        val me = snapshot.myActive ?: return EngineDecision.Pass
        // A move is legal only if it is not disabled and has PP left. Later indices refer to
        // positions in snapshot.legalMoves, not to this filtered list.
        val legalIndices = snapshot.legalMoves.indices.filter {
            val m = snapshot.legalMoves[it]
            !m.disabled && m.ppLeft > 0
        }
        if (legalIndices.isEmpty()) return EngineDecision.Pass

        val enemies = snapshot.oppSide.active.withIndex().filter { !it.value.fainted }

        // The mistake roll comes before the no-enemy check, so one rng draw is consumed even on
        // turns that end in Pass. Moving this line would shift every later random value.
        mistake(snapshot, profile, rng, legalIndices, enemies)?.let { return it }
        if (enemies.isEmpty()) return EngineDecision.Pass

        // Scoring is guarded: any failure while scoring passes the turn.
        val candidates = try {
            // Contexts are built once per living enemy and keyed by slot, so every status move
            // reuses them instead of recomputing damage.
            val targetContexts = enemies.associate { (i, target) ->
                i to targetContext(snapshot, me, target, legalIndices)
            }
            legalIndices.map { moveIndex ->
                candidate(snapshot, profile, me, moveIndex, enemies, targetContexts)
            }
        } catch (e: Throwable) {
            return EngineDecision.Pass
        }

        val usable = if (profile.badMoveFilter) {
            // Filter against each candidate's own target; fall back to all if empty.
            val filtered = candidates.filterNot {
                val target = it.filterTarget
                // A candidate with a null filterTarget is never pruned.
                target != null && BadMoveFilter.isBad(it.move, me, target, snapshot)
            }
            // If pruning removes every candidate, the unfiltered list is used, so pickBest never
            // receives an empty list.
            filtered.ifEmpty { candidates }
        } else {
            candidates
        }
        val chosen = pickBest(usable, rng)

        return EngineDecision.UseMove(
            moveIndex = chosen.moveIndex,
            targetSlot = chosen.targetSlot,
        )
    }

    /**
     * Pontuação de uma escolha antes da poda e da desambiguação.
     *
     * @property moveIndex índice de `snapshot.legalMoves`.
     * @property move o movimento.
     * @property targetSlot slot do alvo ou `null` (movimento sem alvo escolhido).
     * @property filterTarget o alvo usado pela poda de movimentos ruins.
     * @property score a pontuação, maior vence.
     */
    private data class Candidate(
        val moveIndex: Int,
        val move: MoveInfo,
        val targetSlot: Int?,
        val filterTarget: MonState?,
        val score: Double,
    )

    /** Contexto por alvo pra pontuação de status. */
    private data class TargetContext(
        val bestDamagingAvgPct: Double,
        val canIKO: Boolean,
        val theyKOmeFirst: Boolean,
    )

    /** Epsilon: com chance `epsilon`, usa um movimento de dano aleatório num alvo aleatório. */
    private fun mistake(
        snapshot: BattleSnapshot,
        profile: TierProfile,
        rng: EngineRng,
        legalIndices: List<Int>,
        enemies: List<IndexedValue<MonState>>,
    ): EngineDecision? {
        /**
         * One draw is compared with epsilon. Draws at or above epsilon keep the normal scoring
         * path.
         */
        if (rng.nextDouble() >= profile.epsilon) return null
        if (enemies.isEmpty()) return null

        val damaging = legalIndices.filter { snapshot.legalMoves[it].category != MoveCategory.STATUS }
        if (damaging.isEmpty()) return null
        val moveIndex = damaging[rng.nextInt(damaging.size)]
        val targetKind = snapshot.legalMoves[moveIndex].targetKind
        val targetSlot = when (targetKind) {
            // Only NORMAL and ANY moves get a random enemy slot. Other target kinds are sent with
            // a null slot.
            TargetKind.NORMAL, TargetKind.ANY -> enemies[rng.nextInt(enemies.size)].index
            else -> null
        }
        return EngineDecision.UseMove(moveIndex, targetSlot)
    }

    /** Pontua um único movimento legal (despacha dano vs. status). */
    private fun candidate(
        snapshot: BattleSnapshot,
        profile: TierProfile,
        me: MonState,
        index: Int,
        enemies: List<IndexedValue<MonState>>,
        contexts: Map<Int, TargetContext>,
    ): Candidate {
        val move = snapshot.legalMoves[index]
        if (move.category == MoveCategory.STATUS) {
            return statusCandidate(snapshot, profile, me, index, move, enemies, contexts)
        }
        when (move.targetKind) {
            TargetKind.NORMAL, TargetKind.ANY -> {
                // Only NORMAL and ANY moves keep the chosen slot. Other single-target kinds are
                // still scored against the best enemy but return a null slot.
                return singleTargetCandidate(snapshot, profile, me, index, move, enemies, slotted = true)
            }
            TargetKind.ALL_ADJACENT_FOES, TargetKind.ALL_ADJACENT -> {
                return spreadCandidate(snapshot, me, index, move, enemies)
            }
            else -> return singleTargetCandidate(snapshot, profile, me, index, move, enemies, slotted = false)
        }
    }

    /**
     * Escolhe o inimigo com maior pontuação de dano (+ peso de KO quando
     * ativado). Empate → primeiro maior (strict `>`), preservando ordem de
     * iteração dos inimigos.
     */
    private fun singleTargetCandidate(
        snapshot: BattleSnapshot,
        profile: TierProfile,
        me: MonState,
        index: Int,
        move: MoveInfo,
        enemies: List<IndexedValue<MonState>>,
        slotted: Boolean,
    ): Candidate {
        // The enemies list is non-empty here because decide returns Pass first when it is empty.
        // Strict comparison keeps the earliest enemy on equal scores.
        var bestSlot = enemies.first().index
        var bestTarget = enemies.first().value
        var bestScore = Double.NEGATIVE_INFINITY
        for ((slot, target) in enemies) {
            val dmg = DamageCalculator.expected(me, target, move, snapshot.field, snapshot.mySide, snapshot.oppSide)
            // With avgPct 0.5 and koProbability 0.25, the score is 0.5 × 100 + 40 × 0.25 = 60.
            var score = dmg.avgPct * DAMAGE_SCALE
            if (profile.koAnalysis) score += ScoreConstants.KO_BONUS * dmg.koProbability
            if (score > bestScore) {
                bestScore = score
                bestSlot = slot
                bestTarget = target
            }
        }
        return Candidate(
            moveIndex = index,
            move = move,
            targetSlot = if (slotted) bestSlot else null,
            filterTarget = bestTarget,
            score = bestScore,
        )
    }

    /** Movimento em área (Surf/Earthquake): dano somado, sem um único alvo. */
    private fun spreadCandidate(
        snapshot: BattleSnapshot,
        me: MonState,
        index: Int,
        move: MoveInfo,
        enemies: List<IndexedValue<MonState>>,
    ): Candidate {
        var total = 0.0
        var bestPct = Double.NEGATIVE_INFINITY
        var bestTarget = enemies.first().value
        for ((_, target) in enemies) {
            val dmg = DamageCalculator.expected(
                me, target, move, snapshot.field, snapshot.mySide, snapshot.oppSide, spread = true,
            )
            total += dmg.avgPct
            if (dmg.avgPct > bestPct) {
                bestPct = dmg.avgPct
                bestTarget = target
            }
        }
        // Spread damage is summed over all living foes with no KO bonus. For example, 0.3 and 0.2
        // give (0.3 + 0.2) × 100 = 50.
        return Candidate(index, move, targetSlot = null, filterTarget = bestTarget, score = total * DAMAGE_SCALE)
    }

    /** Status / recovery / protect / outros movimentos de status. */
    private fun statusCandidate(
        snapshot: BattleSnapshot,
        profile: TierProfile,
        me: MonState,
        index: Int,
        move: MoveInfo,
        enemies: List<IndexedValue<MonState>>,
        contexts: Map<Int, TargetContext>,
    ): Candidate {
        if (MoveTaxonomy.statusInflict.containsKey(move.id)) {
            var bestSlot = enemies.first().index
            var bestTarget = enemies.first().value
            var bestScore = Double.NEGATIVE_INFINITY
            for ((slot, target) in enemies) {
                // If no context matches any enemy, bestScore stays negative infinity and the first
                // enemy's slot is returned.
                val ctx = contexts[slot] ?: continue
                val score = StatusMoveScorer.score(
                    move, me, target, snapshot, profile,
                    ctx.bestDamagingAvgPct, ctx.canIKO, ctx.theyKOmeFirst,
                )
                if (score > bestScore) {
                    bestScore = score
                    bestSlot = slot
                    bestTarget = target
                }
            }
            return Candidate(index, move, bestSlot, bestTarget, bestScore)
        }
        if (move.id in MoveTaxonomy.recovery || move.id in MoveTaxonomy.protect) {
            val opp = snapshot.oppActive
            // The slot is found by reference identity. If oppActive is not in the active list, the
            // slot is -1, no context matches, and the score falls back to 0.0.
            val oppSlot = snapshot.oppSide.active.indexOfFirst { it === opp }
            val ctx = contexts[oppSlot]
            val score = if (opp != null && ctx != null) {
                StatusMoveScorer.score(
                    move, me, opp, snapshot, profile,
                    ctx.bestDamagingAvgPct, ctx.canIKO, ctx.theyKOmeFirst,
                )
            } else {
                0.0
            }
            return Candidate(index, move, targetSlot = null, filterTarget = opp, score = score)
        }
        // Buffs/outros no próprio user (Swords Dance, sem alvo) — pontuação baixa.
        return Candidate(index, move, targetSlot = null, filterTarget = snapshot.oppActive, score = OTHER_STATUS_SCORE)
    }

    /**
     * Contexto por alvo pra pontuação de status.
     * @property bestDamagingAvgPct melhor dano % de algum movimento meu no alvo.
     * @property canIKO algum movimento meu legal tem chance de KO acima de 50% no alvo.
     * @property theyKOmeFirst o dano mais forte do alvo em mim tem chance de KO
     *   acima de 50% E o alvo move primeiro.
     */
    private fun targetContext(
        snapshot: BattleSnapshot,
        me: MonState,
        target: MonState,
        legalIndices: List<Int>,
    ): TargetContext {
        // Starting at 0.0 means bestDamagingAvgPct is never negative and stays 0.0 when there are
        // no legal damaging moves.
        var bestPct = 0.0
        var canIKO = false
        for (index in legalIndices) {
            val move = snapshot.legalMoves[index]
            if (move.category == MoveCategory.STATUS) continue
            val dmg = DamageCalculator.expected(me, target, move, snapshot.field, snapshot.mySide, snapshot.oppSide)
            if (dmg.avgPct > bestPct) bestPct = dmg.avgPct
            // The threshold is strict, so a KO probability of exactly 0.5 does not count.
            if (dmg.koProbability > 0.5) canIKO = true
        }
        // This uses every move on target.moves, not just legal ones. With no damaging move,
        // theirBest is null and theyKOmeFirst is false.
        val theirBest = target.moves
            .filter { it.category != MoveCategory.STATUS }
            .map { it to DamageCalculator.expected(target, me, it, snapshot.field, snapshot.oppSide, snapshot.mySide) }
            .maxByOrNull { it.second.avgPct }
        val theyKOmeFirst = theirBest != null && theirBest.second.koProbability > 0.5 &&
            SpeedOrder.whoMovesFirst(
                target, me, theirBest.first, null,
                snapshot.field, snapshot.oppSide, snapshot.mySide,
            ) == MoveOrder.FIRST
        return TargetContext(bestPct, canIKO, theyKOmeFirst)
    }

    /**
     * Maior pontuação vence; candidatos a até 0.001 do melhor empatam e um
     * deles é escolhido aleatoriamente via rng.
     */
    private fun pickBest(entries: List<Candidate>, rng: EngineRng): Candidate {
        val bestScore = entries.maxOf { it.score }
        // Scores within 0.001 of the best tie. For example, 60.0005 and 60.0 are both contenders.
        val contenders = entries.filter { bestScore - it.score <= 0.001 }
        // The rng is drawn only when more than one contender remains, so a single winner leaves
        // the random sequence untouched.
        return if (contenders.size == 1) contenders.first() else contenders[rng.nextInt(contenders.size)]
    }

    private const val DAMAGE_SCALE = 100.0

    // Other status (e.g. Swords Dance).
    private const val OTHER_STATUS_SCORE = 1.0
}
