/*
 * Checks that config text handed to restart reaches the plugin's parsed settings and world filter,
 * and that an older config lacking config-version 2 is rewritten on startup. The first test also
 * reads a setting it left out, then loads one chunk per world to see which gets managed. The
 * second compares the kept backup and the rewritten file line by line against the v1 text.
 */
package com.nortaren.worldslim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class SettingsTest extends ServerTest {

    @Test
    void settingsAndWorldFilter() throws Exception {
        restart("config-version: 2\nworlds: [world_nether]\nmin-inhabited-time: 300\n"
                + "force-save:\n  item-drop:\n    enabled: false\n    range: 2\n");

        assertEquals(300, plugin.config.minInhabitedTime);
        assertFalse(plugin.config.itemDropEnabled);
        assertEquals(2, plugin.config.itemDropRange);
        // block-place was not in the text, so this checks that its default is enabled.
        assertTrue(plugin.config.blockPlaceEnabled);
        // Chunk 0,0 is loaded in both worlds; only world_nether is in the worlds list, so only
        // that chunk is expected to be managed.
        server.getWorld("world").getChunkAt(0, 0);
        server.getWorld("world_nether").getChunkAt(0, 0);
        assertFalse(plugin.registry.isManaged("world", 0, 0));
        assertTrue(plugin.registry.isManaged("world_nether", 0, 0));
    }

    @Test
    void v1ConfigIsMigratedOnStart() throws Exception {
        String v1 = "# my own note\nmin-inhabited-time: 400\ncleanup:\n  interval-minutes: 60\n";
        restart(v1);

        Path dir = folder.resolve("plugins/WorldSlim");
        // The backup must hold the v1 text unchanged.
        assertEquals(v1, Files.readString(dir.resolve("config.yml.bak.v1")));
        String migrated = Files.readString(dir.resolve("config.yml"));
        // The user's leading comment and first key must stay first and untouched.
        assertTrue(migrated.startsWith("# my own note\nmin-inhabited-time: 400\n"), migrated);
        assertTrue(migrated.contains("config-version: 2"), migrated);
        assertTrue(migrated.contains("interval-minutes: 60\n"), migrated);
        // Settings absent from v1 are expected to be added with their explanatory comments,
        // indented under their parent section.
        assertTrue(migrated.contains("  # DEBUG, INFO, WARN or ERROR.\n  level: INFO"), migrated);
        assertTrue(migrated.contains("  # Also clean once shortly after the server starts.\n  run-on-startup: false"), migrated);
        assertEquals(400, plugin.config.minInhabitedTime);
        assertEquals(60, plugin.config.cleanupIntervalMinutes);
    }
}
