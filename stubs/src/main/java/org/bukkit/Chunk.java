// Stand-in for the Bukkit server API: only the members WorldSlim and the stand-in server call.
package org.bukkit;

import org.bukkit.persistence.PersistentDataContainer;

public interface Chunk {
    int getX();

    int getZ();

    World getWorld();

    boolean isLoaded();

    long getInhabitedTime();

    void setInhabitedTime(long ticks);

    PersistentDataContainer getPersistentDataContainer();
}
