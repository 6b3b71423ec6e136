package com.cobblemon.mod.common.entity.npc

import com.cobblemon.mod.common.api.battles.model.actor.AIBattleActor
import com.cobblemon.mod.common.battles.ai.StrongBattleAI
import com.cobblemon.mod.common.pokemon.Pokemon

/** Stand-in for an NPC in battle: it plays with the skilled AI at the NPC's skill. */
class NPCBattleActor(val npc: NPCEntity, party: List<Pokemon>, val skill: Int = npc.skill ?: npc.npc.skill) :
    AIBattleActor(party, StrongBattleAI(skill))
