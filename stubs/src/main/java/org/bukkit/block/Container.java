// Stand-in for the Bukkit server API: only the members WorldSlim and the stand-in server call.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.inventory.InventoryHolder;

public interface Container extends InventoryHolder {
    Location getLocation();
}
