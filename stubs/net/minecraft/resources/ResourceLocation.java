package net.minecraft.resources;

/** Stand-in for Minecraft's ResourceLocation: a namespaced id such as {@code cobblemon:standard}. */
public final class ResourceLocation {
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
