package app.chunks;

import static org.junit.jupiter.api.Assertions.*;

import com.nortaren.worldslim.ServerTest;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;
import org.junit.jupiter.api.Test;

public class ChunkCleanerTest extends ServerTest {
    /** Writes a region file; each chunk is {slot, InhabitedTime or -1 for none, flags: 1 managed, 2 force-save}. */
    public static File region(File world, String name, long[]... chunks) throws IOException {
        File file = new File(world, "region/" + name);
        file.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            int sector = 2;
            for (long[] c : chunks) {
                ByteArrayOutputStream nbt = new ByteArrayOutputStream(), packed = new ByteArrayOutputStream();
                DataOutputStream d = new DataOutputStream(nbt);
                d.writeByte(10);
                d.writeUTF("");
                d.writeByte(8);
                d.writeUTF("Status");
                d.writeUTF("full");
                if (c[1] >= 0) {
                    d.writeByte(4);
                    d.writeUTF("InhabitedTime");
                    d.writeLong(c[1]);
                }
                d.writeByte(10);
                d.writeUTF("BukkitValues");
                for (int flag = 1; flag <= 2; flag++) {
                    if ((c[2] & flag) != 0) {
                        d.writeByte(1);
                        d.writeUTF(flag == 1 ? "worldslim:managed" : "worldslim:force_save");
                        d.writeByte(1);
                    }
                }
                d.writeShort(0); // ends BukkitValues and the root
                int type = 2 - (int) c[0] % 2;
                try (OutputStream o = type == 1 ? new GZIPOutputStream(packed) : new DeflaterOutputStream(packed)) {
                    o.write(nbt.toByteArray());
                }
                raf.seek(c[0] * 4);
                raf.writeInt(sector << 8 | 1);
                raf.seek(sector++ * 4096L);
                raf.writeInt(packed.size() + 1);
                raf.writeByte(type);
                raf.write(packed.toByteArray());
            }
            raf.setLength(sector * 4096L);
        }
        return file;
    }

    static Set<Integer> slots(File file) throws IOException {
        Set<Integer> slots = new TreeSet<>();
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            for (int i = 0; i < 1024; i++) {
                if (in.readInt() != 0) slots.add(i);
            }
        }
        return slots;
    }

    @Test
    void rewritesRegionsByTheRules() throws Exception {
        File world = server.getWorld("world").getWorldFolder();
        File kept = region(world, "r.0.0.mca", new long[] {0, 10, 1}, new long[] {1, 10, 3}, new long[] {2, 10, 1},
                new long[] {3, 10, 0}, new long[] {4, 200, 1}, new long[] {5, -1, 1}, new long[] {33, 199, 0});
        File emptied = region(world, "r.0.1.mca", new long[] {0, 0, 1});
        File loaded = region(world, "r.1.0.mca", new long[] {0, 0, 1});
        byte[] loadedBytes = Files.readAllBytes(loaded.toPath());
        File external = region(world, "r.-1.0.mca", new long[] {0, 0, 1}, new long[] {1, 0, 1});
        File truncated = region(world, "r.-1.1.mca", new long[] {0, 0, 1}, new long[] {1, 0, 1});
        try (RandomAccessFile raf = new RandomAccessFile(external, "rw");
                RandomAccessFile cut = new RandomAccessFile(truncated, "rw")) {
            raf.seek(3 * 4096); // slot 1's entry: its data kept outside the region file
            raf.writeInt(1);
            raf.writeByte(0x82);
            cut.seek(4); // slot 1 claims two sectors and 5000 bytes; the file ends after one
            cut.writeInt(3 << 8 | 2);
            cut.seek(3 * 4096);
            cut.writeInt(5000);
        }
        byte[] externalBytes = Files.readAllBytes(external.toPath());
        byte[] truncatedBytes = Files.readAllBytes(truncated.toPath());
        server.getWorld("world").getChunkAt(33, 0);
        plugin.registry.markForceSave("world", 2, 0);
        plugin.registry.markManaged("world", 1, 1);
        plugin.registry.markManaged("world", 0, 32);

        assertTrue(plugin.cleaner.runCleanup());
        assertEquals(Set.of(1, 2, 3, 4, 5), slots(kept));
        assertFalse(emptied.exists());
        assertArrayEquals(loadedBytes, Files.readAllBytes(loaded.toPath()));
        assertArrayEquals(externalBytes, Files.readAllBytes(external.toPath()));
        assertArrayEquals(truncatedBytes, Files.readAllBytes(truncated.toPath()));
        assertFalse(plugin.registry.isManaged("world", 1, 1));
        assertFalse(plugin.registry.isManaged("world", 0, 32));
        assertEquals(12, plugin.cleaner.scannedCount.get());
        assertEquals(3, plugin.cleaner.cleanedCount.get());
        assertEquals(2 * 4096 + 3 * 4096, plugin.cleaner.savedBytes.get());

        plugin.getConfig().set("cleanup.aggressive", true);
        plugin.config.reload();
        assertTrue(plugin.cleaner.runCleanup());
        assertEquals(Set.of(1, 2, 4, 5), slots(kept));
        assertArrayEquals(loadedBytes, Files.readAllBytes(loaded.toPath()));
        assertEquals(21, plugin.cleaner.scannedCount.get());
        assertEquals(4, plugin.cleaner.cleanedCount.get());
    }

    @Test
    void refusesAnOverlappingRun() throws Exception {
        File file = region(server.getWorld("world").getWorldFolder(), "r.0.0.mca", new long[] {0, 0, 1});
        plugin.cleaner.cleanupRunning.set(true);
        assertFalse(plugin.cleaner.runCleanup());
        assertTrue(plugin.cleaner.cleanupRunning.get());
        assertTrue(file.exists());
        assertEquals(0, plugin.stats.runsStarted.get());
    }
}
