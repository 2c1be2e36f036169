package app.chunks;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** Counters of what the listeners, the shield and the cleaner did since start (or the last reset). */
public final class DiagnosticCounters {
    // chunk generation
    public final AtomicLong populateEvents = new AtomicLong();
    public final AtomicLong populateMarked = new AtomicLong();
    public final AtomicLong loadEvents = new AtomicLong();
    public final AtomicLong newChunkLoads = new AtomicLong();
    public final AtomicLong loadFallbackMarked = new AtomicLong();
    public final AtomicLong managedMarked = new AtomicLong();
    public final AtomicLong forceSaveMarked = new AtomicLong();
    // unload gate and autosave shield
    public final AtomicLong unloadEvents = new AtomicLong();
    public final AtomicLong unloadUnmanaged = new AtomicLong();
    public final AtomicLong unloadForceSaved = new AtomicLong();
    public final AtomicLong unloadInhabited = new AtomicLong();
    public final AtomicLong unloadSaveSkipped = new AtomicLong();
    public final AtomicLong unloadPrevented = new AtomicLong();
    public final AtomicLong shieldCleared = new AtomicLong();
    public final AtomicLong nmsClearFailures = new AtomicLong();
    // region cleanup
    public final AtomicLong runsStarted = new AtomicLong();
    public final AtomicLong runsCompleted = new AtomicLong();
    public final AtomicLong worldsSkipped = new AtomicLong();
    public final AtomicLong chunksDeleted = new AtomicLong();
    public final AtomicLong chunksKeptUnmanaged = new AtomicLong();
    public final AtomicLong chunksKeptForceSave = new AtomicLong();
    public final AtomicLong chunksKeptLoaded = new AtomicLong();
    public final AtomicLong chunksKeptInhabited = new AtomicLong();

    public volatile boolean nmsAvailable;

    /** Every counter by its field name. */
    public Map<String, AtomicLong> counters() {
        Map<String, AtomicLong> all = new LinkedHashMap<>();
        for (Field field : DiagnosticCounters.class.getFields()) {
            if (field.getType() == AtomicLong.class) {
                try {
                    all.put(field.getName(), (AtomicLong) field.get(this));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return all;
    }

    public void reset() {
        counters().values().forEach(counter -> counter.set(0));
    }
}
