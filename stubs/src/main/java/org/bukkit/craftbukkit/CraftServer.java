// Stand-in for the Bukkit server API: a small server that hosts plug-ins (not the real server).
package org.bukkit.craftbukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/** The server: its worlds, the plug-ins loaded into it, their event handlers and commands. */
public final class CraftServer implements org.bukkit.Server, PluginManager {
    private static final Logger LOG = Logger.getLogger("Server");

    private record Handler(Listener listener, Method method, EventHandler info) {
    }

    private final File folder;
    private final List<World> worlds;
    private final CraftScheduler scheduler = new CraftScheduler();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    /** Starts a server whose worlds and plugins/ folder lie in the given folder. */
    public CraftServer(File folder) {
        this.folder = folder;
        // Always these same three worlds, whereas CraftBukkit loads the worlds its configuration
        // names.
        this.worlds = List.of(new CraftWorld(this, "world", World.Environment.NORMAL),
                new CraftWorld(this, "world_nether", World.Environment.NETHER),
                new CraftWorld(this, "world_the_end", World.Environment.THE_END));
        Bukkit.setServer(this);
    }

    File getFolder() {
        return folder;
    }

    /** Creates the plug-in that the plugin.yml served by this class loader names, and registers its commands. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws IOException, ReflectiveOperationException {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("no plugin.yml");
            }
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()), loader);
        description.getCommands().forEach((name, values) -> {
            Object aliases = values == null ? null : values.get("aliases");
            List<String> names = aliases instanceof List<?> list ? list.stream().map(String::valueOf).toList()
                    : aliases == null ? List.of() : List.of(aliases.toString());
            PluginCommand command = new PluginCommand(name, plugin);
            commands.put(name.toLowerCase(Locale.ROOT), command);
            names.forEach(alias -> commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command));
        });
        plugins.add(plugin);
        return plugin;
    }

    /** Enables every loaded plug-in on the main thread. */
    public void enablePlugins() throws Exception {
        forEachPlugin("Enabling", JavaPlugin::onEnable);
    }

    /** Disables the plug-ins on the main thread, then stops the server's threads. */
    public void stop() throws Exception {
        forEachPlugin("Disabling", JavaPlugin::onDisable);
        scheduler.shutdown();
    }

    private void forEachPlugin(String action, java.util.function.Consumer<JavaPlugin> step) throws Exception {
        scheduler.runOnMain(() -> {
            for (JavaPlugin plugin : plugins) {
                LOG.info(action + " " + plugin.getName() + " v" + plugin.getDescription().getVersion());
                try {
                    step.accept(plugin);
                } catch (Throwable t) {
                    LOG.log(Level.SEVERE, action + " " + plugin.getName() + " failed", t);
                }
            }
        });
    }

    @Override
    public String getName() {
        // A set name, not the implementation name CraftBukkit reports.
        return "Bukkit stand-in";
    }

    @Override
    public List<World> getWorlds() {
        return worlds;
    }

    @Override
    public World getWorld(String name) {
        // Matches the name exactly, unlike CraftBukkit, whose world lookup ignores case.
        return worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public CraftScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found here and the plug-in is not checked; Bukkit also registers
        // non-public handler methods declared on the listener's class, and refuses a plug-in that
        // is not enabled.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method, info));
            }
        }
        // One list serves every event type and is re-sorted by priority on each registration,
        // whereas Bukkit keeps a separate handler list for each event class.
        handlers.sort(Comparator.comparing(h -> h.info().priority()));
    }

    /** Runs the handlers that take this event, in priority order, skipping ignoreCancelled ones once it is cancelled. */
    @Override
    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)
                    || handler.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                LOG.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to "
                        + handler.listener().getClass().getSimpleName(), e);
            }
        }
    }
}
