package dev.calnerix.cobblemonbetternpc.ai.engine.knowledge

/**
 * Conhecimento *dinâmico* que um driver de batalha vai revelando durante a luta.
 * Permite que o perfil deixe de chutar e passe a raciocinar com o que o turno real mostrou.
 *
 * Exemplo: se o oponente repete o **mesmo** movimento por 3+ turnos, [possiblyChoiceLocked]
 * passa a tratá-lo como possivelmente travado por um item Choice.
 */
class BattleMemory {

    private val moves = mutableMapOf<String, MutableSet<String>>()
    private val items = mutableMapOf<String, String>()
    private val abilities = mutableMapOf<String, String>()

    private val streakMove = mutableMapOf<String, String>()
    private val streakCount = mutableMapOf<String, Int>()
    private val lastNotedTurn = mutableMapOf<String, Int>()

    /** Último turno em que o próprio agente trocou de Pokémon. */
    var lastMySwitchTurn: Int = -1
        private set

    fun noteMySwitch(turn: Int) {
        lastMySwitchTurn = turn
    }

    fun revealMove(monUuid: String, moveId: String) {
        moves.getOrPut(monUuid) { mutableSetOf() }.add(moveId)
    }

    /**
     * Returns a copy, so callers cannot change the stored set.
     */
    fun revealedMoves(monUuid: String): Set<String> = moves[monUuid]?.toSet() ?: emptySet()

    fun revealItem(monUuid: String, itemId: String) {
        items[monUuid] = itemId
    }

    fun revealedItem(monUuid: String): String? = items[monUuid]

    fun revealAbility(monUuid: String, abilityId: String) {
        abilities[monUuid] = abilityId
    }

    fun revealedAbility(monUuid: String): String? = abilities[monUuid]

    /**
     * Registra um *turno* em que o oponente usou um movimento.
     * Idempotente por [turn]: registrar o mesmo turno de novo não empilha a sequência.
     */
    fun noteOpponentMove(monUuid: String, moveId: String, turn: Int) {
        // Returning early on an already-noted turn keeps a repeated report of the same turn from
        // inflating the streak. The turn is stored before the streak update so that later
        // duplicates of this turn are also skipped.
        val lastTurn = lastNotedTurn[monUuid]
        if (lastTurn == turn) return
        lastNotedTurn[monUuid] = turn
        // The streak counts noted turns that used the same move, even if they are not consecutive.
        // Any different move resets the count to 1. For example, A, A, B gives B a count of 1.
        if (streakMove[monUuid] == moveId) {
            streakCount[monUuid] = (streakCount[monUuid] ?: 0) + 1
        } else {
            streakMove[monUuid] = moveId
            streakCount[monUuid] = 1
        }
    }

    /** True quando o item é conhecido como Choice, ou quando repetiu o movimento por 3+ turnos. */
    fun possiblyChoiceLocked(monUuid: String): Boolean {
        val item = items[monUuid]
        // A known Choice item returns true whatever the streak is. The id must be in the
        // lowercase, no-space form.
        if (item != null && item in CHOICE_ITEMS) return true
        // For example, A on turns 1, 2 and 3 gives a count of 3, which returns true.
        return (streakCount[monUuid] ?: 0) >= 3
    }

    private companion object {
        /** Ids dos itens Choice (lowercase, sem espaços). */
        val CHOICE_ITEMS = setOf("choiceband", "choicespecs", "choicescarf")
    }
}
