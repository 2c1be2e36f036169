package com.nortaren.worldslim.listener;

import app.chunks.ChunkManager;
import app.chunks.WorldSlimConfig;

import com.nortaren.worldslim.WorldSlimPlugin;

import org.bukkit.Chunk;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkPopulateEvent;

/**
 * Marks chunks as managed when they are generated (ChunkPopulateEvent) or
 * newly loaded (ChunkLoadEvent via isNewChunk fallback).
 * 
 * The inhabited time gate is handled by ChunkUnloadListener.
 * This listener only monitors and marks — it never prevents anything.
 */
public class ChunkGenerateListener implements Listener {

    private final WorldSlimPlugin plugin;
    private final ChunkManager chunkManager;
    private final WorldSlimConfig config;

    public ChunkGenerateListener(WorldSlimPlugin plugin, ChunkManager chunkManager, WorldSlimConfig config) {
        this.plugin = plugin;
        this.chunkManager = chunkManager;
        this.config = config;
    }

    /**
     * Handles ChunkPopulateEvent (terrain generation complete).
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkPopulate(ChunkPopulateEvent event) {
        plugin.stats.populateEvents.incrementAndGet();
        if (!config.enabled) return;
        if (!config.isWorldEnabled(event.getWorld())) return;

        Chunk chunk = event.getChunk();

        // Skip chunks marked as pre-existing
        if (chunkManager.isPreExisting(chunk)) return;
        if (chunkManager.isManaged(chunk)) return;

        chunkManager.markManaged(chunk);
        plugin.stats.populateMarked.incrementAndGet();
        plugin.logger.debug("Populate",
                String.format("Marked [%d,%d] in %s", chunk.getX(), chunk.getZ(),
                        event.getWorld().getName()));
    }

    /**
     * ChunkLoadEvent fallback.
     * Uses ChunkLoadEvent.isNewChunk() to detect first-time generation.
     * This is a safety net — if ChunkPopulateEvent already marked the chunk,
     * isManaged() returns true and we skip here.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkLoad(ChunkLoadEvent event) {
        plugin.stats.loadEvents.incrementAndGet();
        if (!config.enabled) return;
        if (!config.isWorldEnabled(event.getWorld())) return;

        Chunk chunk = event.getChunk();
        boolean isNew = event.isNewChunk();

        // Count new chunk loads
        if (isNew) plugin.stats.newChunkLoads.incrementAndGet();

        // Skip chunks marked as pre-existing
        if (chunkManager.isPreExisting(chunk)) return;
        if (chunkManager.isManaged(chunk)) return;

        // Only act on truly new chunks
        if (isNew) {
            chunkManager.markManaged(chunk);
            plugin.stats.loadFallbackMarked.incrementAndGet();
            plugin.logger.debug("LoadFallback",
                    String.format("Marked [%d,%d] in %s as managed via ChunkLoadEvent.isNewChunk",
                            chunk.getX(), chunk.getZ(), event.getWorld().getName()));
            return;
        }

        // Non-new chunk: mark as pre-existing so we never touch it
        chunkManager.markPreExisting(chunk);
    }
}
