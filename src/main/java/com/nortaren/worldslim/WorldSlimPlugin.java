/*
 * Wires the chunk cleanup system together on enable and tears it down on disable. onEnable builds
 * the config, counters and logger first, loads the persistent registry, and then hands one
 * ChunkManager to the listeners, the command and the autosave shield, so they all read and write
 * the same managed and force-saved state. The player-interaction listeners are registered only
 * when their config flags are on. onDisable cancels the scheduled tasks before a final registry
 * flush and a final log flush.
 */
package com.nortaren.worldslim;

import app.chunks.AutosaveShield;
import app.chunks.ChunkCleaner;
import app.chunks.ChunkManager;
import app.chunks.ChunkRegistry;
import app.chunks.DiagnosticCounters;
import app.chunks.NmsChunkHandler;
import app.chunks.ServerScheduler;
import app.chunks.WorldSlimConfig;
import app.chunks.WorldSlimLogger;

import com.nortaren.worldslim.command.WorldSlimCommand;
import com.nortaren.worldslim.command.WorldSlimTabCompleter;
import com.nortaren.worldslim.listener.BlockListener;
import com.nortaren.worldslim.listener.ChunkGenerateListener;
import com.nortaren.worldslim.listener.ChunkUnloadListener;
import com.nortaren.worldslim.listener.EntityListener;
import com.nortaren.worldslim.listener.InventoryListener;
import com.nortaren.worldslim.listener.ItemListener;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * WorldSlim - Chunk cleanup plugin.
 * 
 * Newly generated chunks are marked as managed. Player interaction marks a chunk
 * as force-saved. Managed chunks that were never force-saved and whose inhabited
 * time stays below the configured minimum are not saved on unload and are cleaned.
 */
public final class WorldSlimPlugin extends JavaPlugin {

    /**
     * Public so the listeners can reach them through the plugin reference; the shown listeners
     * read plugin.stats, plugin.logger and plugin.config.
     */
    public WorldSlimConfig config;
    private ChunkManager chunkManager;
    public ChunkCleaner cleaner;
    public WorldSlimLogger logger;
    public DiagnosticCounters stats;
    public ChunkRegistry registry;
    
    /**
     * Handle for the repeating registry flush, kept so onDisable can cancel it.
     */
    private ServerScheduler.TaskCanceller flushTask;
    private AutosaveShield shield;

    @Override
    public void onEnable() {
        // Writes the bundled config only if none exists yet, so WorldSlimConfig below has a file
        // to read.
        saveDefaultConfig();
        
        this.config = new WorldSlimConfig(this);
        this.stats = new DiagnosticCounters();
        
        // Initialize structured logger
        this.logger = new WorldSlimLogger(this);
        // The logger is configured from the config, so the config has to be built before this
        // line.
        logger.configure(config.fileLoggingEnabled, config.logLevel);
        logger.info("Lifecycle", "Plugin enabling v" + getDescription().getVersion());

        
        // Initialize NMS support detection
        NmsChunkHandler.initialize();
        // isAvailable is read only after initialize has run.
        this.stats.nmsAvailable = NmsChunkHandler.isAvailable();
        logger.info("NMS", "Available=" + stats.nmsAvailable);
        
        // Initialize persistent registry
        this.registry = new ChunkRegistry(this);
        // Loaded before the repeating flush is scheduled and before ChunkManager receives the
        // registry. The flush runs with a delay and period of 20L * 30 = 600 ticks, which is 30
        // seconds at 20 ticks per second.
        registry.load();
        logger.info("Registry", "Loaded managed=" + registry.managedCount 
                + " forceSave=" + registry.forceSaveCount);
        
        // Schedule periodic registry flush every 30 seconds
        flushTask = ServerScheduler.runRepeating(this, 
                registry::flush, 20L * 30, 20L * 30);
        
        // This single instance is shared by every listener, the command and the shield, so their
        // marks meet in one place.
        this.chunkManager = new ChunkManager(this, registry);
        this.cleaner = new ChunkCleaner(this, config);

        PluginManager pm = getServer().getPluginManager();

        // Chunk generation monitoring (always active, cheap)
        pm.registerEvents(new ChunkGenerateListener(this, chunkManager, config), this);

        // Chunk unload with inhabited time gate
        pm.registerEvents(new ChunkUnloadListener(this, chunkManager), this);

        // Player interaction marks force-saved status
        if (config.blockPlaceEnabled || config.blockBreakEnabled) {
            // Registration happens only here, at enable time. The handlers re-check their own flag
            // on every event, but a listener that was not registered now stays unregistered until
            // the next enable, even if its flag later turns on.
            pm.registerEvents(new BlockListener(this, chunkManager, config), this);
        }
        if (config.entityDamageEnabled) {
            pm.registerEvents(new EntityListener(this, chunkManager, config), this);
        }
        if (config.itemPickupEnabled || config.itemDropEnabled) {
            pm.registerEvents(new ItemListener(this, chunkManager, config), this);
        }
        if (config.containerOpenEnabled) {
            pm.registerEvents(new InventoryListener(this, chunkManager, config), this);
        }

        // Register commands
        PluginCommand cmd = getCommand("worldslim");
        // getCommand returns null when the command is not declared in plugin.yml. In that case the
        // plugin runs without a command instead of failing.
        if (cmd != null) {
            cmd.setExecutor(new WorldSlimCommand(this, config, chunkManager, cleaner));
            cmd.setTabCompleter(new WorldSlimTabCompleter());
        }

        // Built after chunkManager exists. onDisable reads its task field directly to cancel it.
        shield = new AutosaveShield(this, chunkManager, config);
        shield.start();

        // Start cleanup task
        cleaner.start();

        // Startup cleanup
        if (config.runOnStartup) {
            // Runs once, 200 ticks (about 10 seconds) after enable, off the main thread.
            ServerScheduler.runLaterAsync(this, () -> {
                getLogger().info("Running startup cleanup...");
                cleaner.runCleanup();
            }, 200L);
        }

        getLogger().info("WorldSlim enabled - Chunk cleanup mode");
        getLogger().info("Scheduler: " + ServerScheduler.getServerType());
        // Integer division; for example, 1200 ticks prints as 60 seconds and 1210 also prints as
        // 60.
        getLogger().info("Min inhabited time: " + config.minInhabitedTime + " ticks (" + (config.minInhabitedTime / 20L) + " seconds)");
        getLogger().info("Cleanup interval: " + config.cleanupIntervalMinutes + " minutes");
        if (config.aggressive) {
            getLogger().warning("AGGRESSIVE mode is ON - ALL low-InhabitedTime chunks will be cleaned.");
            getLogger().warning("  Pre-existing/historical chunks are NOT protected. Use only on fresh servers!");
            logger.warn("Lifecycle", "Aggressive mode enabled - pre-existing protection is OFF");
        }
    }

    /**
     * Each field is null-checked because onEnable may have stopped before assigning it. The tasks
     * are cancelled first, then the registry is flushed once more so marks made since the last
     * 30-second flush are written.
     */
    @Override
    public void onDisable() {
        // Cancel scheduled tasks
        if (shield != null && shield.task != null) {
            shield.task.cancel();
            // Cleared so the shield holds no stale task after disable.
            shield.task = null;
        }
        if (cleaner != null) {
            cleaner.stop();
        }
        if (flushTask != null) {
            flushTask.cancel();
        }
        // Flush registry
        if (registry != null) {
            registry.flush();
        }
        // Final log flush before shutdown
        if (logger != null) {
            logger.info("Lifecycle", "Plugin disabling (registry managed=" 
                    + (registry != null ? registry.managedCount : 0L) + ")");
            // Flushed last so the disabling message written just above is included.
            logger.flush();
        }
        getLogger().info("WorldSlim disabled");
    }
}
