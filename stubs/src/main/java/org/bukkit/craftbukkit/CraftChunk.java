// Stand-in for the Bukkit server API: a small server that hosts plug-ins (not the real server).
package org.bukkit.craftbukkit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * A chunk in memory. getHandle() stands for the server's own chunk object, which holds the dirty
 * flag (setUnsaved/isUnsaved) that decides whether the chunk is written.
 */
public final class CraftChunk implements Chunk {
    private final CraftWorld world;
    private final int x;
    private final int z;
    private final Map<NamespacedKey, Object> data = new ConcurrentHashMap<>();
    private volatile long inhabitedTime;
    private volatile boolean unsaved = true;
    volatile boolean loaded;
    volatile boolean saved;

    private final PersistentDataContainer container = new PersistentDataContainer() {
        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            // Stores the value as given, without turning it into its primitive form through the
            // type as Bukkit's container does.
            data.put(key, value);
            unsaved = true;
        }

        @Override
        public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
            return type.getComplexType().isInstance(data.get(key));
        }

        @Override
        public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
            return has(key, type) ? type.getComplexType().cast(data.get(key)) : null;
        }
    };

    CraftChunk(CraftWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    /**
     * Returns the chunk itself in this stub, whereas CraftBukkit returns the server's own internal
     * chunk object.
     */
    public CraftChunk getHandle() {
        return this;
    }

    public void setUnsaved(boolean unsaved) {
        this.unsaved = unsaved;
    }

    public boolean isUnsaved() {
        return unsaved;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public long getInhabitedTime() {
        return inhabitedTime;
    }

    @Override
    public void setInhabitedTime(long ticks) {
        inhabitedTime = ticks;
        unsaved = true;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return container;
    }
}
