/*
 * Drives the worldslim command and its ws alias through the server's dispatcher with mocked
 * senders, and compares the text sent back. run clears earlier calls on the sender, dispatches one
 * line and joins every sendMessage argument with newlines, so each assertion sees only that
 * command's replies. The tests cover help and unknown input, status and reload after editing
 * config.yml, counter stats and reset, per-chunk diagnosis for players, the scan of loaded chunks,
 * cleanup replies that arrive later, and tab completion.
 */
package com.nortaren.worldslim.command;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import app.chunks.ChunkCleanerTest;
import com.nortaren.worldslim.ServerTest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class WorldSlimCommandTest extends ServerTest {
    private final CommandSender console = mock(CommandSender.class);

    private String run(CommandSender sender, String line) {
        clearInvocations(sender);
        server.dispatchCommand(sender, line);
        ArgumentCaptor<String> said = ArgumentCaptor.forClass(String.class);
        // atLeast(0) lets verify pass even when nothing was sent, so the captor just collects
        // whatever messages there were.
        verify(sender, atLeast(0)).sendMessage(said.capture());
        return String.join("\n", said.getAllValues());
    }

    private Player playerAt(int x, int z) {
        Player player = mock(Player.class);
        // Y is fixed at 64; the chunk is block x and z shifted right by 4, so (-20, 40) is chunk
        // (-2, 2) and (100, 100) is chunk (6, 6).
        when(player.getLocation()).thenReturn(new Location(server.getWorld("world"), x, 64, z));
        return player;
    }

    @Test
    void helpListsSubcommands() {
        String help = run(console, "worldslim");
        for (String sub : List.of("status", "reload", "stats", "reset", "chunk", "cleanup", "diagnose", "scan")) {
            assertTrue(help.contains("/worldslim " + sub), sub);
        }
        // The bare command and help must give identical text.
        assertEquals(help, run(console, "worldslim help"));
        String unknown = run(console, "ws bogus");
        // An unknown subcommand is named and then followed by help, which shows commands under the
        // label typed, here ws.
        assertTrue(unknown.startsWith("Unknown subcommand: bogus\nWorldSlim commands:"), unknown);
        assertTrue(unknown.contains("/ws status"), unknown);
    }

    @Test
    void statusShowsReloadedSettingsAndCounts() throws Exception {
        plugin.registry.markManaged("world", 5, 5);
        String status = run(console, "ws status");
        assertTrue(status.contains("Min inhabited time: 200 ticks"), status);
        // Only the chunk marked above is counted, and nothing is force-saved.
        assertTrue(status.contains("Registry: managed=1 forceSave=0"), status);
        Path config = folder.resolve("plugins/WorldSlim/config.yml");
        // The literal line min-inhabited-time: 200 must be in the file for this replace to change
        // anything.
        Files.writeString(config, Files.readString(config).replace("min-inhabited-time: 200", "min-inhabited-time: 999"));
        // reload must reread the edited file and reply with exactly one line.
        assertEquals("WorldSlim configuration reloaded.", run(console, "worldslim reload"));
        assertEquals(999, plugin.config.minInhabitedTime);
        assertTrue(run(console, "ws status").contains("Min inhabited time: 999 ticks"));
    }

    @Test
    void statsAndReset() {
        plugin.stats.chunksDeleted.set(7);
        // The newlines on both sides stop a match on a longer name or a value such as 70.
        assertTrue(run(console, "ws stats").contains("\nchunksDeleted: 7\n"));
        assertEquals("Diagnostic counters reset.", run(console, "ws reset"));
        assertTrue(run(console, "ws stats").contains("\nchunksDeleted: 0\n"));
    }

    @Test
    void chunkAndDiagnoseHere() {
        // From the console, chunk and diagnose here are refused, while plain diag still answers
        // with server details.
        assertEquals("Only players can use this.", run(console, "ws chunk"));
        assertEquals("Only players can use this.", run(console, "ws diagnose here"));
        assertTrue(run(console, "ws diag").contains("Server: Bukkit stand-in"));
        Player player = playerAt(-20, 40);
        // Force-save is set in the registry directly; the chunk reply has no "If unloaded now"
        // line, which only the diagnose form adds.
        plugin.registry.markForceSave("world", -2, 2);
        assertEquals("Chunk [-2, 2] in world\nInhabitedTime: 0 ticks\nManaged: true, force-saved: true, pre-existing: false",
                run(player, "ws chunk"));
        Player idle = playerAt(100, 100);
        // Inhabited time 0 is below the 200-tick minimum and the chunk is not force-saved, so the
        // verdict is not saved.
        assertEquals("Chunk [6, 6] in world\nInhabitedTime: 0 ticks\nManaged: true, force-saved: false, pre-existing: false"
                + "\nIf unloaded now: not saved", run(idle, "ws diag here"));
        // Raising inhabited time to 200 reaches the minimum and flips the verdict; HERE checks
        // that the argument ignores case.
        idle.getLocation().getChunk().setInhabitedTime(200);
        assertTrue(run(idle, "ws diagnose HERE").endsWith("If unloaded now: saved"));
    }

    @Test
    void scanCountsLoadedChunks() {
        World world = server.getWorld("world");
        for (int x = 0; x < 3; x++) {
            world.getChunkAt(x, 0);
        }
        world.getChunkAt(1, 0).setInhabitedTime(500);
        plugin.registry.markForceSave("world", 2, 0);
        server.getWorld("world_nether").getChunkAt(0, 0);
        // Limiting worlds to world keeps the nether chunk out of the counts.
        plugin.getConfig().set("worlds", List.of("world"));
        plugin.config.reload();
        // Chunk 1 has 500 ticks and chunk 2 is force-saved, so only chunk 0 would not be saved.
        assertEquals("Loaded 3, managed 3, force-saved 1, pre-existing 0, not saved if unloaded now 1", run(console, "ws scan"));
    }

    @Test
    void cleanupRepliesWithFiguresOrRefuses() throws Exception {
        // A region file is written under the world's folder so that the cleanup has something to
        // scan.
        ChunkCleanerTest.region(server.getWorld("world").getWorldFolder(), "r.0.0.mca", new long[] {0, 0, 1});
        // Stale counts of 5 must not leak into the reply, which expects scanned 1 and cleaned 1.
        plugin.cleaner.scannedCount.set(5);
        plugin.cleaner.cleanedCount.set(5);
        assertTrue(run(console, "ws cleanup").startsWith("Cleanup started."));
        // The finished message comes later from the cleanup task, so verify waits up to ten
        // seconds for it.
        verify(console, timeout(10_000)).sendMessage("Cleanup finished: scanned 1, cleaned 1, saved 0.01 MB");
        // With the running flag already set, the short form clean must refuse.
        plugin.cleaner.cleanupRunning.set(true);
        run(console, "worldslim clean");
        verify(console, timeout(10_000)).sendMessage("A cleanup is already running.");
    }

    @Test
    void tabCompletesSubcommands() {
        TabCompleter completer = plugin.getCommand("worldslim").getTabCompleter();
        Command command = plugin.getCommand("worldslim");
        // An empty argument offers every subcommand and alias, in this order.
        assertEquals(List.of("status", "reload", "stats", "reset", "chunk", "cleanup", "clean", "diagnose", "diag", "scan", "help"),
                completer.onTabComplete(console, command, "ws", new String[] {""}));
        // Prefix matching ignores case: Di gives both diagnose and diag.
        assertEquals(List.of("diagnose", "diag"), completer.onTabComplete(console, command, "ws", new String[] {"Di"}));
        // After diag, the only second word offered is here.
        assertEquals(List.of("here"), completer.onTabComplete(console, command, "ws", new String[] {"diag", "h"}));
    }
}
