/*
 * Marks chunks as force-saved when a player hurts an entity, either directly or with a projectile
 * the player shot. The chunks are chosen around the damaged entity, not the attacker, so an arrow
 * fired across a chunk border marks the target's side.
 */
package com.nortaren.worldslim.listener;

import app.chunks.ChunkManager;
import app.chunks.WorldSlimConfig;

import com.nortaren.worldslim.WorldSlimPlugin;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.projectiles.ProjectileSource;

public class EntityListener implements Listener {

    private final WorldSlimPlugin plugin;
    private final ChunkManager chunkManager;
    private final WorldSlimConfig config;

    public EntityListener(WorldSlimPlugin plugin, ChunkManager chunkManager, WorldSlimConfig config) {
        this.plugin = plugin;
        this.chunkManager = chunkManager;
        this.config = config;
    }

    /**
     * MONITOR with ignoreCancelled, so damage that another handler blocked never marks chunks.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (!config.entityDamageEnabled) return;

        Entity damager = event.getDamager();
        Player player = null;

        // Resolves the responsible player: either the player who hit directly, or the shooter of a
        // projectile. Projectiles shot by mobs or dispensers, and any other damager, leave player
        // null.
        if (damager instanceof Player) {
            player = (Player) damager;
        } else if (damager instanceof Projectile) {
            ProjectileSource source = ((Projectile) damager).getShooter();
            if (source instanceof Player) {
                player = (Player) source;
            }
        }

        // Mob-on-mob damage and non-player projectiles stop here, before the world lookup.
        if (player == null) return;

        if (!config.isWorldEnabled(event.getEntity().getWorld())) return;

        Location loc = event.getEntity().getLocation();
        // A range above 0 marks an area around the victim; 0 or below marks only the victim's
        // chunk.
        int range = config.entityDamageRange;
        if (range > 0) {
            chunkManager.forceSaveAround(loc, range);
        } else {
            chunkManager.forceSaveChunk(loc.getChunk());
        }
    }
}
