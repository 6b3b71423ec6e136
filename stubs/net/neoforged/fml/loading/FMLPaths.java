package net.neoforged.fml.loading;

import java.nio.file.Path;

/** Stand-in for the loader's well-known folders, under the game folder the host sets. */
public enum FMLPaths {
    CONFIGDIR;

    private static volatile Path gameDir = Path.of(".");

    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath();
    }

    public Path get() {
        return gameDir.resolve("config");
    }
}
