// Stand-in for the Bukkit server API: a small server that hosts plug-ins (not the real server).
package org.bukkit.craftbukkit;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkPopulateEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

/**
 * A world whose chunks live in memory. A chunk asked for the first time is generated (populate
 * event, then a load event with isNewChunk); an unloaded chunk that was never saved is gone, and
 * is generated anew next time.
 */
public final class CraftWorld implements World {
    private final CraftServer server;
    private final String name;
    private final Environment environment;
    private final File folder;
    private final Map<Long, CraftChunk> chunks = new ConcurrentHashMap<>();

    CraftWorld(CraftServer server, String name, Environment environment) {
        this.server = server;
        this.name = name;
        this.environment = environment;
        this.folder = new File(server.getFolder(), name);
        folder.mkdirs();
    }

    private static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public File getWorldFolder() {
        return folder;
    }

    @Override
    public Environment getEnvironment() {
        return environment;
    }

    @Override
    public synchronized Chunk getChunkAt(int x, int z) {
        CraftChunk chunk = chunks.get(key(x, z));
        if (chunk != null && chunk.isLoaded()) {
            return chunk;
        }
        boolean isNew = chunk == null;
        if (isNew) {
            chunk = new CraftChunk(this, x, z);
            chunks.put(key(x, z), chunk);
        }
        chunk.loaded = true;
        if (isNew) {
            server.callEvent(new ChunkPopulateEvent(chunk));
        }
        server.callEvent(new ChunkLoadEvent(chunk, isNew));
        return chunk;
    }

    @Override
    public Chunk[] getLoadedChunks() {
        return chunks.values().stream().filter(CraftChunk::isLoaded).toArray(Chunk[]::new);
    }

    /** Unloads a loaded chunk; it is written (kept) when the event still says save and it is dirty. */
    @Override
    public synchronized boolean unloadChunk(int x, int z, boolean save) {
        CraftChunk chunk = chunks.get(key(x, z));
        if (chunk == null || !chunk.isLoaded()) {
            return false;
        }
        ChunkUnloadEvent event = new ChunkUnloadEvent(chunk, save);
        server.callEvent(event);
        if (event.isSaveChunk() && chunk.isUnsaved()) {
            chunk.saved = true;
            chunk.setUnsaved(false);
        }
        chunk.loaded = false;
        if (!chunk.saved) {
            chunks.remove(key(x, z));
        }
        return true;
    }
}
