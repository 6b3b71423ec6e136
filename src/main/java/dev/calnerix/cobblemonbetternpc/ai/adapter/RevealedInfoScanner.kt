/*
 * Reads the latest major and minor battle action of each opponent party member, looked up by UUID,
 * and records revealed moves, abilities and items in the BattleMemory under the UUID string. Move
 * reveals also note the current turn. Every name is normalized before it is stored.
 */
package dev.calnerix.cobblemonbetternpc.ai.adapter

import com.cobblemon.mod.common.api.battles.interpreter.BattleMessage
import com.cobblemon.mod.common.api.battles.model.PokemonBattle
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor
import dev.calnerix.cobblemonbetternpc.ai.engine.knowledge.BattleMemory
import java.util.Locale

/**
 * Extrai de forma determinística as informações reveladas a partir do estado
 * oficial da batalha Cobblemon: [PokemonBattle.majorBattleActions] (última ação major do Pokémon) e
 * [PokemonBattle.minorBattleActions] (última ação menor do Pokémon). Preenche a [BattleMemory]
 * apenas com dados do oponente.
 */
object RevealedInfoScanner {

    fun scan(battle: PokemonBattle, opponentActor: BattleActor, memory: BattleMemory) {
        // If the turn cannot be read, moves are noted as turn 0.
        val turn = runCatching { battle.turn }.getOrDefault(0)
        // If the party cannot be read, nothing is scanned.
        val party = runCatching { opponentActor.pokemonList }.getOrNull() ?: return

        for (bp in party) {
            val uuid = runCatching { bp.uuid }.getOrNull() ?: continue
            val key = uuid.toString()

            // --- Última ação major do Pokémon ---
            val major = runCatching { battle.majorBattleActions[uuid] }.getOrNull()
            // Only major actions with id "move" reveal anything; other major actions are ignored.
            if (major != null && major.id == "move") {
                val moveId = extractMoveId(major)
                if (!moveId.isNullOrEmpty()) {
                    memory.revealMove(key, moveId)
                    memory.noteOpponentMove(key, moveId, turn)
                }
            }

            // --- Última ação menor do Pokémon ---
            val minor = runCatching { battle.minorBattleActions[uuid] }.getOrNull() ?: continue
            // Both the plain and the dash-prefixed ids are matched, and the name is always taken
            // from argument 1.
            when (minor.id) {
                "ability", "-ability" -> {
                    val abilityId = normalize(minor.argumentAt(1))
                    if (!abilityId.isNullOrEmpty()) memory.revealAbility(key, abilityId)
                }
                "item", "-item" -> {
                    val itemId = normalize(minor.argumentAt(1))
                    if (!itemId.isNullOrEmpty()) memory.revealItem(key, itemId)
                }
            }
        }
    }

    private fun extractMoveId(major: BattleMessage): String? {
        // The move template's name is preferred; raw argument 1 is used only when that name is
        // null or empty.
        val fromTemplate = runCatching { major.moveAt(1)?.name }.getOrNull()
        if (!fromTemplate.isNullOrEmpty()) return normalize(fromTemplate)
        return normalize(runCatching { major.argumentAt(1) }.getOrNull())
    }

    /**
     * For example, "Swords Dance" becomes "swordsdance". Text with no letters or digits yields
     * null, so callers skip it.
     */
    private fun normalize(raw: String?): String? =
        raw?.lowercase(Locale.ROOT)?.filter { it.isLetterOrDigit() }?.takeIf { it.isNotEmpty() }
}
