package com.nortaren.worldslim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class LifecycleTest extends ServerTest {

    @Test
    void registryIsWrittenOnDisableAndReadOnEnable() throws Exception {
        server.getWorld("world").getChunkAt(3, -4);
        assertTrue(plugin.registry.isManaged("world", 3, -4));

        restart(null);

        assertTrue(Files.exists(folder.resolve("plugins/WorldSlim/data/world-managed.dat")));
        assertTrue(plugin.registry.isManaged("world", 3, -4));
        assertEquals(1, plugin.registry.managedCount);
        String log = Files.readString(folder.resolve("plugins/WorldSlim/logs/worldslim.log"));
        assertTrue(log.contains("[INFO] [NMS] Available=true"), log);
        assertTrue(log.contains("Plugin disabling (registry managed=1)"), log);
    }

    @Test
    void logLevelKeepsLowerLinesOutOfTheFile() throws Exception {
        Path log = folder.resolve("plugins/WorldSlim/logs/worldslim.log");
        Files.delete(log);
        plugin.getConfig().set("logging.level", "WARN");
        plugin.config.reload();
        plugin.logger.configure(plugin.config.fileLoggingEnabled, plugin.config.logLevel);

        plugin.logger.info("Test", "hidden");
        plugin.logger.warn("Test", "shown");

        String text = Files.readString(log);
        assertFalse(text.contains("hidden"), text);
        assertTrue(text.matches("\\S+ \\S+ \\[WARN] \\[Test] shown\\R"), text);
    }
}
