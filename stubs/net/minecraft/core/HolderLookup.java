package net.minecraft.core;

/** Stand-in for Minecraft's HolderLookup: the registry access handed to saved data, holding nothing here. */
public interface HolderLookup {
    interface Provider {
    }
}
