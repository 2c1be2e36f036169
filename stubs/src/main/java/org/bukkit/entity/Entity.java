// Stand-in for the Bukkit server API: only the members WorldSlim and the stand-in server call.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
    World getWorld();

    Location getLocation();
}
