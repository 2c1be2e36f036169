/*
 * Marks chunks as managed, force-saved or pre-existing by writing a byte flag into the chunk's
 * persistent data container and, for managed and force-save, also into the shared ChunkRegistry.
 * The queries ask the in-memory registry first and fall back to the container flag, so either
 * source is enough. shouldSave combines these flags with the chunk's inhabited time.
 */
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
    public final ChunkRegistry registry;

    // ── PDC keys ──
    public final ChunkKeys keys;

    public final AtomicLong forceSaveCount = new AtomicLong(0);
    public final AtomicLong managedCount = new AtomicLong(0);

    public ChunkManager(WorldSlimPlugin plugin, ChunkRegistry registry) {
        this.plugin = plugin;
        this.registry = registry;
        this.keys = new ChunkKeys(plugin);
    }

    /** 强制保存单个区块 */
    public final void forceSaveChunk(Chunk chunk) {
        PersistentDataContainer container = chunk.getPersistentDataContainer();
        // Read before the flag is set below, so re-marking refreshes the timestamp but does not
        // bump the statistic or log again.
        boolean wasNew = !container.has(keys.forceSaveKey, PersistentDataType.BYTE);

        // PDC 与注册表记录
        container.set(keys.forceSaveKey, PersistentDataType.BYTE, (byte) 1);
        container.set(keys.forceSaveTimeKey, PersistentDataType.LONG, System.currentTimeMillis());
        // Mirrored in the registry so isForceSaved can answer from memory.
        registry.markForceSave(chunk.getWorld().getName(), chunk.getX(), chunk.getZ());

        if (wasNew) {
            plugin.stats.forceSaveMarked.incrementAndGet();
            plugin.logger.debug("ForceSave", String.format(
                    "Marked [%d,%d] in %s",
                    chunk.getX(), chunk.getZ(), chunk.getWorld().getName()));
        }
    }

    public final void forceSaveAround(Location location, int radius) {
        if (location == null || location.getWorld() == null)
            return;
        World world = location.getWorld();
        // Shifting right by 4 turns block coordinates into chunk coordinates and floors negatives,
        // so block X -20 gives chunk -2.
        int cx = location.getBlockX() >> 4;
        int cz = location.getBlockZ() >> 4;
        // Marks a square of (2r+1)² chunks around the centre chunk: radius 1 marks 9, radius 0
        // only the centre, and a negative radius marks none.
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                forceSaveChunk(world.getChunkAt(cx + x, cz + z));
            }
        }
    }

    public final boolean isForceSaved(Chunk chunk) {
        // 优先查内存注册表
        if (registry.isForceSave(chunk.getWorld().getName(), chunk.getX(), chunk.getZ())) {
            return true;
        }
        // 兼容读取 PDC
        Byte val = chunk.getPersistentDataContainer().get(keys.forceSaveKey, PersistentDataType.BYTE);
        return val != null && val == 1;
    }

    public final void markManaged(Chunk chunk) {
        // Newness comes from the registry's add result here, not from the container, so a chunk
        // flagged only in its container still counts once when it is first registered.
        boolean wasNew = registry.markManaged(chunk.getWorld().getName(), chunk.getX(), chunk.getZ());

        PersistentDataContainer container = chunk.getPersistentDataContainer();
        if (!container.has(keys.managedKey, PersistentDataType.BYTE)) {
            container.set(keys.managedKey, PersistentDataType.BYTE, (byte) 1);
        }
        if (wasNew) {
            plugin.stats.managedMarked.incrementAndGet();
            plugin.logger.debug("Managed", String.format(
                    "Marked [%d,%d] in %s",
                    chunk.getX(), chunk.getZ(), chunk.getWorld().getName()));
        }
    }

    /** 标记为已有区块（插件之前就存在），永不管理 */
    public final void markPreExisting(Chunk chunk) {
        // Stored only in the container and never in the registry, so isPreExisting reads the chunk
        // alone.
        chunk.getPersistentDataContainer().set(keys.preExistingKey, PersistentDataType.BYTE, (byte) 1);
    }

    /** 卸载闸门与自动保存护盾共用：仅对已管理、未强制保存且 InhabitedTime 低于最小值的区块返回 false */
    public final boolean shouldSave(Chunk chunk) {
        // Example: a managed, unforced chunk with inhabited time 100 and a minimum of 200 gives
        // false; an unmanaged chunk gives true whatever its time.
        return !isManaged(chunk) || isForceSaved(chunk)
                || chunk.getInhabitedTime() >= plugin.config.minInhabitedTime;
    }

    public final boolean isPreExisting(Chunk chunk) {
        Byte val = chunk.getPersistentDataContainer().get(keys.preExistingKey, PersistentDataType.BYTE);
        return val != null && val == 1;
    }

    public final boolean isManaged(Chunk chunk) {
        if (registry.isManaged(chunk.getWorld().getName(), chunk.getX(), chunk.getZ())) {
            return true;
        }
        // 兼容 PDC
        Byte val = chunk.getPersistentDataContainer().get(keys.managedKey, PersistentDataType.BYTE);
        return val != null && val == 1;
    }
}
