// Stand-in for the Bukkit server API: only the members WorldSlim and the stand-in server call.
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);

    BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay);

    <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task);
}
