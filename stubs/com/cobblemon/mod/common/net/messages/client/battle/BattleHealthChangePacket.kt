package com.cobblemon.mod.common.net.messages.client.battle

/** Stand-in for the packet telling battle AIs that a slot's health changed. */
class BattleHealthChangePacket(val pnx: String, val newHealth: Float)
