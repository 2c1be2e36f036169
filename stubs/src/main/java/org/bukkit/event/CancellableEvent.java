// Stand-in for the Bukkit server API: only the members WorldSlim and the stand-in server call.
package org.bukkit.event;

/** Not in the real API: the cancel state that the stand-in's cancellable events share. */
public abstract class CancellableEvent extends Event implements Cancellable {
    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
