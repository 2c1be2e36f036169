/*
 * Offers completions for the first argument from a fixed list of subcommands, and for the second
 * argument only after diagnose or diag. Anything else gets an empty list.
 */
package com.nortaren.worldslim.command;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tab completion for /worldslim commands.
 */
public class WorldSlimTabCompleter implements TabCompleter {

    /**
     * Aliases such as clean and diag are listed next to their long forms, so the prefix "di"
     * offers both diagnose and diag.
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList(
            "status", "reload", "stats", "reset", "chunk", "cleanup",
            "clean", "diagnose", "diag", "scan", "help"
    );

    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
                                       @NotNull String alias, @NotNull String[] args) {
        if (args.length == 1) {
            // Lowercased because every entry is lowercase. An empty partial, such as after typing
            // only a space, matches all eleven entries.
            String partial = args[0].toLowerCase();
            return SUBCOMMANDS.stream()
                    .filter(s -> s.startsWith(partial))
                    .collect(Collectors.toList());
        }
        // Second-argument completion exists only for the diagnose forms, where "h" or an empty
        // partial yields "here".
        if (args.length == 2 && ("diagnose".equalsIgnoreCase(args[0]) || "diag".equalsIgnoreCase(args[0]))) {
            String partial = args[1].toLowerCase();
            return Arrays.asList("here").stream()
                    .filter(s -> s.startsWith(partial))
                    .collect(Collectors.toList());
        }
        // Returns an empty list rather than null, so the server offers no fallback completions
        // such as player names.
        return Collections.emptyList();
    }
}
