package app.chunks;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;

/**
 * Reaches the server's own chunk object (CraftChunk#getHandle) to clear its dirty flag, so the
 * server does not write the chunk.
 */
public final class NmsChunkHandler {
    private static volatile Method getHandle;
    private static volatile Method setUnsaved;

    private NmsChunkHandler() {
    }

    /** Looks for CraftChunk in the package of the running server's class. */
    public static void initialize() {
        try {
            String serverPackage = Bukkit.getServer().getClass().getPackage().getName();
            Method handle = Class.forName(serverPackage + ".CraftChunk").getMethod("getHandle");
            setUnsaved = handle.getReturnType().getMethod("setUnsaved", boolean.class);
            getHandle = handle;
        } catch (ReflectiveOperationException | RuntimeException e) {
            getHandle = null;
            setUnsaved = null;
        }
    }

    public static boolean isAvailable() {
        return getHandle != null && setUnsaved != null;
    }

    /** Marks the chunk as saved; false when NMS is unavailable or the call fails. */
    public static boolean clearDirtyFlag(Chunk chunk) {
        if (!isAvailable()) {
            return false;
        }
        try {
            setUnsaved.invoke(getHandle.invoke(chunk), false);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }
}
