package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/** Stand-in for a Minecraft registry: the key each registered value was registered under. */
public final class Registry<T> {
    private final Map<T, ResourceLocation> keys = new HashMap<>();

    public T register(ResourceLocation key, T value) {
        keys.put(value, key);
        return value;
    }

    public ResourceLocation getKey(T value) {
        return keys.get(value);
    }
}
