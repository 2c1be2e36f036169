package app.chunks;

import static org.junit.jupiter.api.Assertions.*;

import com.nortaren.worldslim.ServerTest;
import java.util.List;
import org.bukkit.World;
import org.bukkit.craftbukkit.CraftChunk;
import org.bukkit.event.world.ChunkLoadEvent;
import org.junit.jupiter.api.Test;

class AutosaveShieldTest extends ServerTest {
    @Test
    void sweepClearsOnlyDroppableChunks() {
        World world = server.getWorld("world");
        plugin.getConfig().set("worlds", List.of("world_nether"));
        plugin.config.reload();
        CraftChunk old = (CraftChunk) world.getChunkAt(2, 0);
        plugin.getConfig().set("worlds", List.of());
        plugin.config.reload();
        server.getPluginManager().callEvent(new ChunkLoadEvent(old, false));
        CraftChunk fresh = (CraftChunk) world.getChunkAt(0, 0), forced = (CraftChunk) world.getChunkAt(1, 0);
        CraftChunk lived = (CraftChunk) world.getChunkAt(3, 0);
        plugin.registry.markForceSave("world", 1, 0);
        lived.setInhabitedTime(plugin.config.minInhabitedTime);

        int cleared = new AutosaveShield(plugin, new ChunkManager(plugin, plugin.registry), plugin.config).sweep();

        assertEquals(1, cleared);
        assertEquals(1, plugin.stats.shieldCleared.get());
        assertFalse(fresh.isUnsaved());
        assertTrue(forced.isUnsaved() && old.isUnsaved() && lived.isUnsaved());
    }
}
