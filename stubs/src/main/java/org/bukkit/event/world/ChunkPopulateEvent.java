// Stand-in for the Bukkit server API: only the members WorldSlim and the stand-in server call.
package org.bukkit.event.world;

import org.bukkit.Chunk;

public class ChunkPopulateEvent extends ChunkEvent {
    public ChunkPopulateEvent(Chunk chunk) {
        super(chunk);
    }
}
