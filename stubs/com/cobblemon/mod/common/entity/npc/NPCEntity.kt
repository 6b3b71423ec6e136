package com.cobblemon.mod.common.entity.npc

import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3

/** Stand-in for an NPC trainer entity: its class and an optional skill of its own. */
class NPCEntity(level: ServerLevel, name: String, position: Vec3, val npc: NPCClass, var skill: Int? = null) :
    Entity(level, name, position)

/** An NPC class: its id and the skill its NPCs battle at unless they have their own. */
class NPCClass(val id: ResourceLocation, val skill: Int)
