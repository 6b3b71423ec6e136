package net.minecraft.world.item;

/** Stand-in for a Minecraft item type; its id lives in BuiltInRegistries.ITEM. */
public class Item {
}
