package dev.calnerix.cobblemonbetternpc.ai.adapter

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor
import com.cobblemon.mod.common.battles.ActiveBattlePokemon
import com.cobblemon.mod.common.battles.BattleSide
import com.cobblemon.mod.common.battles.MoveActionResponse
import com.cobblemon.mod.common.battles.PassActionResponse
import com.cobblemon.mod.common.battles.ShowdownActionResponse
import com.cobblemon.mod.common.battles.ShowdownMoveset
import com.cobblemon.mod.common.battles.SwitchActionResponse
import dev.calnerix.cobblemonbetternpc.ai.engine.model.EngineDecision
import java.util.UUID
import kotlin.random.Random

/**
 * Converte uma [EngineDecision] nas ações de batalha nativas do Cobblemon, validando-as de
 * forma defensiva contra o estado real da batalha. Se a decisão não puder ser executada
 * (movimento sem PP ou desabilitado, alvo inválido, Pokémon inválido, troca forçada), retorna
 * `null` para que o chamador aplique um fallback.
 *
 * Nunca cria/deleta Pokémon via API pública, não altera `pnx` nem `owner` internos.
 */
object ResponseMapper {

    fun toValidatedResponse(
        decision: EngineDecision,
        moveset: ShowdownMoveset?,
        forceSwitch: Boolean,
        active: ActiveBattlePokemon,
        actor: BattleActor,
        /** Lado do IA — necessário para resolver um alvo por slot em batalhas múltiplas. */
        aiSide: BattleSide? = null
    ): ShowdownActionResponse? {
        return when (decision) {
            is EngineDecision.UseMove -> mapMove(decision, moveset, forceSwitch, active, aiSide)
            is EngineDecision.SwitchTo -> mapSwitch(decision, actor)
            // Pass is returned without any state checks.
            EngineDecision.Pass -> PassActionResponse
        }
    }

    private fun mapMove(
        decision: EngineDecision.UseMove,
        moveset: ShowdownMoveset?,
        forceSwitch: Boolean,
        active: ActiveBattlePokemon,
        aiSide: BattleSide?
    ): ShowdownActionResponse? {
        // On a forced switch, any move decision is rejected so the caller's fallback can switch.
        if (forceSwitch) return null // não há slot aberto para um movimento

        val move = moveset?.moves?.getOrNull(decision.moveIndex) ?: return null
        if (move.disabled || move.pp <= 0) return null

        decision.targetSlot?.let { slot ->
            // Sem alvos escolhíveis, retornamos `MoveActionResponse(move.id)` sem alvo,
            // deixando a batalha resolver normalmente. Se o slot não casar com um Pokémon
            // ativo do lado oposto, abortamos em vez de enviar alvo nulo.
            val manualTargets = runCatching { move.getTargets(active) }.getOrNull()?.filterNotNull()
            // A move with no choosable targets is sent without a target even though a slot was
            // requested. A failed target lookup counts as no targets.
            if (manualTargets.isNullOrEmpty()) {
                return MoveActionResponse(move.id)
            }
            // An unresolvable slot aborts with null rather than sending a move aimed at nothing.
            val targetPnx = resolveTargetPnx(aiSide, slot) ?: return null
            return MoveActionResponse(move.id, targetPnx)
        }

        // A move that must be used is sent bare, with no target selection.
        if (move.mustBeUsed()) return MoveActionResponse(move.id)

        val targets = runCatching { move.getTargets(active) }.getOrNull()?.filterNotNull()
        if (targets.isNullOrEmpty()) return MoveActionResponse(move.id)

        val enemies = targets.filterNot { it.isAllied(active) }
        // Opponents are preferred. If every choosable target is allied, the pick falls back to the
        // allies instead of returning no target.
        val pool = enemies.ifEmpty { targets }
        // A pick that is not an ActiveBattlePokemon is sent without a target instead of failing.
        val target = pool.randomOrNull(Random.Default) as? ActiveBattlePokemon
            ?: return MoveActionResponse(move.id)
        return MoveActionResponse(move.id, target.pnx)
    }

    /**
     * Resolve o identificador do Pokémon alvo (pnx) num slot específico do lado oposto,
     * ou `null` se o slot não tiver um Pokémon ativo válido.
     */
    private fun resolveTargetPnx(aiSide: BattleSide?, targetSlot: Int): String? {
        val opposite = runCatching { aiSide?.oppositeSide }.getOrNull() ?: return null
        // The slot index counts only entries that hold a battlePokemon, so empty positions are
        // skipped. If the first position is empty, slot 0 resolves to the second entry.
        val active = opposite.activePokemon.filter { it.battlePokemon != null }
        val target = active.getOrNull(targetSlot) ?: return null
        return runCatching { target.pnx }.getOrNull()
    }

    private fun mapSwitch(decision: EngineDecision.SwitchTo, actor: BattleActor): ShowdownActionResponse? {
        val uuid = runCatching { UUID.fromString(decision.partyUuid) }.getOrNull() ?: return null
        val candidate = actor.pokemonList.firstOrNull { it.uuid == uuid } ?: return null
        // A fainted Pokémon, one with zero health, cannot be switched in.
        if (candidate.health <= 0) return null
        // Switching to a Pokémon already on the field is rejected.
        val alreadyActive = actor.activePokemon.any { it.battlePokemon?.uuid == uuid }
        if (alreadyActive) return null
        return SwitchActionResponse(uuid)
    }
}
