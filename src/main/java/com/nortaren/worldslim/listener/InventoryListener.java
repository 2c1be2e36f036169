/*
 * Marks a container's chunk as force-saved when a player opens it, or marks an area around the
 * container when a range is set. Only block containers and double chests count, so inventories
 * with any other holder are ignored.
 */
package com.nortaren.worldslim.listener;

import app.chunks.ChunkManager;
import app.chunks.WorldSlimConfig;

import com.nortaren.worldslim.WorldSlimPlugin;

import org.bukkit.Location;
import org.bukkit.block.Container;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.InventoryHolder;

public class InventoryListener implements Listener {

    private final WorldSlimPlugin plugin;
    private final ChunkManager chunkManager;
    private final WorldSlimConfig config;

    public InventoryListener(WorldSlimPlugin plugin, ChunkManager chunkManager, WorldSlimConfig config) {
        this.plugin = plugin;
        this.chunkManager = chunkManager;
        this.config = config;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (!config.containerOpenEnabled) return;
        // getPlayer returns a HumanEntity, so this limits the handler to actual Player instances.
        if (!(event.getPlayer() instanceof Player)) return;

        InventoryHolder holder = event.getInventory().getHolder();
        // DoubleChest needs its own branch because it holds two chest halves instead of being a
        // Container block state. Any other holder, including a null holder, returns here.
        if (!(holder instanceof Container) && !(holder instanceof DoubleChest)) return;

        Location loc = holder instanceof DoubleChest
                ? ((DoubleChest) holder).getLocation() : ((Container) holder).getLocation();
        // Guards the world and chunk lookups below against a holder with no location or no world.
        if (loc == null || loc.getWorld() == null) return;

        if (!config.isWorldEnabled(loc.getWorld())) return;

        // A positive range marks an area; 0 or below marks only the container's chunk.
        int range = config.containerOpenRange;
        if (range > 0) {
            chunkManager.forceSaveAround(loc, range);
        } else {
            chunkManager.forceSaveChunk(loc.getChunk());
        }
    }
}
