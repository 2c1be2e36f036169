// Stand-in for the Bukkit server API: a small server that hosts plug-ins (not the real server).
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;

/**
 * Starts the server in the current folder: loads each jar in plugins/, enables the plug-ins, then
 * runs each line typed at the console as a command until "stop" (or the end of input).
 */
public final class Main {
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s] [%3$s] %5$s%6$s%n");
        Logger log = Logger.getLogger("Server");
        File folder = new File(".").getAbsoluteFile();
        CraftServer server = new CraftServer(folder);
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                server.loadPlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Main.class.getClassLoader()));
            } catch (Exception e) {
                log.log(Level.SEVERE, "Could not load " + jar.getName(), e);
            }
        }
        server.enablePlugins();
        log.info("Done - type a command, or stop");

        CommandSender console = new CommandSender() {
            @Override
            public void sendMessage(String message) {
                System.out.println(message);
            }

            @Override
            public String getName() {
                return "CONSOLE";
            }
        };
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            String commandLine = line.trim();
            try {
                if (!commandLine.isEmpty()) {
                    server.getScheduler().runOnMain(() -> server.dispatchCommand(console, commandLine));
                }
            } catch (Exception e) {
                log.log(Level.SEVERE, "Command failed: " + commandLine, e);
            }
        }
        log.info("Stopping the server");
        server.stop();
    }
}
