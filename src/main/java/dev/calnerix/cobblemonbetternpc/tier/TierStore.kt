/*
 * Persists a UUID-to-tier map as saved data in the overworld, so tier assignments survive
 * restarts. Changes through set and remove mark the data dirty, so the game writes it out at its
 * next save. Save stores the map as a list of id and tier compounds, and load rebuilds it,
 * skipping entries whose tier name does not parse.
 */
package dev.calnerix.cobblemonbetternpc.tier

import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.Tag
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.saveddata.SavedData
import java.util.UUID

/**
 * Persistent store, kept in the overworld's data storage, of the tier assigned
 * to each NPC, keyed by entity UUID.
 */
class TierStore : SavedData() {

    private val tiers = HashMap<UUID, Tier>()

    operator fun get(id: UUID): Tier? = tiers[id]

    operator fun set(id: UUID, tier: Tier) {
        tiers[id] = tier
        setDirty()
    }

    fun remove(id: UUID): Boolean {
        // The data is marked dirty only when an entry existed, so removing an unknown UUID causes
        // no rewrite.
        val removed = tiers.remove(id) != null
        if (removed) setDirty()
        return removed
    }

    override fun save(tag: CompoundTag, registries: HolderLookup.Provider): CompoundTag {
        val list = ListTag()
        tiers.forEach { (id, tier) ->
            list.add(
                CompoundTag().apply {
                    putUUID("id", id)
                    putString("tier", tier.name)
                },
            )
        }
        tag.put("tiers", list)
        return tag
    }

    companion object {
        private const val NAME = "cobblemon_better_npc_tiers"

        /**
         * Builds an empty store for a new world, or loads one from the saved tag; the registries
         * argument is ignored.
         */
        private val factory = SavedData.Factory<TierStore>({ TierStore() }, { tag, _ -> load(tag) }, null)

        /**
         * Data storage caches the instance, so every call on the same server returns one shared
         * store.
         */
        fun get(server: MinecraftServer): TierStore =
            server.overworld().dataStorage.computeIfAbsent(factory, NAME)!!

        private fun load(tag: CompoundTag): TierStore {
            val store = TierStore()
            val list = tag.getList("tiers", Tag.TAG_COMPOUND.toInt())
            list.forEach { element ->
                val entry = element as CompoundTag
                Tier.parse(entry.getString("tier"))?.let { store.tiers[entry.getUUID("id")] = it }
            }
            return store
        }
    }
}
