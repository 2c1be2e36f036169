// Stand-in for the Bukkit server API: only the members WorldSlim and the stand-in server call.
package org.bukkit;

import java.io.File;

public interface World {
    String getName();

    File getWorldFolder();

    Environment getEnvironment();

    Chunk getChunkAt(int x, int z);

    Chunk[] getLoadedChunks();

    boolean unloadChunk(int x, int z, boolean save);

    enum Environment {
        NORMAL,
        NETHER,
        THE_END
    }
}
