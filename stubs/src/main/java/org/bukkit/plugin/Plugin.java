// Stand-in for the Bukkit server API: only the members WorldSlim and the stand-in server call.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {
    String getName();

    File getDataFolder();

    Logger getLogger();
}
