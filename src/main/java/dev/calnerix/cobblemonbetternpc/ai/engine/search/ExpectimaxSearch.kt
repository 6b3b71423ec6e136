package dev.calnerix.cobblemonbetternpc.ai.engine.search

import dev.calnerix.cobblemonbetternpc.ai.engine.calc.DamageCalculator
import dev.calnerix.cobblemonbetternpc.ai.engine.calc.DamageResult
import dev.calnerix.cobblemonbetternpc.ai.engine.calc.MoveOrder
import dev.calnerix.cobblemonbetternpc.ai.engine.calc.SpeedOrder
import dev.calnerix.cobblemonbetternpc.ai.engine.knowledge.BattleMemory
import dev.calnerix.cobblemonbetternpc.ai.engine.model.BattleSnapshot
import dev.calnerix.cobblemonbetternpc.ai.engine.model.EngineDecision
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MonState
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveCategory
import dev.calnerix.cobblemonbetternpc.ai.engine.policy.WinConAnalyzer
import dev.calnerix.cobblemonbetternpc.ai.engine.profile.TierProfile
import dev.calnerix.cobblemonbetternpc.ai.engine.score.MatchupEvaluator
import dev.calnerix.cobblemonbetternpc.ai.engine.score.StatusMoveScorer
import dev.calnerix.cobblemonbetternpc.ai.engine.util.Deadline

/**
 * Busca Expectimax de até dois plies sobre a decisão heurística.
 * 
 * Ela verifica se a decisão melhor encontrada pela heurística 
 * é de fato o melhor movimento, ou se o oponente possui contra-jogadas que a tornam pior que outra ação.
 */
object ExpectimaxSearch {

    /**
     * The search result must beat the pipeline's expected value by more than this. For example, a
     * pipeline value of 10.0 needs a best value above 13.0.
     */
    private const val OVERRIDE_MARGIN = 3.0

    /**
     * Retorna uma ação diferente da do pipeline apenas quando a busca a avalia claramente melhor; senão, null.
     */
    fun refine(
        snapshot: BattleSnapshot,
        profile: TierProfile,
        memory: BattleMemory,
        deadline: Deadline,
        pipelineBest: EngineDecision,
        pipelineScore: Double,
    ): EngineDecision? {
        // Returning null at any point means the caller keeps the pipeline decision.
        if (deadline.expired) return null
        val me = snapshot.myActive ?: return null
        if (me.fainted) return null
        val them = snapshot.oppActive ?: return null
        if (them.fainted) return null

        // 1. Jogadas prováveis do oponente, com suas probabilidades
        val theirCandidates = OpponentPolicy.candidates(snapshot, memory, profile)
        if (theirCandidates.isEmpty()) return null 
        
        val wincon = WinConAnalyzer.wincon(snapshot)
        
        // 2. Ações nossas candidatas p/ a Expectimax (evita explorar árvore gigante ao expandir todos os golpes)
        val myActions = candidateActions(snapshot, profile, me, them, moveLimit = 4, switchLimit = 2)
        if (myActions.isEmpty()) return null

        // 3. Valor esperado da decisão heurística do pipeline
        val pipelineValue = jointValue(snapshot, profile, memory, deadline, pipelineBest, theirCandidates, wincon) +
                acePenalty(snapshot, profile, pipelineBest, wincon)
        
        // 4. Avalia cada ação candidata enquanto houver tempo.
        var best: EngineDecision? = null
        // Starting at negative infinity lets the first evaluated action always become best. If the
        // deadline expires before any action is evaluated, best stays null and refine returns
        // null.
        var bestValue = Double.NEGATIVE_INFINITY
        
        for (action in myActions) {
            if (deadline.expired) break
            val value = jointValue(snapshot, profile, memory, deadline, action, theirCandidates, wincon) +
                    acePenalty(snapshot, profile, action, wincon)
            // The strict comparison keeps the earlier action on ties, so the higher heuristic rank
            // wins among equal values.
            if (value > bestValue) {
                bestValue = value
                best = action
            }
        }
        
        val chosen = best ?: return null
        // Returning the pipeline's own choice would change nothing, so null is returned instead.
        if (chosen == pipelineBest) return null
        
        // Apenas substitui a decisão heurística se o Expectimax a superar por mais que OVERRIDE_MARGIN
        return if (bestValue > pipelineValue + OVERRIDE_MARGIN) chosen else null
    }
    
    private fun jointValue(
        snapshot: BattleSnapshot,
        profile: TierProfile,
        memory: BattleMemory,
        deadline: Deadline,
        mine: EngineDecision,
        theirCandidates: List<Pair<EngineDecision, Double>>,
        wincon: String?,
    ): Double {
        var total = 0.0
        for ((theirAction, p) in theirCandidates) {
            // Each outcome is weighted by the opponent action's probability p times the forecast
            // outcome's probability q. For example, p 0.6, q 0.5 and leaf 20.0 add 6.0.
            for ((leaf, q) in Forecast.apply(snapshot, mine, theirAction)) {
                // Com profundidade >= 2 e tempo sobrando, analisa mais um ply à frente
                val leafValue = if (profile.searchDepth >= 2 && deadline.remainingMs > 8) {
                    // The second ply runs only when searchDepth is at least 2 and more than 8 ms
                    // remain. Otherwise the leaf is evaluated statically.
                    innerValue(leaf, profile, memory, deadline, wincon)
                } else {
                    StateEvaluator.evaluate(leaf, wincon)
                }
                total += p * q * leafValue
            }
        }
        return total
    }

    /**
     * Takes the maximum over our actions of the expectation over the opponent's candidates. It
     * does not recurse further, and it uses smaller limits (3 moves, 1 switch) to keep branching
     * small.
     */
    private fun innerValue(
        leaf: BattleSnapshot,
        profile: TierProfile,
        memory: BattleMemory,
        deadline: Deadline,
        wincon: String?,
    ): Double {
        val me = leaf.myActive ?: return StateEvaluator.evaluate(leaf, wincon)
        val them = leaf.oppActive ?: return StateEvaluator.evaluate(leaf, wincon)
        if (me.fainted || them.fainted) {
            // Sem ativos em campo, avalia o estado diretamente.
            return StateEvaluator.evaluate(leaf, wincon)
        }
        val theirCandidates = OpponentPolicy.candidates(leaf, memory, profile)
        if (theirCandidates.isEmpty()) return StateEvaluator.evaluate(leaf, wincon)
        val actions = candidateActions(leaf, profile, me, them, moveLimit = 3, switchLimit = 1)
        if (actions.isEmpty()) return StateEvaluator.evaluate(leaf, wincon)
        var best = Double.NEGATIVE_INFINITY
        for (action in actions) {
            if (deadline.expired) break
            var total = 0.0
            for ((theirAction, p) in theirCandidates) {
                for ((next, q) in Forecast.apply(leaf, action, theirAction)) {
                    total += p * q * StateEvaluator.evaluate(next, wincon)
                }
            }
            if (total > best) best = total
        }
        // If the deadline cut the loop before any action, negative infinity would distort the
        // caller's weighted sum, so the static value is used instead.
        return if (best == Double.NEGATIVE_INFINITY) StateEvaluator.evaluate(leaf, wincon) else best
    }

    /**
     * Lista curta de ações candidatas (golpes e trocas), ordenadas pela pontuação heurística.
     */
    private fun candidateActions(
        snapshot: BattleSnapshot,
        profile: TierProfile,
        me: MonState,
        them: MonState,
        moveLimit: Int,
        switchLimit: Int,
    ): List<EngineDecision> {
        // Indices come from the full legalMoves list before filtering, because UseMove refers to
        // that original slot.
        val legalMoves = snapshot.legalMoves.mapIndexedNotNull { index, move ->
            if (move.disabled || move.ppLeft <= 0) null else index to move
        }
        
        val damagingMoves = legalMoves.filter { it.second.category != MoveCategory.STATUS }
        val dmgs = damagingMoves.associate {
            it.first to DamageCalculator.expected(me, them, it.second, snapshot.field, snapshot.mySide, snapshot.oppSide)
        }
        // With no damaging move this is 0.0, and canIKO is false.
        val bestDamaging = dmgs.values.maxOfOrNull { it.avgPct } ?: 0.0
        val canIKO = dmgs.values.any { it.koProbability > 0.5 }
        
        // Melhor ataque do oponente contra nós e se ele nos nocauteia antes de agirmos
        val theirBestAttack = them.moves.filter { it.category != MoveCategory.STATUS }
            .map { it to DamageCalculator.expected(them, me, it, snapshot.field, snapshot.oppSide, snapshot.mySide) }
            .maxByOrNull { it.second.avgPct }
            
        // Requires both a KO chance above 0.5 and the opponent moving first with that attack.
        val theyKOmeFirst = theirBestAttack != null && theirBestAttack.second.koProbability > 0.5 &&
            SpeedOrder.whoMovesFirst(them, me, theirBestAttack.first, null, snapshot.field, snapshot.oppSide, snapshot.mySide) == MoveOrder.FIRST

        // Damaging moves score avgPct times 100, so 0.4 scores 40.0. Status moves take
        // StatusMoveScorer's value.
        val moves = legalMoves.map { (index, move) ->
            val score = if (move.category == MoveCategory.STATUS) {
                StatusMoveScorer.score(move, me, them, snapshot, profile, bestDamaging, canIKO, theyKOmeFirst)
            } else {
                (dmgs[index]?.avgPct ?: 0.0) * 100.0
            }
            EngineDecision.UseMove(index) to score
        }.sortedByDescending { it.second }.take(moveLimit)

        // When trapped, no switch is offered.
        val switches = if (snapshot.trapped) emptyList() else {
            // A switch scores its matchup gain over the current active, and only positive gains
            // are kept.
            val now = MatchupEvaluator.score(me, them, snapshot, mySideIsMine = true)
            snapshot.mySide.bench.filter { !it.fainted }
                .map {
                    EngineDecision.SwitchTo(it.uuid) to
                        (MatchupEvaluator.score(it, them, snapshot, mySideIsMine = true) - now)
                }
                .filter { it.second > 0.0 } // Só trocas que melhoram o confronto atual.
                .sortedByDescending { it.second }
                .take(switchLimit)
        }
        // Moves and switches are merged into one ranking, and this order decides ties in the loops
        // above.
        return (moves + switches).sortedByDescending { it.second }.map { it.first }
    }

    /**
     * Penaliza trocar para o ás (wincon) quando o oponente ativo lhe causaria mais de 50% de dano médio.
     */
    private fun acePenalty(
        snapshot: BattleSnapshot,
        profile: TierProfile,
        action: EngineDecision,
        wincon: String?,
    ): Double {
        if (!profile.acePreservation || wincon == null) return 0.0
        if (action !is EngineDecision.SwitchTo || action.partyUuid != wincon) return 0.0
        val ace = snapshot.mySide.bench.firstOrNull { it.uuid == wincon && !it.fainted } ?: return 0.0
        val opp = snapshot.oppActive ?: return 0.0
        // The ace takes a flat −25.0 penalty when the opponent's best average damage against it
        // exceeds 0.5.
        return if (MatchupEvaluator.bestAvgDamage(opp, ace, snapshot.field, snapshot.oppSide, snapshot.mySide) > 0.5) -25.0 else 0.0
    }
}
