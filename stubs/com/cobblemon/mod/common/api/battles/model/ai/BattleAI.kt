/*
 * Imitates the battle AI interface the mod implements; here onHealthChange defaults to doing
 * nothing.
 */
package com.cobblemon.mod.common.api.battles.model.ai

import com.cobblemon.mod.common.api.battles.model.PokemonBattle
import com.cobblemon.mod.common.battles.ActiveBattlePokemon
import com.cobblemon.mod.common.battles.BattleSide
import com.cobblemon.mod.common.battles.ShowdownActionResponse
import com.cobblemon.mod.common.battles.ShowdownMoveset
import com.cobblemon.mod.common.net.messages.client.battle.BattleHealthChangePacket

/** Stand-in for the Pokémon mod's battle AI: answers a request with an action. */
interface BattleAI {
    fun choose(
        activeBattlePokemon: ActiveBattlePokemon,
        battle: PokemonBattle,
        aiSide: BattleSide,
        moveset: ShowdownMoveset?,
        forceSwitch: Boolean,
    ): ShowdownActionResponse

    fun onHealthChange(packet: BattleHealthChangePacket) {}
}
