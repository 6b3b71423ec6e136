package net.minecraft.nbt;

/** Stand-in for Minecraft's NBT tag: each kind has a numeric id. */
public interface Tag {
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;

    byte getId();
}
