package net.neoforged.neoforge.event.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

/** Stand-in for the event posted when an entity leaves a level, unloaded or removed for good. */
public class EntityLeaveLevelEvent extends Event {
    private final Entity entity;
    private final ServerLevel level;

    public EntityLeaveLevelEvent(Entity entity, ServerLevel level) {
        this.entity = entity;
        this.level = level;
    }

    public Entity getEntity() {
        return entity;
    }

    public ServerLevel getLevel() {
        return level;
    }
}
