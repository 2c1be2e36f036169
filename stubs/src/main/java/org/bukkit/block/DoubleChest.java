// Stand-in for the Bukkit server API: only the members WorldSlim and the stand-in server call.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.inventory.InventoryHolder;

/** The holder of a double chest's inventory, which is not a single block's container. */
public class DoubleChest implements InventoryHolder {
    private final Location location;

    public DoubleChest(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
