package app.chunks;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** The plug-in's only way to the server's scheduler. */
public final class ServerScheduler {

    public interface TaskCanceller {
        void cancel();
    }

    private ServerScheduler() {
    }

    /** Runs the task off the main thread every periodTicks, first after delayTicks. */
    public static TaskCanceller runRepeating(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        return Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delayTicks, periodTicks)::cancel;
    }

    public static TaskCanceller runLaterAsync(Plugin plugin, Runnable task, long delayTicks) {
        return Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, task, delayTicks)::cancel;
    }

    /** Runs the call on the main thread; the future gives its result. */
    public static <T> Future<T> submitSync(Plugin plugin, Callable<T> call) {
        return Bukkit.getScheduler().callSyncMethod(plugin, call);
    }

    public static String getServerType() {
        return Bukkit.getName();
    }
}
