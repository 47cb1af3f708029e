package de.fendetro.adventskalender;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

/**
 * Starts the plugin in the stand-in server (from plugin.yml, in a fresh run folder) before each
 * test and stops it afterwards. Subclasses put settings into {@link #config} / {@link #christmas}
 * before the start, or call {@link #restart()}.
 */
public abstract class ServerTest {

    @TempDir
    protected File runDir;
    protected StandinServer server;
    /** config.yml settings written before the plugin is enabled; the update check stays on this machine. */
    protected final Map<String, Object> config = new HashMap<>(Map.of("update_checker.url", "http://127.0.0.1:1/"));
    /** christmas.yml settings written before the plugin is enabled. */
    protected final Map<String, Object> christmas = new HashMap<>();

    @BeforeEach
    void startServer() {
        configure();
        start();
    }

    /** Runs before the first start: fill {@link #config} / {@link #christmas} here. */
    protected void configure() {
    }

    @AfterEach
    void stopServer() {
        server.stop();
        // An exception the server caught (command, event, task, unreadable YAML) fails the test.
        for (String line : server.log()) {
            if (line.matches(".*(Unhandled exception|generated an exception|Could not pass event|Cannot load).*")) fail(line);
        }
    }

    protected void start() {
        StandinServer.preset(runDir, "config.yml", config);
        if (!christmas.isEmpty()) StandinServer.preset(runDir, "christmas.yml", christmas);
        server = StandinServer.start(runDir);
    }

    /** Stops the server and starts it again on the same run folder, as a server restart does. */
    protected void restart() {
        server.stop();
        start();
    }

    /** How many items of the material the player carries. */
    protected static int count(Player p, Material m) {
        int n = 0;
        for (ItemStack it : p.getInventory().getContents()) if (it != null && it.getType() == m) n += it.getAmount();
        return n;
    }

    protected Player join(String name, boolean op) {
        return server.join(name, op);
    }

    /** A player (or the console with null) types a command; the ticks let async work come back. */
    protected void cmd(Player p, String line) {
        server.command(p == null ? server.console() : p, line);
        server.tick(2);
    }
}
