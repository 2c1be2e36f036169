package app.chunks;

import com.nortaren.worldslim.WorldSlimPlugin;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;

/**
 * Keeps the server's autosave from writing chunks the unload gate would drop: every minute it
 * clears the dirty flag of each loaded chunk that {@link ChunkManager#shouldSave} refuses.
 */
public final class AutosaveShield {
    private final WorldSlimPlugin plugin;
    private final ChunkManager chunkManager;
    private final WorldSlimConfig config;

    public ServerScheduler.TaskCanceller task;

    public AutosaveShield(WorldSlimPlugin plugin, ChunkManager chunkManager, WorldSlimConfig config) {
        this.plugin = plugin;
        this.chunkManager = chunkManager;
        this.config = config;
    }

    public void start() {
        if (!NmsChunkHandler.isAvailable()) {
            plugin.logger.warn("Shield", "NMS not available - autosave shield is off");
            return;
        }
        task = ServerScheduler.runRepeating(plugin, () -> ServerScheduler.submitSync(plugin, this::sweep), 1200L, 1200L);
    }

    /** Runs on the main thread; returns how many dirty flags it cleared. */
    int sweep() {
        int cleared = 0;
        for (World world : Bukkit.getWorlds()) {
            if (!config.isWorldEnabled(world)) continue;
            for (Chunk chunk : world.getLoadedChunks()) {
                if (chunkManager.shouldSave(chunk)) continue;
                if (NmsChunkHandler.clearDirtyFlag(chunk)) {
                    plugin.stats.shieldCleared.incrementAndGet();
                    cleared++;
                } else {
                    plugin.stats.nmsClearFailures.incrementAndGet();
                }
            }
        }
        if (cleared > 0) {
            plugin.logger.debug("Shield", "Cleared dirty flag of " + cleared + " chunks");
        }
        return cleared;
    }
}
