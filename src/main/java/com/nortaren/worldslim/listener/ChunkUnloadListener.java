package com.nortaren.worldslim.listener;

import app.chunks.ChunkManager;
import app.chunks.NmsChunkHandler;

import com.nortaren.worldslim.WorldSlimPlugin;

import org.bukkit.Chunk;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkUnloadEvent;

/**
 * ChunkUnloadListener — unload gate.
 * 
 * Managed chunks that were never force-saved and whose inhabited time is
 * below the configured minimum get their disk write cancelled.
 * 
 * clearDirtyFlag() is only called when cancelling an unload-save.
 */
public class ChunkUnloadListener implements Listener {

    private final WorldSlimPlugin plugin;
    private final ChunkManager chunkManager;

    public ChunkUnloadListener(WorldSlimPlugin plugin, ChunkManager chunkManager) {
        this.plugin = plugin;
        this.chunkManager = chunkManager;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onChunkUnload(ChunkUnloadEvent event) {
        plugin.stats.unloadEvents.incrementAndGet();

        if (!event.isSaveChunk()) return;

        Chunk chunk = event.getChunk();
        long inhabited = chunk.getInhabitedTime();

        // Skip: chunks we don't manage (e.g., pre-existing chunks)
        if (!chunkManager.isManaged(chunk)) {
            plugin.stats.unloadUnmanaged.incrementAndGet();
            return;
        }

        // Skip: force-saved chunks (player-modified, keep these)
        if (chunkManager.isForceSaved(chunk)) {
            plugin.stats.unloadForceSaved.incrementAndGet();
            return;
        }

        // Skip: chunks already at or over min inhabited time (let them save naturally)
        if (inhabited >= plugin.config.minInhabitedTime) {
            plugin.stats.unloadInhabited.incrementAndGet();
            return;
        }

        // Ask the chunk manager whether this chunk still has to be saved
        if (!chunkManager.shouldSave(chunk)) {
            event.setSaveChunk(false);
            plugin.stats.unloadSaveSkipped.incrementAndGet();
            
            // Clear dirty flag only when we actually prevent the save
            boolean nmsOk = NmsChunkHandler.clearDirtyFlag(chunk);
            if (!nmsOk) {
                plugin.stats.nmsClearFailures.incrementAndGet();
            }
            
            plugin.stats.unloadPrevented.incrementAndGet();
            plugin.logger.debug("Unload",
                    String.format("Prevented save of [%d,%d] in %s (inhabited=%d, nms=%s)",
                            chunk.getX(), chunk.getZ(), chunk.getWorld().getName(), 
                            inhabited, nmsOk ? "ok" : "fail"));
        }
    }
}
