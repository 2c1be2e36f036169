// Stand-in for the Bukkit server API: a small server that hosts plug-ins (not the real server).
package org.bukkit.craftbukkit;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** A main thread that runs queued sync work 20 times a second, and a pool for async tasks (1 tick = 50 ms). */
public final class CraftScheduler implements BukkitScheduler {
    private static final Logger LOG = Logger.getLogger("Server");
    private final BlockingQueue<Runnable> mainQueue = new LinkedBlockingQueue<>();
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "Server async");
        thread.setDaemon(true);
        return thread;
    });
    private final Thread mainThread = new Thread(this::tickLoop, "Server thread");
    private volatile boolean running = true;

    CraftScheduler() {
        mainThread.start();
    }

    private void tickLoop() {
        while (running) {
            long nextTick = System.nanoTime() + 50_000_000L;
            for (Runnable work; (work = mainQueue.poll()) != null; ) {
                runLogged(work);
            }
            LockSupport.parkNanos(nextTick - System.nanoTime());
        }
    }

    private static Runnable logged(Runnable task) {
        return () -> runLogged(task);
    }

    private static void runLogged(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Task threw an exception", t);
        }
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        // The plugin argument is ignored here, while CraftBukkit rejects a null or disabled
        // plug-in; delays are wall-clock milliseconds (ticks times 50) rather than counted server
        // ticks.
        ScheduledFuture<?> future = async.scheduleAtFixedRate(logged(task), delay * 50, Math.max(1, period) * 50, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        ScheduledFuture<?> future = async.schedule(logged(task), delay * 50, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        // Queues the task whatever state its plug-in is in, unlike CraftBukkit, which refuses a
        // disabled one.
        FutureTask<T> future = new FutureTask<>(task);
        mainQueue.add(future);
        return future;
    }

    /** Runs the work on the main thread and waits for it; an exception it throws comes back here. */
    public void runOnMain(Runnable work) throws Exception {
        callSyncMethod(null, Executors.callable(work)).get();
    }

    void shutdown() throws InterruptedException {
        running = false;
        mainThread.join();
        async.shutdownNow();
    }
}
