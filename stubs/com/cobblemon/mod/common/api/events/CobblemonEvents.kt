package com.cobblemon.mod.common.api.events

import com.cobblemon.mod.common.api.Priority
import com.cobblemon.mod.common.api.events.battles.BattleStartedEvent
import java.util.concurrent.CopyOnWriteArrayList

/** Stand-in for the Pokémon mod's event hub; only the battle-start event the mod listens to. */
object CobblemonEvents {
    val BATTLE_STARTED_PRE = EventObservable<BattleStartedEvent.Pre>()
}

/** Handlers of one event, called in the order they subscribed when the game posts it. */
class EventObservable<T> {
    private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

    fun subscribe(priority: Priority, handler: (T) -> Unit) {
        handlers += handler
    }

    fun post(event: T) {
        handlers.forEach { it(event) }
    }
}
