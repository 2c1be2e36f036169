/*
 * Marks chunks as force-saved when a player picks up or drops an item, using the item entity's
 * location. Each handler has its own flag and range, and uses the single chunk when the range is 0
 * or below.
 */
package com.nortaren.worldslim.listener;

import app.chunks.ChunkManager;
import app.chunks.WorldSlimConfig;

import com.nortaren.worldslim.WorldSlimPlugin;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerDropItemEvent;

public class ItemListener implements Listener {

    private final WorldSlimPlugin plugin;
    private final ChunkManager chunkManager;
    private final WorldSlimConfig config;

    public ItemListener(WorldSlimPlugin plugin, ChunkManager chunkManager, WorldSlimConfig config) {
        this.plugin = plugin;
        this.chunkManager = chunkManager;
        this.config = config;
    }

    /**
     * Any entity can pick up items, so non-player pickups are filtered out. The item's location is
     * used, and it can lie in a neighbouring chunk from the player's.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItemPickup(EntityPickupItemEvent event) {
        if (!config.itemPickupEnabled) return;
        if (!(event.getEntity() instanceof Player)) return;
        if (!config.isWorldEnabled(event.getItem().getWorld())) return;

        Location loc = event.getItem().getLocation();
        int range = config.itemPickupRange;
        if (range > 0) {
            chunkManager.forceSaveAround(loc, range);
        } else {
            chunkManager.forceSaveChunk(loc.getChunk());
        }
    }

    /**
     * Only players fire this event, so no type check is needed. The world check uses the player's
     * world, while the marked location is the dropped item's.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItemDrop(PlayerDropItemEvent event) {
        if (!config.itemDropEnabled) return;
        if (!config.isWorldEnabled(event.getPlayer().getWorld())) return;

        Location loc = event.getItemDrop().getLocation();
        int range = config.itemDropRange;
        // Range 1, for example, hands the dropped item's location and 1 to forceSaveAround; range
        // 0 marks only the chunk the item spawned in.
        if (range > 0) {
            chunkManager.forceSaveAround(loc, range);
        } else {
            chunkManager.forceSaveChunk(loc.getChunk());
        }
    }
}
