package app.chunks;

import com.nortaren.worldslim.WorldSlimPlugin;

import java.util.List;

import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Settings read from config.yml. The listeners, the cleaner and the command hold this one object,
 * so {@link #reload()} changes what they all see.
 */
public final class WorldSlimConfig {
    private final WorldSlimPlugin plugin;

    public boolean enabled;
    /** Worlds WorldSlim works in; empty means all. */
    public List<String> worlds;
    public long minInhabitedTime;
    public int cleanupIntervalMinutes;
    public boolean runOnStartup;
    public boolean aggressive;
    public boolean debug;
    public boolean fileLoggingEnabled;
    public String logLevel;

    public boolean blockPlaceEnabled;
    public int blockPlaceRange;
    public boolean blockBreakEnabled;
    public int blockBreakRange;
    public boolean entityDamageEnabled;
    public int entityDamageRange;
    public boolean itemPickupEnabled;
    public int itemPickupRange;
    public boolean itemDropEnabled;
    public int itemDropRange;
    public boolean containerOpenEnabled;
    public int containerOpenRange;

    public WorldSlimConfig(WorldSlimPlugin plugin) {
        this.plugin = plugin;
        // A file without config-version predates versioning: v1.
        int version = plugin.getConfig().getInt("config-version", 1);
        if (version < 2) {
            ConfigMigrator.migrate(plugin, version);
            plugin.reloadConfig();
        }
        reload();
    }

    /** Reads every setting from the plug-in's current config in place. */
    public void reload() {
        FileConfiguration c = plugin.getConfig();
        enabled = c.getBoolean("enabled", true);
        worlds = c.getStringList("worlds");
        minInhabitedTime = c.getLong("min-inhabited-time", 200);
        cleanupIntervalMinutes = c.getInt("cleanup.interval-minutes", 30);
        runOnStartup = c.getBoolean("cleanup.run-on-startup", false);
        aggressive = c.getBoolean("cleanup.aggressive", false);
        debug = c.getBoolean("debug", false);
        fileLoggingEnabled = c.getBoolean("logging.file", true);
        logLevel = c.getString("logging.level", "INFO");

        blockPlaceEnabled = c.getBoolean("force-save.block-place.enabled", true);
        blockPlaceRange = c.getInt("force-save.block-place.range", 0);
        blockBreakEnabled = c.getBoolean("force-save.block-break.enabled", true);
        blockBreakRange = c.getInt("force-save.block-break.range", 0);
        entityDamageEnabled = c.getBoolean("force-save.entity-damage.enabled", true);
        entityDamageRange = c.getInt("force-save.entity-damage.range", 0);
        itemPickupEnabled = c.getBoolean("force-save.item-pickup.enabled", true);
        itemPickupRange = c.getInt("force-save.item-pickup.range", 0);
        itemDropEnabled = c.getBoolean("force-save.item-drop.enabled", true);
        itemDropRange = c.getInt("force-save.item-drop.range", 0);
        containerOpenEnabled = c.getBoolean("force-save.container-open.enabled", true);
        containerOpenRange = c.getInt("force-save.container-open.range", 0);
    }

    public boolean isWorldEnabled(World world) {
        return worlds.isEmpty() || worlds.contains(world.getName());
    }
}
