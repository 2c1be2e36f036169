package com.nortaren.worldslim;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.craftbukkit.CraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Runs WorldSlim, taken from the test class path, on the stand-in server in a temporary folder. */
public abstract class ServerTest {
    @TempDir
    protected Path folder;
    protected CraftServer server;
    protected WorldSlimPlugin plugin;

    @BeforeEach
    void startServer() throws Exception {
        server = new CraftServer(folder.toFile());
        plugin = (WorldSlimPlugin) server.loadPlugin(getClass().getClassLoader());
        server.enablePlugins();
    }

    @AfterEach
    void stopServer() throws Exception {
        server.stop();
    }

    /** Stops the server, writes config.yml when given one, and starts a new server on the same folder. */
    protected void restart(String configYaml) throws Exception {
        stopServer();
        if (configYaml != null) {
            Files.writeString(folder.resolve("plugins/WorldSlim/config.yml"), configYaml);
        }
        startServer();
    }
}
