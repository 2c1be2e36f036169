package app.chunks;

import com.nortaren.worldslim.WorldSlimPlugin;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Migrator for existing config files written by older schema versions.
 *
 * <p>Keys the user has set take precedence over plugin defaults, and only missing keys
 * get added to the user's file — the whole default config is never re-emitted, so the
 * user's comments and ordering stay.
 *
 * <p><b>Flow:</b>
 * <ol>
 *   <li>If the given version is already 2 or higher, return it immediately.</li>
 *   <li>Back up the live file to {@code config.yml.bak.v{N}} before touching anything.</li>
 *   <li>Read the live {@code config.yml} and the plugin-shipped default, both with comments.</li>
 *   <li>Copy missing keys — with their comments — from the shipped config into the live config.</li>
 *   <li>Set {@code config-version} to 2, save, and log how many keys were added.</li>
 * </ol>
 *
 * <p>The migration is additive only: no renames, default changes or value translation.
 *
 * <p>Failures during migration are logged, the backup is restored, and the original
 * version is returned.
 */
public final class ConfigMigrator {

    /**
     * Runs any pending migrations against the live {@code config.yml} in the plugin's data folder.
     *
     * @param plugin the plugin instance (for filesystem + logging access)
     * @param currentVersion the config version of the live file
     * @return 2 on success or when there is no live file; the given {@code currentVersion}
     *         if migration was skipped or failed
     */
    public static int migrate(WorldSlimPlugin plugin, int currentVersion) {
        if (currentVersion >= 2) {
            return currentVersion; // already current, nothing to do
        }

        File liveFile = new File(plugin.getDataFolder(), "config.yml");
        if (!liveFile.exists()) {
            // no live file: treat as a fresh install
            return 2;
        }

        // Always back up before touching anything. A failed backup skips the migration entirely —
        // it's not safe to modify the live file without a restore point.
        File backup = new File(plugin.getDataFolder(), "config.yml.bak.v" + currentVersion);
        try {
            Files.copy(liveFile.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception backupErr) {
            plugin.getLogger().warning("[Migrator] Backup failed, aborting migration: " + backupErr.getMessage());
            return currentVersion;
        }

        try {
            // Load the live file with its comments.
            YamlConfiguration live = new YamlConfiguration();
            live.options().parseComments(true);
            live.load(liveFile);

            // Parse the plugin-shipped default out of the jar as the source of truth for new fields +
            // their comments.
            YamlConfiguration shipped = new YamlConfiguration();
            shipped.options().parseComments(true);
            try (InputStream stream = plugin.getResource("config.yml")) {
                if (stream == null) {
                    plugin.getLogger().warning("[Migrator] Default config.yml missing from jar, aborting");
                    return currentVersion;
                }
                try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                    shipped.load(reader);
                }
            }

            int keysAdded = migrateSection(live, shipped, live, shipped, "");

            // Bump the version and save.
            live.set("config-version", 2);
            live.setComments("config-version", java.util.List.of(
                "Config schema version. Bumped automatically by ConfigMigrator;",
                "do not edit unless you know what you're doing."
            ));

            live.save(liveFile);

            plugin.getLogger().info(String.format(
                "[Migrator] Config upgraded from v%d to v%d (%d new field%s added)",
                currentVersion,
                2,
                keysAdded,
                keysAdded == 1 ? "" : "s"
            ));
            plugin.getLogger().info("[Migrator] Original backed up to " + backup.getName());

            return 2;

        } catch (Exception e) {
            plugin.getLogger().warning("[Migrator] Migration failed: " + e.getMessage());
            // Restore the backup so the user's original file is in place on failure.
            try {
                Files.copy(backup.toPath(), liveFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                plugin.getLogger().warning("[Migrator] Original config restored from backup");
            } catch (Exception copyErr) {
                plugin.getLogger().severe("[Migrator] Could not restore from backup: " + copyErr.getMessage());
            }
            return currentVersion;
        }
    }

    /**
     * Recursively copies keys missing from {@code liveSection} out of {@code shippedSection},
     * carrying comments from the shipped file along with them. A missing section is copied whole.
     * Returns the number of keys added, counting a copied section's leaf keys as well.
     */
    private static int migrateSection(
        ConfigurationSection liveSection,
        ConfigurationSection shippedSection,
        YamlConfiguration liveRoot,
        YamlConfiguration shippedRoot,
        String pathPrefix
    ) {
        int added = 0;
        for (String key : shippedSection.getKeys(false)) {
            String fullPath = pathPrefix.isEmpty() ? key : pathPrefix + "." + key;

            if (!liveSection.contains(key, true)) {
                // Key missing — copy value + comments from shipped to live.
                Object value = shippedSection.get(key);
                liveSection.set(key, value);
                copyComments(liveRoot, shippedRoot, fullPath);
                added++;
                if (shippedSection.isConfigurationSection(key)) {
                    added += countLeafKeys(shippedSection.getConfigurationSection(key));
                }
            } else if (shippedSection.isConfigurationSection(key) && liveSection.isConfigurationSection(key)) {
                // Both sides are sections — recurse to catch nested missing keys
                // (e.g., a new subfield added inside an existing block).
                added += migrateSection(
                    liveSection.getConfigurationSection(key),
                    shippedSection.getConfigurationSection(key),
                    liveRoot,
                    shippedRoot,
                    fullPath
                );
            }
            // If live has the key and shipped has a scalar for it, leave live alone — user value wins.
        }
        return added;
    }

    /**
     * Copies block and inline comments from the shipped file onto the live file for a single key path.
     * Any error is swallowed — a missing comment is cosmetic, the value copy is what matters.
     */
    private static void copyComments(YamlConfiguration liveRoot, YamlConfiguration shippedRoot, String path) {
        try {
            java.util.List<String> above = shippedRoot.getComments(path);
            liveRoot.setComments(path, above);
            java.util.List<String> inline = shippedRoot.getInlineComments(path);
            liveRoot.setInlineComments(path, inline);
        } catch (Throwable ignored) {
            // Comments are cosmetic; the value migration still succeeds.
        }
    }

    private static int countLeafKeys(ConfigurationSection section) {
        if (section == null) return 0;
        int count = 0;
        for (String key : section.getKeys(false)) {
            if (section.isConfigurationSection(key)) {
                count += countLeafKeys(section.getConfigurationSection(key));
            } else {
                count++;
            }
        }
        return count;
    }

}
