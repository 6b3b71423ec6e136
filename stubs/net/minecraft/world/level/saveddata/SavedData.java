package net.minecraft.world.level.saveddata;

import java.util.function.BiFunction;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

/** Stand-in for Minecraft's SavedData: world data that is written out when marked dirty. */
public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * How to make a fresh instance and how to load a saved one. The third value stands for the
     * data-fixer type, which nothing here uses.
     */
    public static final class Factory<T extends SavedData> {
        private final Supplier<T> constructor;
        private final BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer;

        public Factory(Supplier<T> constructor, BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer, Object type) {
            this.constructor = constructor;
            this.deserializer = deserializer;
        }

        public T create() {
            return constructor.get();
        }

        public T load(CompoundTag tag, HolderLookup.Provider registries) {
            return deserializer.apply(tag, registries);
        }
    }
}
