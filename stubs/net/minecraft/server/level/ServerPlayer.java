package net.minecraft.server.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Stand-in for a connected player: an entity with eyes and a look direction. */
public class ServerPlayer extends Entity {
    private static final double EYE_HEIGHT = 1.62;

    private Vec3 view = new Vec3(0, 0, 1);

    public ServerPlayer(ServerLevel level, String name, Vec3 position) {
        super(level, name, position);
    }

    public Vec3 getEyePosition() {
        return position().add(new Vec3(0, EYE_HEIGHT, 0));
    }

    /** The unit vector the player looks along. */
    public Vec3 getViewVector(float partialTicks) {
        return view;
    }

    public void lookAt(Vec3 target) {
        view = target.subtract(getEyePosition()).normalize();
    }
}
