package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Stand-in for a Minecraft entity: a named, 0.6 x 1.8 block box standing in a level. */
public class Entity {
    /** Why an entity left its level; only removals for good destroy it. */
    public enum RemovalReason {
        KILLED(true),
        DISCARDED(true),
        UNLOADED_TO_CHUNK(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) {
            this.destroy = destroy;
        }

        public boolean shouldDestroy() {
            return destroy;
        }
    }

    private final UUID uuid = UUID.randomUUID();
    private final ServerLevel level;
    private final Component name;
    private final Vec3 position;
    private RemovalReason removalReason;

    public Entity(ServerLevel level, String name, Vec3 position) {
        this.level = level;
        this.name = Component.literal(name);
        this.position = position;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Component getName() {
        return name;
    }

    public ServerLevel level() {
        return level;
    }

    public Vec3 position() {
        return position;
    }

    public AABB getBoundingBox() {
        // Fixed 0.6 by 1.8 box; Minecraft sizes it by entity type.
        return new AABB(position.x - 0.3, position.y, position.z - 0.3, position.x + 0.3, position.y + 1.8, position.z + 0.3);
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void remove(RemovalReason reason) {
        removalReason = reason;
        // No EntityLeaveLevelEvent is posted here, unlike NeoForge, where an entity leaving the
        // level posts it.
        level.removeEntity(this);
    }
}
