/*
 * Fires Bukkit events through the plugin manager at mocked blocks, entities and inventories, and
 * checks what the plugin's listeners record. The helpers place each mock in chunk (cx, cz) of
 * world. set changes one config key and reloads the parsed settings, so the next event sees the
 * change. Three behaviours are covered: which newly generated chunks become managed, which player
 * actions force-save chunks and how far around, and whether a chunk unload may save, with one
 * counter per reason.
 */
package com.nortaren.worldslim.listener;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import app.chunks.DiagnosticCounters;
import com.nortaren.worldslim.ServerTest;
import java.util.List;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.craftbukkit.CraftChunk;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkPopulateEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.projectiles.ProjectileSource;
import org.junit.jupiter.api.Test;

class ListenersTest extends ServerTest {
    private World world() {
        return server.getWorld("world");
    }

    private Location at(int cx, int cz) {
        // The +5 offset keeps the point inside the chunk; for example cx = -1 gives x = -11, which
        // floors and shifts back to chunk -1.
        return new Location(world(), cx * 16 + 5, 64, cz * 16 + 5);
    }

    private <T extends Entity> T entity(Class<T> type, int cx, int cz) {
        T e = mock(type);
        when(e.getWorld()).thenReturn(world());
        when(e.getLocation()).thenReturn(at(cx, cz));
        return e;
    }

    private Projectile arrow(ProjectileSource shooter) {
        Projectile a = entity(Projectile.class, 0, 0);
        when(a.getShooter()).thenReturn(shooter);
        return a;
    }

    private Block block(int cx, int cz) {
        Block b = mock(Block.class);
        when(b.getWorld()).thenReturn(world());
        when(b.getLocation()).thenReturn(at(cx, cz));
        return b;
    }

    private void call(Event e) {
        server.getPluginManager().callEvent(e);
    }

    private void set(String key, Object value) {
        plugin.getConfig().set(key, value);
        plugin.config.reload();
    }

    private boolean forceSaved(int cx, int cz) {
        return plugin.registry.isForceSave("world", cx, cz);
    }

    private boolean managed(Chunk c) {
        boolean registry = plugin.registry.isManaged(c.getWorld().getName(), c.getX(), c.getZ());
        NamespacedKey key = new NamespacedKey(plugin, "managed");
        // The registry and the chunk's persistent byte under the plugin's managed key must agree,
        // so every check tests both.
        assertEquals(registry, c.getPersistentDataContainer().has(key, PersistentDataType.BYTE));
        return registry;
    }

    /** Each player action in its own chunk (i, cz): place, break, hit, arrow hit, pickup, drop, chest. */
    private void playerActs(Player p, int cz) {
        call(new BlockPlaceEvent(block(0, cz)));
        call(new BlockBreakEvent(block(1, cz)));
        call(new EntityDamageByEntityEvent(p, entity(LivingEntity.class, 2, cz)));
        // The arrow's shooter is the player, so this hit counts as the player's.
        call(new EntityDamageByEntityEvent(arrow(p), entity(LivingEntity.class, 3, cz)));
        call(new EntityPickupItemEvent(p, entity(Item.class, 4, cz)));
        call(new PlayerDropItemEvent(p, entity(Item.class, 5, cz)));
        // For container-open the chunk comes from the location of the inventory's holder.
        Container chest = mock(Container.class);
        when(chest.getLocation()).thenReturn(at(6, cz));
        Inventory inv = mock(Inventory.class);
        when(inv.getHolder()).thenReturn(chest);
        call(new InventoryOpenEvent(p, inv));
    }

    @Test
    void marksGeneratedChunksManaged() {
        set("worlds", List.of("world_nether"));
        // All three are loaded while only world_nether is listed, so none may be managed yet.
        Chunk a = world().getChunkAt(0, 0), b = world().getChunkAt(1, 0), c = world().getChunkAt(2, 0);
        assertFalse(managed(a) || managed(b) || managed(c));
        set("worlds", List.of("world"));
        // Population and a load flagged new each mark a chunk; c loads as not new, and its later
        // population must still leave it unmanaged.
        call(new ChunkPopulateEvent(a));
        call(new ChunkLoadEvent(b, true));
        call(new ChunkLoadEvent(c, false));
        call(new ChunkPopulateEvent(c));
        assertTrue(managed(a) && managed(b));
        assertFalse(managed(c));
    }

    @Test
    void playerActionsForceSave() {
        Player p = entity(Player.class, 0, 0);
        playerActs(p, 0);
        // x from 0 to 6 matches the seven actions in playerActs.
        for (int x = 0; x < 7; x++) {
            assertTrue(forceSaved(x, 0), "action " + x);
        }
        // A zombie's hit, its arrow and its pickup in row 2 must not force-save anything.
        LivingEntity zombie = entity(LivingEntity.class, 0, 0);
        call(new EntityDamageByEntityEvent(zombie, entity(LivingEntity.class, 2, 2)));
        call(new EntityDamageByEntityEvent(arrow(zombie), entity(LivingEntity.class, 3, 2)));
        call(new EntityPickupItemEvent(zombie, entity(Item.class, 4, 2)));
        for (String a : List.of("block-place", "block-break", "entity-damage", "item-pickup", "item-drop",
                "container-open")) {
            // entity-damage covers both the melee and the arrow hit, so these six keys switch off
            // all seven actions.
            plugin.getConfig().set("force-save." + a + ".enabled", false);
        }
        plugin.config.reload();
        playerActs(p, 4);
        for (int x = 0; x < 7; x++) {
            // Row 4 shows that the switches work; row 2 shows that non-player causes never
            // counted.
            assertFalse(forceSaved(x, 2) || forceSaved(x, 4), "action " + x);
        }

        set("force-save.block-place.enabled", true);
        set("force-save.block-place.range", 1);
        // Range 1 around chunk (20, 20) must force-save the 3x3 square and nothing at distance 2.
        call(new BlockPlaceEvent(block(20, 20)));
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                assertEquals(Math.abs(x) <= 1 && Math.abs(z) <= 1, forceSaved(20 + x, 20 + z));
            }
        }
    }

    private boolean unload(Chunk c) {
        ChunkUnloadEvent e = new ChunkUnloadEvent(c, true);
        call(e);
        // The flag read after dispatch is the listeners' verdict on saving.
        return e.isSaveChunk();
    }

    private boolean dirty(Chunk c) {
        return ((CraftChunk) c).isUnsaved();
    }

    @Test
    void unloadGate() {
        long min = plugin.config.minInhabitedTime;
        set("worlds", List.of("world"));
        Chunk unmanaged = server.getWorld("world_nether").getChunkAt(0, 0);
        Chunk low = world().getChunkAt(0, 0), forced = world().getChunkAt(1, 0), lived = world().getChunkAt(2, 0);
        // One tick below the minimum, managed and not force-saved, so only this chunk's save is
        // refused.
        low.setInhabitedTime(min - 1);
        plugin.registry.markForceSave("world", 1, 0);
        // Exactly the minimum counts as inhabited enough.
        lived.setInhabitedTime(min);

        assertFalse(unload(low));
        // A refused save must also leave the chunk not unsaved.
        assertFalse(dirty(low));
        assertEquals(1, plugin.stats.unloadPrevented.get());
        assertTrue(unload(forced) && unload(unmanaged) && unload(lived));
        assertTrue(dirty(forced) && dirty(unmanaged) && dirty(lived));
        DiagnosticCounters s = plugin.stats;
        // Each of the other three chunks is saved for a separate reason, so all four counters end
        // at 1.
        assertEquals(List.of(1L, 1L, 1L, 1L), List.of(s.unloadPrevented.get(), s.unloadForceSaved.get(),
                s.unloadUnmanaged.get(), s.unloadInhabited.get()));
    }
}
