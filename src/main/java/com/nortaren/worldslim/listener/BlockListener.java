/*
 * Turns a player's block placement or breaking into force-save marks on the chunk manager, either
 * for the chunk that holds the block or for an area around it. Both handlers follow the same
 * order: check their own config flag, then the world, then pick the range path.
 */
package com.nortaren.worldslim.listener;

import app.chunks.ChunkManager;
import app.chunks.WorldSlimConfig;

import com.nortaren.worldslim.WorldSlimPlugin;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;

public class BlockListener implements Listener {

    private final WorldSlimPlugin plugin;
    private final ChunkManager chunkManager;
    private final WorldSlimConfig config;

    public BlockListener(WorldSlimPlugin plugin, ChunkManager chunkManager, WorldSlimConfig config) {
        this.plugin = plugin;
        this.chunkManager = chunkManager;
        this.config = config;
    }

    /**
     * MONITOR with ignoreCancelled, so a placement counts only if it still stands after every
     * other handler has run. The flag is re-checked because this listener is registered when
     * either block flag is on.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!config.blockPlaceEnabled) return;
        if (!config.isWorldEnabled(event.getBlock().getWorld())) return;

        Location loc = event.getBlock().getLocation();
        // A range of 0 or below falls back to the block's own chunk. A range of 2, for example,
        // passes the location and 2 to forceSaveAround instead.
        int range = config.blockPlaceRange;
        if (range > 0) {
            chunkManager.forceSaveAround(loc, range);
        } else {
            chunkManager.forceSaveChunk(loc.getChunk());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // Same path as placement, but with its own flag and blockBreakRange.
        if (!config.blockBreakEnabled) return;
        if (!config.isWorldEnabled(event.getBlock().getWorld())) return;

        Location loc = event.getBlock().getLocation();
        int range = config.blockBreakRange;
        if (range > 0) {
            chunkManager.forceSaveAround(loc, range);
        } else {
            chunkManager.forceSaveChunk(loc.getChunk());
        }
    }
}
