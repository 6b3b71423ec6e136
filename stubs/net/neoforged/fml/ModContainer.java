package net.neoforged.fml;

/** Stand-in for the loader's handle on a loaded mod: its id and version from the mod's metadata. */
public class ModContainer {
    /** The metadata entry of one mod. */
    public static final class ModInfo {
        private final String modId;
        private final String version;

        ModInfo(String modId, String version) {
            this.modId = modId;
            this.version = version;
        }

        public String getModId() {
            return modId;
        }

        public String getVersion() {
            return version;
        }
    }

    private final ModInfo modInfo;

    public ModContainer(String modId, String version) {
        this.modInfo = new ModInfo(modId, version);
    }

    public ModInfo getModInfo() {
        return modInfo;
    }
}
