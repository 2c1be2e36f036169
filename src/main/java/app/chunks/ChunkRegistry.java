/*
 * Keeps two in-memory sets per world, one for managed and one for force-save chunks, each entry a
 * chunk's x and z packed into one long. Mark and unmark change the sets, adjust the counters and
 * raise a dirty flag. flush writes one binary file per world and kind only when that flag is set,
 * and load rebuilds the sets and counters from those files. Each file holds a header int, version
 * 1, an entry count, then x,z int pairs.
 */
package app.chunks;

import com.nortaren.worldslim.WorldSlimPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

// ── 区块注册表：二进制文件持久化 ──────────────────────────────────────────────────
public final class ChunkRegistry {
    // 每世界一对 Set<Long> key=((long)x<<32)|(z & 0xFFFFFFFFL)
    private final Map<String, Set<Long>> managedChunks = new ConcurrentHashMap<>();
    private final Map<String, Set<Long>> forceSaveChunks = new ConcurrentHashMap<>();
    /**
     * Raised by any change and cleared by flush, so flush can skip writing when nothing changed
     * since the last write.
     */
    private final AtomicBoolean dirty = new AtomicBoolean(false);

    // 计数
    public volatile long managedCount = 0;
    public volatile long forceSaveCount = 0;

    private final File dataFolder;
    private final WorldSlimPlugin plugin;

    public ChunkRegistry(WorldSlimPlugin plugin) {
        this.plugin = plugin;
        this.dataFolder = new File(plugin.getDataFolder(), "data");
        if (!this.dataFolder.exists() && !this.dataFolder.mkdirs()) {
            plugin.getLogger().warning("[Registry] Failed to create data directory");
        }
    }

    // ── 打包区块坐标为 long ──
    private static long packKey(int x, int z) {
        // x fills the high 32 bits and z the low 32; the mask stops a negative z from
        // sign-extending over x, so x=1, z=-1 packs to 0x00000001FFFFFFFF.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    private static Set<Long> getOrCreateSet(Map<String, Set<Long>> map, String worldName) {
        // computeIfAbsent creates one concurrent set per world on first use, so concurrent marks
        // for a new world share the same set.
        return map.computeIfAbsent(worldName, k -> ConcurrentHashMap.newKeySet());
    }

    /** 标记区块为管理 */
    public boolean markManaged(String worldName, int chunkX, int chunkZ) {
        // Set.add returns false for a duplicate, so a repeat mark changes neither the count nor
        // the dirty flag.
        boolean added = getOrCreateSet(managedChunks, worldName).add(packKey(chunkX, chunkZ));
        if (added) {
            managedCount++;
            dirty.set(true);
        }
        return added;
    }

    /** 查询区块是否被管理 */
    public boolean isManaged(String worldName, int chunkX, int chunkZ) {
        Set<Long> set = managedChunks.get(worldName);
        return set != null && set.contains(packKey(chunkX, chunkZ));
    }

    /** 标记区块为强制保存 */
    public boolean markForceSave(String worldName, int chunkX, int chunkZ) {
        boolean added = getOrCreateSet(forceSaveChunks, worldName).add(packKey(chunkX, chunkZ));
        if (added) {
            forceSaveCount++;
            dirty.set(true);
        }
        return added;
    }

    /** 查询区块是否标记为强制保存 */
    public boolean isForceSave(String worldName, int chunkX, int chunkZ) {
        Set<Long> set = forceSaveChunks.get(worldName);
        return set != null && set.contains(packKey(chunkX, chunkZ));
    }

    /** 解除区块标记 */
    public void unmark(String worldName, int chunkX, int chunkZ) {
        Set<Long> set = managedChunks.get(worldName);
        // Removes the coordinate from both kinds; each counter drops only if its set actually held
        // the key.
        if (set != null && set.remove(packKey(chunkX, chunkZ))) {
            managedCount--;
            dirty.set(true);
        }
        set = forceSaveChunks.get(worldName);
        if (set != null && set.remove(packKey(chunkX, chunkZ))) {
            forceSaveCount--;
            dirty.set(true);
        }
    }

    /** 从磁盘加载所有注册数据 */
    public void load() {
        if (!dataFolder.exists()) {
            return;
        }
        File[] files = dataFolder.listFiles((dir, name) -> name.endsWith("-managed.dat") || name.endsWith("-forcesave.dat"));
        if (files == null) {
            return;
        }
        long totalManaged = 0;
        long totalForceSave = 0;
        for (File f : files) {
            String name = f.getName();
            boolean isManaged = name.endsWith("-managed.dat");
            // Strips the suffix: 12 is the length of "-managed.dat" and 14 of "-forcesave.dat", so
            // "world-managed.dat" gives "world".
            String worldName = name.substring(0, name.length() - (isManaged ? 12 : 14));
            int count = loadFile(f, isManaged ? managedChunks : forceSaveChunks, worldName);
            if (count > 0) {
                if (isManaged) {
                    totalManaged += count;
                } else {
                    totalForceSave += count;
                }
            }
        }
        this.managedCount = totalManaged;
        this.forceSaveCount = totalForceSave;
        plugin.getLogger().info(String.format("[Registry] Loaded %d managed and %d force-save entries from %d files",
                totalManaged, totalForceSave, files.length));
    }

    private int loadFile(File file, Map<String, Set<Long>> targetMap, String worldName) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            int magic = in.readInt();
            // A file whose header int or version differs from what writeFile emits is skipped,
            // leaving that world's set untouched.
            if (magic != 0x57534C4D) {
                plugin.getLogger().warning("[Registry] Bad magic in " + file.getName() + ", ignoring");
                return 0;
            }
            int version = in.readInt();
            if (version != 1) {
                plugin.getLogger().warning("[Registry] Unknown version " + version + " in " + file.getName());
                return 0;
            }
            int count = in.readInt();
            Set<Long> set = ConcurrentHashMap.newKeySet();
            for (int i = 0; i < count; i++) {
                int x = in.readInt();
                int z = in.readInt();
                set.add(packKey(x, z));
            }
            // The set is installed only after every pair was read; a truncated file throws
            // EOFException, caught below, so no partial set replaces the world's entry.
            targetMap.put(worldName, set);
            return count;
        } catch (IOException e) {
            plugin.getLogger().warning("[Registry] Failed to load " + file.getName() + ": " + e);
            return 0;
        }
    }

    /** 原子写入所有文件（tmp → rename） */
    public void flush() {
        // compareAndSet clears the flag before writing, so a mark made during the write raises it
        // again and triggers the next flush.
        if (!dirty.compareAndSet(true, false)) {
            return;
        }
        try {
            // 写入 managed 文件
            for (Map.Entry<String, Set<Long>> entry : managedChunks.entrySet()) {
                writeFile(entry.getKey() + "-managed.dat", entry.getValue());
            }
            // 写入 forcesave 文件
            for (Map.Entry<String, Set<Long>> entry : forceSaveChunks.entrySet()) {
                writeFile(entry.getKey() + "-forcesave.dat", entry.getValue());
            }
        } catch (Exception e) {
            dirty.set(true); // 恢复 dirty 标志
            plugin.getLogger().warning("[Registry] Flush failed: " + e.getMessage());
        }
    }

    private void writeFile(String fileName, Set<Long> entries) throws IOException {
        File target = new File(dataFolder, fileName);
        File tmp = new File(dataFolder, fileName + ".tmp");
        // Snapshotting into an array keeps the written count equal to the number of pairs written,
        // even if the set changes meanwhile.
        Long[] keys = entries.toArray(new Long[0]);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
            out.writeInt(0x57534C4D);
            out.writeInt(1);
            out.writeInt(keys.length);
            for (long key : keys) {
                // Unpacks the key into x (high half) then z (low half), the order loadFile reads
                // them.
                out.writeInt((int) (key >> 32));
                out.writeInt((int) (key & 0xFFFFFFFFL));
            }
        }
        // Writing a .tmp file and then moving it over the target means readers never see a
        // half-written file; ATOMIC_MOVE fails instead of falling back to a copy.
        Files.move(tmp.toPath(), target.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
