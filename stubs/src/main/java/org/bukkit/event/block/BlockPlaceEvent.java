// Stand-in for the Bukkit server API: only the members WorldSlim and the stand-in server call.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.CancellableEvent;

public class BlockPlaceEvent extends CancellableEvent {
    private final Block block;

    public BlockPlaceEvent(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }
}
