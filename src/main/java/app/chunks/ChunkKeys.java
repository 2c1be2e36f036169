/*
 * Builds the four plugin-scoped keys under which ChunkManager stores per-chunk flags and the
 * force-save timestamp in each chunk's persistent data container.
 */
package app.chunks;

import com.nortaren.worldslim.WorldSlimPlugin;

import org.bukkit.NamespacedKey;

// ── PDC 键集合 ─────────────────────────────────────────────────────────────────
public final class ChunkKeys {
    public final NamespacedKey forceSaveKey;
    /**
     * Package-private, unlike the others, so only code in this package can reach the timestamp
     * key.
     */
    final NamespacedKey forceSaveTimeKey;
    public final NamespacedKey managedKey;
    public final NamespacedKey preExistingKey;

    public ChunkKeys(WorldSlimPlugin plugin) {
        this.forceSaveKey = new NamespacedKey(plugin, "force_save");
        this.forceSaveTimeKey = new NamespacedKey(plugin, "force_save_time");
        this.managedKey = new NamespacedKey(plugin, "managed");
        this.preExistingKey = new NamespacedKey(plugin, "pre_existing");
    }
}
