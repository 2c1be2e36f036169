// Stand-in for the Bukkit server API: only the members WorldSlim and the stand-in server call.
package org.bukkit.inventory;

public interface InventoryHolder {
}
