package app.chunks;

import com.nortaren.worldslim.WorldSlimPlugin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Structured log: lines "<time> [LEVEL] [Category] message" in logs/worldslim.log under the data
 * folder, for messages at or above the configured level. WARN and ERROR also go to the server log.
 */
public final class WorldSlimLogger {
    private enum Level { DEBUG, INFO, WARN, ERROR }

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private final WorldSlimPlugin plugin;
    private final File file;
    private Level level = Level.INFO;
    private Writer writer;

    public WorldSlimLogger(WorldSlimPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "logs/worldslim.log");
    }

    /** Applies the settings; called on enable and again on reload. */
    public synchronized void configure(boolean fileLogging, String levelName) {
        try {
            level = Level.valueOf(levelName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Unknown logging.level '" + levelName + "', using INFO");
            level = Level.INFO;
        }
        try {
            if (writer != null) {
                writer.close();
            }
            writer = null;
            if (fileLogging) {
                file.getParentFile().mkdirs();
                writer = new BufferedWriter(new FileWriter(file, StandardCharsets.UTF_8, true));
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Cannot open " + file + ": " + e.getMessage());
        }
    }

    public void debug(String category, String message) {
        log(Level.DEBUG, category, message);
    }

    public void info(String category, String message) {
        log(Level.INFO, category, message);
    }

    public void warn(String category, String message) {
        log(Level.WARN, category, message);
    }

    public void error(String category, String message) {
        log(Level.ERROR, category, message);
    }

    private synchronized void log(Level at, String category, String message) {
        if (at.compareTo(level) < 0) {
            return;
        }
        if (at == Level.WARN) {
            plugin.getLogger().warning("[" + category + "] " + message);
        } else if (at == Level.ERROR) {
            plugin.getLogger().severe("[" + category + "] " + message);
        }
        if (writer != null) {
            try {
                writer.write(LocalDateTime.now().format(TIME) + " [" + at + "] [" + category + "] " + message
                        + System.lineSeparator());
                // Written out at once, so the file shows each line as it happens.
                writer.flush();
            } catch (IOException e) {
                plugin.getLogger().warning("Cannot write " + file + ": " + e.getMessage());
            }
        }
    }

    /** Writes out whatever is pending. */
    public synchronized void flush() {
        try {
            if (writer != null) {
                writer.flush();
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Cannot write " + file + ": " + e.getMessage());
        }
    }
}
