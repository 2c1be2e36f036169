/*
 * Periodically shrinks region files by dropping chunk entries whose InhabitedTime is below a
 * configured minimum. runCleanup walks each enabled world and takes a main-thread snapshot of its
 * loaded chunks. It then hands every .mca file to processRegionFile, which reads the 8 KiB header,
 * decodes each chunk's NBT only far enough to read InhabitedTime and the plugin's flags, and
 * decides whether to keep or delete the chunk. Kept payloads are written unchanged into a
 * temporary file with a fresh header, and that file then replaces the original. Tracker marks for
 * deleted chunks are cleared only after the replacement succeeds, and per-run totals are added to
 * the shared atomic counters while cleanupRunning keeps two runs from overlapping.
 */
package app.chunks;

import com.nortaren.worldslim.WorldSlimPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;

public final class ChunkCleaner {

    private final WorldSlimPlugin plugin;
    private final WorldSlimConfig settings;
    
    /**
     * Set for the duration of runCleanup; a second caller that finds it true returns false at once
     * instead of waiting.
     */
    public final AtomicBoolean cleanupRunning = new AtomicBoolean(false);
    /**
     * Cumulative totals across runs since construction; each run adds its sums once at the end, so
     * a run that throws before that point leaves them unchanged.
     */
    public final AtomicInteger cleanedCount = new AtomicInteger(0);
    public final AtomicInteger scannedCount = new AtomicInteger(0);
    public final AtomicLong savedBytes = new AtomicLong(0);
    
    /**
     * Non-null from start until stop, which is what makes a repeated start call a no-op.
     */
    private ServerScheduler.TaskCanceller task = null;
    
    public ChunkCleaner(WorldSlimPlugin plugin, WorldSlimConfig settings) {
        this.plugin = plugin;
        this.settings = settings;
    }
    
    public final void start() {
        if (task != null) return;
        
        // Converts minutes to server ticks at 20 ticks per second, e.g. 30 minutes gives 30 * 60 *
        // 20 = 36000 ticks; the same value is passed for both timing arguments.
        long intervalTicks = settings.cleanupIntervalMinutes * 60 * 20L;
        task = ServerScheduler.runRepeating(plugin, this::runCleanup, intervalTicks, intervalTicks);
        
        plugin.getLogger().info("Chunk cleaner started - running every " + settings.cleanupIntervalMinutes + " minutes");
    }
    
    public final void stop() {
        if (task != null) {
            // Clearing the handle lets a later start schedule the task again.
            task.cancel();
            task = null;
        }
    }
    
    public final boolean runCleanup() {
        // getAndSet makes the check and the claim one atomic step, so two overlapping triggers
        // can't both proceed; the finally below always releases the flag, even if a world throws.
        if (this.cleanupRunning.getAndSet(true)) {
            this.plugin.getLogger().info("Cleanup already in progress, skipping...");
            this.plugin.logger.warn("Cleanup", "Cleanup already in progress - skipped. If this persists, a prior run may have stalled; restart the server and report this.");
            return false;
        }
        
        // Counted before any work, so runsStarted minus runsCompleted shows runs that ended in an
        // exception.
        this.plugin.stats.runsStarted.incrementAndGet();
        long startTime = System.currentTimeMillis();
        
        try {
            this.plugin.getLogger().info("Starting chunk cleanup (rewrite mode)...");
            this.plugin.logger.info("Cleanup", "Run started");
            
            int totalCleaned = 0;
            int totalScanned = 0;
            long totalBytesSaved = 0;
            
            for (World world : Bukkit.getWorlds()) {
                if (!settings.isWorldEnabled(world)) continue;
                
                File dataDir;
                // Standard layout: the Nether keeps regions under DIM-1/region and the End under
                // DIM1/region inside its world folder; every other environment uses region
                // directly.
                switch (world.getEnvironment()) {
                    case NETHER -> dataDir = new File(world.getWorldFolder(), "DIM-1/region");
                    case THE_END -> dataDir = new File(world.getWorldFolder(), "DIM1/region");
                    default -> dataDir = new File(world.getWorldFolder(), "region");
                }
                
                // A world with no region folder yet is skipped quietly.
                if (!dataDir.exists() || !dataDir.isDirectory()) continue;
                
                // Only names ending in .mca are taken, so the .mca.tmp and .mca.wsbak files this
                // class writes beside them are never treated as regions; listFiles returns null on
                // an I/O error, hence the check below.
                File[] regionFiles = dataDir.listFiles((d, n) -> n.endsWith(".mca"));
                if (regionFiles == null) continue;
                
                plugin.getLogger().info("Processing " + regionFiles.length + " region files in " + world.getName());
                
                // Taken once per world before any file is touched; chunks that load while the
                // files are being processed are not in this set.
                Set<Long> loadedChunks = loadedChunkKeys(world.getName());
                // null = the main-thread call timed out or failed; the protection status of the chunks
                // is unknown then, so skip this world.
                if (loadedChunks == null) {
                    this.plugin.stats.worldsSkipped.incrementAndGet();
                    this.plugin.logger.warn("Cleanup", "Skipping world '" + world.getName() + "' - main-thread call timed out or failed");
                    continue;
                }
                plugin.getLogger().info("Found " + loadedChunks.size() + " loaded chunks to protect");
                this.plugin.logger.debug("Cleanup", "World " + world.getName() + ": " + regionFiles.length + " region files, " + loadedChunks.size() + " loaded chunks");
                
                // Each file is handled on its own: an exception from one is logged, its counts are
                // not added, and the loop moves on.
                for (File regionFile : regionFiles) {
                    try {
                        long[] result = processRegionFile(regionFile, world.getName(), loadedChunks);
                        totalScanned += (int)result[0];
                        totalCleaned += (int)result[1];
                        totalBytesSaved += result[2];
                    } catch (Exception e) {
                        this.plugin.getLogger().log(Level.WARNING, "Error processing region file: " + regionFile.getName(), e);
                    }
                }
            }
            
            // Totals are published only here, after all worlds, so the counters grow by whole-run
            // amounts.
            this.scannedCount.addAndGet(totalScanned);
            this.cleanedCount.addAndGet(totalCleaned);
            this.savedBytes.addAndGet(totalBytesSaved);
            
            this.plugin.getLogger().info(String.format("Cleanup complete: scanned %d chunks, cleaned %d chunks, saved %.2f MB",
                    totalScanned, totalCleaned, totalBytesSaved / 1024.0 / 1024.0));
            
            this.plugin.stats.runsCompleted.incrementAndGet();
            this.plugin.logger.info("Cleanup", String.format("Run completed in %d ms: scanned=%d, cleaned=%d, saved=%.2f MB",
                    System.currentTimeMillis() - startTime, totalScanned, totalCleaned, totalBytesSaved / 1024.0 / 1024.0));
            
            return true;
        } finally {
            this.cleanupRunning.set(false);
        }
    }
    
    /**
     * Snapshot of the chunks loaded in a world, taken on the main thread via
     * {@link ServerScheduler#submitSync}.
     *
     * <p>Returns {@code null} instead of an empty set when the main-thread call times out or
     * fails. The caller must skip the world on {@code null} rather than fall back to an empty set.
     *
     * <p>Keys are packed as {@code ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL)}; see
     * {@link #chunkKey(int, int)}.
     */
    private Set<Long> loadedChunkKeys(String worldName) {
        try {
            // The lambda runs on the main thread, where Bukkit's world and chunk queries belong;
            // this thread blocks for at most five seconds on the returned future.
            return ServerScheduler.submitSync(plugin, () -> {
                Set<Long> keys = new java.util.HashSet<>();
                World world = Bukkit.getWorld(worldName);
                // A world that is no longer loaded by the time the lambda runs yields an empty
                // set, not null.
                if (world != null) {
                    for (Chunk chunk : world.getLoadedChunks()) {
                        keys.add(chunkKey(chunk.getX(), chunk.getZ()));
                    }
                }
                return keys;
            }).get(5, TimeUnit.SECONDS);
        } catch (java.util.concurrent.TimeoutException e) {
            // A timeout and any other failure, such as interruption or an exception inside the
            // lambda, both map to null so the caller skips the world.
            plugin.getLogger().warning("Timed out waiting for loaded chunks in world '" + worldName + "' - skipping cleanup for this world to avoid data loss");
            return null;
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to get loaded chunks for world '" + worldName + "' - skipping cleanup for this world to avoid data loss: " + e.getMessage());
            return null;
        }
    }

    /** Packs a chunk coordinate pair into a single long key (32 high bits = x, 32 low bits = z). */
    private static long chunkKey(int chunkX, int chunkZ) {
        // The mask keeps a negative z from sign-extending into the x half: (1, -1) packs to
        // 0x00000001FFFFFFFF and (-1, 1) to 0xFFFFFFFF00000001, so the two stay distinct.
        return (((long) chunkX) << 32) | (chunkZ & 0xFFFFFFFFL);
    }
    
    /**
     * Scans a region file chunk entries, classifying each as keep (protected/loaded)
     * or delete (inhabited < minInhabitedTime). Rewrites the file keeping only kept
     * chunks — deletes file entirely if no chunks remain. Regions containing a loaded
     * chunk are skipped.
     *
     * @param file Region file to process
     * @param worldName Target world name for lookups
     * @param loadedChunks Set of currently-loaded chunk coordinates
     * @return long[]{scanned, cleaned, bytesSaved}
     */
    private long[] processRegionFile(File file, String worldName, Set<Long> loadedChunks) throws IOException {
        int scanned = 0;
        int cleaned = 0;
        // Set when an entry can't be read, and so can't be copied into a rewrite.
        boolean unreadable = false;
        
        // Region files are named r.<x>.<z>.mca; for r.-1.2.mca the split gives [r, -1, 2], so
        // regionX = -1 and regionZ = 2. Any other shape or a non-numeric part returns zero counts
        // and leaves the file untouched.
        String fileName = file.getName().replace(".mca", "");
        String[] coords = fileName.split("\\.");
        if (coords.length != 3) return new long[] { 0L, 0L, 0L };

        int regionX, regionZ;
        try {
            regionX = Integer.parseInt(coords[1]);
            regionZ = Integer.parseInt(coords[2]);
        } catch (NumberFormatException e) {
            return new long[] { 0L, 0L, 0L };
        }

        boolean hasLoadedChunks = false;
        regionScan:
        for (int x = 0; x < 32; x++) {
            for (int z = 0; z < 32; z++) {
                if (loadedChunks.contains(chunkKey(regionX * 32 + x, regionZ * 32 + z))) {
                    hasLoadedChunks = true;
                    break regionScan;
                }
            }
        }

        if (hasLoadedChunks) {
            if (settings.debug) {
                plugin.getLogger().info("[Debug] Skipping region r." + regionX + "." + regionZ + ".mca - contains loaded chunks");
            }
            return new long[] { 0L, 0L, 0L };
        }
        
        long originalSize = file.length();
        java.util.List<RegionEntry> keptEntries = new java.util.ArrayList<>();
        java.util.List<long[]> trulyRemovedChunks = new java.util.ArrayList<>();
        
        // Read-only handle; every read finishes and the file is closed before any delete or
        // rewrite below.
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // A file shorter than the two 4096-byte header tables (1024 location ints, then 1024
            // timestamp ints) can't hold a valid header and is skipped.
            if (raf.length() < 8192) return new long[] { 0L, 0L, 0L };
            
            int[] offsets = new int[1024];
            for (int i = 0; i < 1024; i++) offsets[i] = raf.readInt();
            
            int[] timestamps = new int[1024];
            for (int i = 0; i < 1024; i++) timestamps[i] = raf.readInt();
            
            for (int i = 0; i < 1024; i++) {
                if (offsets[i] == 0) continue;
                
                // Each location int packs a start sector in its upper 24 bits and a sector count
                // in the low 8: 0x00000205 means start at sector 2, byte 8192, and span 5 sectors
                // of 4096 bytes.
                int offset = (offsets[i] >> 8) * 4096;
                int sectorCount = offsets[i] & 0xFF;
                
                if (offset == 0 || sectorCount == 0) continue;
                
                // Counted before reading, so entries that later fail to parse still count as
                // scanned.
                scanned++;
                
                try {
                    raf.seek(offset);
                    // Each chunk starts with a 4-byte length that includes the 1-byte compression
                    // type, so the payload is length - 1 bytes; a length beyond the allotted
                    // sectors (or an entry kept outside the file) makes the entry unreadable.
                    int length = raf.readInt();
                    byte compression = raf.readByte();
                    
                    if (length <= 1 || length > sectorCount * 4096) {
                        unreadable = true;
                        continue;
                    }
                    
                    byte[] chunkData = new byte[length - 1];
                    raf.readFully(chunkData);
                    
                    ChunkInfo info = decompressChunk(chunkData, compression);
                    
                    // Header slot i is localX + localZ * 32, so slot 33 is local (1, 1); in region
                    // (-1, 2) that is chunk (-31, 65).
                    int localX = i % 32;
                    int localZ = i / 32;
                    int chunkX = regionX * 32 + localX;
                    int chunkZ = regionZ * 32 + localZ;
                    
                    // flags come from the tracker or from the chunk's own Bukkit values
                    boolean isManaged = plugin.registry.isManaged(worldName, chunkX, chunkZ) || info.managed;
                    boolean isForceSave = plugin.registry.isForceSave(worldName, chunkX, chunkZ) || info.forceSave;

                    // unmanaged chunks are only considered in aggressive mode
                    if (!isManaged && !settings.aggressive) {
                        // Kept entries hold the raw compressed bytes and the original timestamp,
                        // so the rewrite copies them without recompressing.
                        this.plugin.stats.chunksKeptUnmanaged.incrementAndGet();
                        keptEntries.add(new RegionEntry(i, timestamps[i], compression, chunkData));
                        continue;
                    }

                    boolean isLoaded = loadedChunks.contains(chunkKey(chunkX, chunkZ));
                    
                    // Force-save is checked before loaded status and inhabited time, so a flagged
                    // chunk survives even with zero inhabited time.
                    if (isForceSave) {
                        this.plugin.stats.chunksKeptForceSave.incrementAndGet();
                        keptEntries.add(new RegionEntry(i, timestamps[i], compression, chunkData));
                            continue;
                    }

                    if (isLoaded) {
                        this.plugin.stats.chunksKeptLoaded.incrementAndGet();
                        keptEntries.add(new RegionEntry(i, timestamps[i], compression, chunkData));
                        continue;
                    }
                    
                    // A missing or unreadable InhabitedTime is -1, which fails the >= 0 test, so
                    // such a chunk is kept. With minInhabitedTime 200, a chunk at 150 ticks is
                    // deleted and one at 200 is kept.
                    if (info.inhabitedTime >= 0 && info.inhabitedTime < settings.minInhabitedTime) {
                        cleaned++;
                        this.plugin.stats.chunksDeleted.incrementAndGet();
                        // Coordinates are remembered so tracker marks can be cleared only once the
                        // file change has actually landed.
                        trulyRemovedChunks.add(new long[] { chunkX, chunkZ });
                        this.plugin.logger.debug("Cleanup", String.format("Delete [%d,%d] %s inhabited=%d", chunkX, chunkZ, worldName, info.inhabitedTime));
                        if (settings.debug) plugin.getLogger().info(String.format("[Debug] Removing chunk [%d, %d] (inhabited: %d ticks)", chunkX, chunkZ, info.inhabitedTime));
                    } else {
                        this.plugin.stats.chunksKeptInhabited.incrementAndGet();
                        keptEntries.add(new RegionEntry(i, timestamps[i], compression, chunkData));
                    }
                } catch (Exception e) {
                    unreadable = true;
                    if (settings.debug) plugin.getLogger().warning("[Debug] Error reading chunk " + i + ", keeping it");
                }
            }
        }
        
        // With nothing to delete, or an entry that a rewrite would lose, there is no rewrite at all;
        // the file keeps its bytes and only the scan count is reported.
        if (cleaned == 0 || unreadable) {
            return new long[] { scanned, 0L, 0L };
        }
        
        // Every present chunk was deleted, so the whole file is removed instead of leaving a
        // header-only region; if delete fails, tracker marks stay and no bytes are reported saved.
        if (keptEntries.isEmpty()) {
            long freedBytes = file.length();
            if (file.delete()) {
                for (long[] chunk : trulyRemovedChunks) {
                    plugin.registry.unmark(worldName, (int) chunk[0], (int) chunk[1]);
                }
                plugin.getLogger().info("Deleted empty region file: " + file.getName());
                return new long[] { scanned, cleaned, freedBytes };
            }
            return new long[] { scanned, cleaned, 0L };
        }
        
        // The temp file sits beside the original so the later move stays within one directory and
        // filesystem, which ATOMIC_MOVE relies on.
        File tmpFile = new File(file.getParent(), file.getName() + ".tmp");
        try (RandomAccessFile raf = new RandomAccessFile(tmpFile, "rw")) {
            // Reserves the header space up front; it is filled in last, once every kept entry's
            // sector position is known.
            raf.write(new byte[8192]);
            
            int[] newOffsets = new int[1024];
            int[] newTimestamps = new int[1024];
            // Sectors 0 and 1 are the header, so data starts at sector 2 and entries are packed
            // back to back in header-slot order, closing the gaps left by deleted chunks.
            int currentSector = 2;
            
            for (RegionEntry entry : keptEntries) {
                // Stored length is payload plus the 1 type byte, and the 4-byte length field is
                // added before rounding up to whole sectors: a 5000-byte payload gives length
                // 5001, total 5005, 2 sectors and 3187 bytes of zero padding.
                int length = entry.data.length + 1;
                int totalSize = length + 4;
                int sectors = (totalSize + 4095) / 4096;
                
                raf.seek(currentSector * 4096L);
                raf.writeInt(length);
                raf.writeByte(entry.compression);
                raf.write(entry.data);
                
                int padding = sectors * 4096 - totalSize;
                if (padding > 0) raf.write(new byte[padding]);
                
                // Slots of deleted chunks stay 0 in both tables, which the region format reads as
                // absent chunks.
                newOffsets[entry.index] = (currentSector << 8) | sectors;
                newTimestamps[entry.index] = entry.timestamp;
                
                currentSector += sectors;
            }
            
            raf.seek(0);
            for (int o : newOffsets) raf.writeInt(o);
            for (int t : newTimestamps) raf.writeInt(t);
        }
        
        // Measured before the move, since afterwards the temp path no longer exists.
        long newSize = tmpFile.length();
        
        // try an atomic move first, fall back to a plain replace if it is rejected
        try {
            java.nio.file.Files.move(
                tmpFile.toPath(),
                file.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                java.nio.file.StandardCopyOption.ATOMIC_MOVE
            );
        } catch (IOException atomicFail) {
            try {
                // Any IOException other than AccessDeniedException from this plain move propagates
                // to runCleanup's per-file catch, and tracker marks are not cleared.
                java.nio.file.Files.move(
                    tmpFile.toPath(),
                    file.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING
                );
            } catch (java.nio.file.AccessDeniedException e) {
                // access denied: back up the original, move tmp in, restore the backup on failure
                File backup = new File(file.getParent(), file.getName() + ".wsbak");
                java.nio.file.Files.move(file.toPath(), backup.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                try {
                    // No REPLACE_EXISTING is needed because the original was just moved away; if
                    // this fails, the backup is moved back and the exception is rethrown, so
                    // tracker marks are not cleared.
                    java.nio.file.Files.move(tmpFile.toPath(), file.toPath());
                    java.nio.file.Files.deleteIfExists(backup.toPath());
                } catch (IOException rollback) {
                    try {
                        java.nio.file.Files.move(backup.toPath(), file.toPath(),
                            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException inner) {
                        // A failed restore is attached to the original failure rather than
                        // replacing it.
                        rollback.addSuppressed(inner);
                    }
                    plugin.logger.error("Cleanup", "Region replacement failed for " + file.getName() + 
                        " - restored from backup: " + rollback.getMessage());
                    throw rollback;
                }
            }
        }
        
        // Reached only after the new file is in place, so the tracker keeps its marks for chunks
        // whose removal didn't reach disk.
        for (long[] chunk : trulyRemovedChunks) {
            plugin.registry.unmark(worldName, (int) chunk[0], (int) chunk[1]);
        }
        
        // A non-positive difference is neither logged nor reported; the result is clamped to 0.
        long saved = originalSize - newSize;
        if (saved > 0) {
            plugin.getLogger().info(String.format("Rewrote %s: removed %d chunks, saved %.2f KB", 
                file.getName(), cleaned, saved / 1024.0));
        }
        
        return new long[] { scanned, cleaned, Math.max(0L, saved) };
    }

    // a kept chunk entry with its original compression type so rewritten blocks keep the same format
    static final class RegionEntry {
        /**
         * Header slot 0 to 1023, used as the index into the rebuilt location and timestamp tables.
         */
        final int index;
        final int timestamp;
        final byte compression;
        /**
         * Payload exactly as read, still compressed, without the length and type prefix.
         */
        final byte[] data;

        RegionEntry(int index, int timestamp, byte compression, byte[] data) {
            this.index = index;
            this.timestamp = timestamp;
            this.compression = compression;
            this.data = data;
        }
    }
    
    // immutable chunk metadata extracted from decompressed NBT
    static final class ChunkInfo {
        /**
         * -1 when the tag was absent or the data couldn't be decoded; processRegionFile never
         * deletes on that value.
         */
        final long inhabitedTime;
        final boolean managed;
        final boolean forceSave;

        ChunkInfo(long inhabitedTime, boolean managed, boolean forceSave) {
            this.inhabitedTime = inhabitedTime;
            this.managed = managed;
            this.forceSave = forceSave;
        }
    }
    
    /**
     * Decompresses chunk NBT data based on the stored compression type.
     *
     * @param data     Raw chunk bytes (without 5-byte length+type prefix)
     * @param compression Compression type byte (1=GZIP, 2=Inflater, 3=none)
     * @return ChunkInfo extracted from NBT, or sentinel (-1, false, false) on failure
     */
    private ChunkInfo decompressChunk(byte[] data, byte compression) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            // Type 1 is GZIP and type 2 is zlib, each fully inflated into memory; type 3 is stored
            // uncompressed and passes through as is.
            if (compression == 1) {
                try (GZIPInputStream gzip = new GZIPInputStream(bais);
                     ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = gzip.read(buffer)) != -1) baos.write(buffer, 0, len);
                    data = baos.toByteArray();
                }
            } else if (compression == 2) {
                try (InflaterInputStream inflater = new InflaterInputStream(bais);
                     ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = inflater.read(buffer)) != -1) baos.write(buffer, 0, len);
                    data = baos.toByteArray();
                }
            } else if (compression != 3) {
                // Any other type yields the sentinel, so such a chunk is never deleted for low
                // inhabited time.
                return new ChunkInfo(-1, false, false);
            }
            
            return parseChunkNbt(data);
        } catch (Exception e) {
            return new ChunkInfo(-1, false, false);
        }
    }
    
    /**
     * Shallow NBT parser — reads InhabitedTime and the managed/force-save flags from the
     * ChunkBukkitValues or BukkitValues compound.
     * Only parses the top-level compound's children, skipping other tags via skipTag().
     *
     * @return ChunkInfo with inhabitedTime (-1 = not found), managed boolean, forceSave boolean
     */
    private ChunkInfo parseChunkNbt(byte[] data) {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            // Tag type 10 is a compound; the root's name is skipped since only its children
            // matter.
            byte rootType = dis.readByte();
            if (rootType != 10) return new ChunkInfo(-1, false, false); // TAG_Compound
            
            int nameLen = dis.readUnsignedShort();
            dis.skipBytes(nameLen);
            
            long inhabitedTime = -1;
            boolean managed = false;
            boolean forceSave = false;
            
            while (true) {
                byte type = dis.readByte();
                // Type 0 is TAG_End, closing the root compound; running out of bytes instead
                // throws and yields the sentinel.
                if (type == 0) break;
                
                nameLen = dis.readUnsignedShort();
                byte[] nameBytes = new byte[nameLen];
                dis.readFully(nameBytes);
                String name = new String(nameBytes, java.nio.charset.StandardCharsets.UTF_8);
                
                // InhabitedTime counts only as a long (type 4) directly under the root; a nested
                // or differently typed one is skipped and leaves -1.
                if (name.equals("InhabitedTime") && type == 4) {
                    inhabitedTime = dis.readLong();
                } else if (type == 10 && (name.equals("ChunkBukkitValues") || name.equals("BukkitValues"))) {
                    // read the WorldSlim flags from the Bukkit values compound
                    boolean localManaged = false;
                    boolean localForceSave = false;
                    while (true) {
                        byte subType = dis.readByte();
                        if (subType == 0) break;
                        
                        int subNameLen = dis.readUnsignedShort();
                        byte[] subNameBytes = new byte[subNameLen];
                        dis.readFully(subNameBytes);
                        String subName = new String(subNameBytes, java.nio.charset.StandardCharsets.UTF_8);
                        
                        // Flags must be byte tags (type 1) equal to 1; any other value or type
                        // counts as unset.
                        if (subName.equals("worldslim:managed") && subType == 1) {
                            localManaged = dis.readByte() == 1;
                        } else if (subName.equals("worldslim:force_save") && subType == 1) {
                            localForceSave = dis.readByte() == 1;
                        } else {
                            skipTag(dis, subType);
                        }
                    }
                    // Flags from either compound are OR-ed, so a flag set in one survives even if
                    // the other compound leaves it unset.
                    if (localManaged) managed = true;
                    if (localForceSave) forceSave = true;
                } else {
                    // Every other child is skipped by its type so the stream stays aligned on the
                    // next tag header.
                    skipTag(dis, type);
                }
            }
            
            return new ChunkInfo(inhabitedTime, managed, forceSave);
        } catch (Exception e) {
            return new ChunkInfo(-1, false, false);
        }
    }
    
    // recursive NBT tag skipper — no Bukkit API, handles all NBT types including lists/arrays
    private void skipTag(DataInputStream dis, byte type) throws IOException {
        // An unrecognized type byte matches no case and consumes nothing.
        switch (type) {
            // Byte, short, int, long, float and double have fixed widths of 1, 2, 4, 8, 4 and 8
            // bytes.
            case 1 -> dis.skipBytes(1);
            case 2 -> dis.skipBytes(2);
            case 3 -> dis.skipBytes(4);
            case 4 -> dis.skipBytes(8);
            case 5 -> dis.skipBytes(4);
            case 6 -> dis.skipBytes(8);
            // Byte arrays and strings carry their own length prefix, a 4-byte int and an unsigned
            // 2-byte short respectively.
            case 7 -> dis.skipBytes(dis.readInt());
            case 8 -> dis.skipBytes(dis.readUnsignedShort());
            // A list stores one element type and a count, then bare payloads with no per-element
            // type or name, so each is skipped recursively by that type.
            case 9 -> {
                byte elemType = dis.readByte();
                int elemCount = dis.readInt();
                for (int i = 0; i < elemCount; i++) skipTag(dis, elemType);
            }
            // A nested compound repeats the type, name, payload pattern until TAG_End; each name
            // is skipped by its length prefix.
            case 10 -> {
                while (true) {
                    byte subType = dis.readByte();
                    if (subType == 0) break;
                    dis.skipBytes(dis.readUnsignedShort());
                    skipTag(dis, subType);
                }
            }
            // Int and long arrays are sized in elements; the count is widened to long before
            // multiplying, so 300,000,000 longs times 8 = 2.4 billion bytes does not overflow int.
            case 11 -> skipBytes(dis, (long) dis.readInt() * 4);
            case 12 -> skipBytes(dis, (long) dis.readInt() * 8);
        }
    }

    /** Skips a long byte count in int-sized steps. */
    private static void skipBytes(DataInputStream dis, long bytes) throws IOException {
        while (bytes > 0) {
            // Each step is capped at Integer.MAX_VALUE because DataInputStream.skipBytes takes an
            // int.
            int step = (int) Math.min(bytes, Integer.MAX_VALUE);
            dis.skipBytes(step);
            bytes -= step;
        }
    }
}
