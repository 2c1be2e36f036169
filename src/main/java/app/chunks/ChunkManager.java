package app.chunks;

import com.nortaren.worldslim.WorldSlimPlugin;

import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

// ── 区块管理 ────────────────────────────────────────────────────────────────────
public class ChunkManager {
    public final WorldSlimPlugin plugin;
    public final ChunkIndex registry;

    // ── PDC keys ──
    public final ChunkKeys keys;

    public final java.util.concurrent.atomic.AtomicLong forceSaveCount = new java.util.concurrent.atomic.AtomicLong(0);
    public final java.util.concurrent.atomic.AtomicLong managedCount = new java.util.concurrent.atomic.AtomicLong(0);

    public ChunkManager(WorldSlimPlugin plugin, ChunkIndex registry) {
        this.plugin = plugin;
        this.registry = registry;
        this.keys = new ChunkKeys(plugin);
    }

    /** 强制保存单个区块 */
    public final void forceSaveChunk(Chunk chunk) {
        PersistentDataContainer container = chunk.getPersistentDataContainer();
        boolean wasNew = !container.has(keys.forceSaveKey, PersistentDataType.BYTE);

        // PDC 与注册表记录
        container.set(keys.forceSaveKey, PersistentDataType.BYTE, (byte) 1);
        container.set(keys.forceSaveTimeKey, PersistentDataType.LONG, System.currentTimeMillis());
        plugin.chunkRegistry.markForceSave(chunk.getWorld().getName(), chunk.getX(), chunk.getZ());

        if (wasNew) {
            plugin.stats.forceSaveMarked.incrementAndGet();
            plugin.debugLog.log("ForceSave", String.format(
                    "Marked [%d,%d] in %s",
                    chunk.getX(), chunk.getZ(), chunk.getWorld().getName()));
        }
    }

    public final void forceSaveAround(Location location, int radius) {
        if (location == null || location.getWorld() == null)
            return;
        World world = location.getWorld();
        int cx = location.getBlockX() >> 4;
        int cz = location.getBlockZ() >> 4;
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                forceSaveChunk(world.getChunkAt(cx + x, cz + z));
            }
        }
    }

    public final boolean isForceSaved(Chunk chunk) {
        // 优先查内存注册表
        if (plugin.chunkRegistry.isForceSave(chunk.getWorld().getName(), chunk.getX(), chunk.getZ())) {
            return true;
        }
        // 兼容读取 PDC
        Byte val = chunk.getPersistentDataContainer().get(keys.forceSaveKey, PersistentDataType.BYTE);
        return val != null && val == 1;
    }

    public final void markManaged(Chunk chunk) {
        boolean wasNew = plugin.chunkRegistry.markManaged(chunk.getWorld().getName(), chunk.getX(), chunk.getZ());

        PersistentDataContainer container = chunk.getPersistentDataContainer();
        if (!container.has(keys.managedKey, PersistentDataType.BYTE)) {
            container.set(keys.managedKey, PersistentDataType.BYTE, (byte) 1);
        }
        if (wasNew) {
            plugin.stats.managedMarked.incrementAndGet();
            plugin.debugLog.log("Managed", String.format(
                    "Marked [%d,%d] in %s",
                    chunk.getX(), chunk.getZ(), chunk.getWorld().getName()));
        }
    }

    public final boolean isPreExisting(Chunk chunk) {
        Byte val = chunk.getPersistentDataContainer().get(keys.preExistingKey, PersistentDataType.BYTE);
        return val != null && val == 1;
    }

    public final boolean isManaged(Chunk chunk) {
        if (plugin.chunkRegistry.isManaged(chunk.getWorld().getName(), chunk.getX(), chunk.getZ())) {
            return true;
        }
        // 兼容 PDC
        Byte val = chunk.getPersistentDataContainer().get(keys.managedKey, PersistentDataType.BYTE);
        return val != null && val == 1;
    }
}
