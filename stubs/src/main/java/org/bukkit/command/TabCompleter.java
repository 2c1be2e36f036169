// Stand-in for the Bukkit server API: only the members WorldSlim and the stand-in server call.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
