package net.minecraft.server;

import java.util.Map;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * Stand-in for the game server: one overworld and the command tree. It starts from the saved
 * data of an earlier run ({@link #saveAll()}), as a server restarts from its world folder.
 */
public class MinecraftServer {
    private final ServerLevel overworld;
    private final Commands commands = new Commands();

    public MinecraftServer(Map<String, CompoundTag> savedData) {
        overworld = new ServerLevel(this, new DimensionDataStorage(savedData));
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public Commands getCommands() {
        return commands;
    }

    public Map<String, CompoundTag> saveAll() {
        return overworld.getDataStorage().save();
    }
}
