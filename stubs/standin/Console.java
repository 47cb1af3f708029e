// Stand-in server (not part of the plugin): the start command, typed lines over the player actions the tests use.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sk89q.worldguard.standin.Regions;
import de.fendetro.adventskalender.christmas.ChristmasManager;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * main(runDir = ./run, path=value ...): starts the server, runs 20 ticks a second on this (the main) thread,
 * executes the lines typed on stdin between ticks and prints what players and the console are
 * sent. End of input or "stop" disables the plugin and ends.
 */
public final class Console {

    private final StandinServer server;
    /**
     * Per inbox, how many entries were already printed: index 0 counts chat messages and index 1
     * counts action bars. The map compares keys by identity, so each Inbox object keeps its own
     * counters.
     */
    private final Map<Inbox, int[]> shown = new IdentityHashMap<>();
    /**
     * The top inventory last reported for each player. flush compares it by reference to notice
     * when a new view opens.
     */
    private final Map<Player, Inventory> shownOpen = new IdentityHashMap<>();

    private Console(StandinServer server) { this.server = server; }

    public static void main(String[] args) throws Exception {
        // Without arguments, ./run is the run directory.
        File runDir = new File(args.length > 0 ? args[0] : "run");
        // Further arguments path=value are written into the plugin's config.yml before it is enabled.
        Map<String, Object> settings = new java.util.LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            // eq > 0 skips arguments without '=' and ones starting with '=', so a key is never
            // empty.
            int eq = args[i].indexOf('=');
            // The value is parsed as YAML, so "debug=true" stores Boolean true and "limit=5"
            // stores Integer 5. When a key repeats, the later value replaces the earlier one.
            if (eq > 0) settings.put(args[i].substring(0, eq), new org.yaml.snakeyaml.Yaml().load(args[i].substring(eq + 1)));
        }
        // This has to happen before start so that the plugin reads the values when it is enabled.
        if (!settings.isEmpty()) StandinServer.preset(runDir, "config.yml", settings);
        StandinServer server = StandinServer.start(runDir);
        Console c = new Console(server);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // readLine blocks, so stdin is read on its own thread and the main thread only polls the
        // queue. "stop" is queued after end of input and after a read error, so the loop always
        // ends.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (Exception ignored) {
            }
            lines.add("stop");
        }, "Console reader");
        // As a daemon, a reader still blocked in readLine does not keep the JVM alive once main
        // returns.
        reader.setDaemon(true);
        reader.start();
        // Prints whatever the server and plugin sent while starting.
        c.flush();
        System.out.println("Ready. Type 'help' for the verbs.");
        // The deadline, in System.nanoTime units, of the tick that follows.
        long next = System.nanoTime();
        while (true) {
            // One typed line a tick, so what a line starts (async reads, delayed tasks) is done
            // before the next line runs; tick(1) also waits for running async tasks.
            String l = lines.poll();
            if (l != null) {
                if (!c.line(l)) {
                    server.stop();
                    c.flush();
                    return;
                }
                c.flush();
            }
            server.tick(1);
            c.flush();
            // Ticks are 50 ms apart. When a tick runs late, the deadline is reset to now instead
            // of running the missed ticks in a burst. For example, after an 80 ms tick the wait is
            // -30 ms, so next = now and the following tick waits a full 50 ms.
            next += TimeUnit.MILLISECONDS.toNanos(50);
            long wait = next - System.nanoTime();
            if (wait > 0) TimeUnit.NANOSECONDS.sleep(wait);
            else next = System.nanoTime();
        }
    }

    /** Runs one typed line; false for "stop". */
    boolean line(String line) {
        String t = line.stripLeading();
        if (t.isBlank() || t.startsWith("#")) return true;
        // Because stripLeading already ran, a[0] is the first word and never an empty string.
        String[] a = t.trim().split("\\s+");
        try {
            if (t.startsWith("/")) {
                // The whole line, slash included, goes to the console sender.
                server.command(server.console(), t);
            } else if (a[0].endsWith(":")) {
                // "Alice: /help" runs "/help" as the online player Alice. rest(t, 1) drops the
                // "Alice:" word and the single space after it.
                server.command(player(a[0].substring(0, a[0].length() - 1)), rest(t, 1));
            } else {
                return verb(a, t);
            }
        } catch (RuntimeException e) {
            // A missing argument (ArrayIndexOutOfBounds), a bad number, or a player who is not
            // online ends only this line. The console keeps running.
            out("[error] " + e);
        }
        return true;
    }

    private boolean verb(String[] a, String t) {
        World w = server.world();
        // Only "stop" returns false. Every other verb falls through to return true.
        switch (a[0].toLowerCase()) {
            case "stop" -> { return false; }
            case "join" -> server.join(a[1], a.length > 2 && a[2].equalsIgnoreCase("op"));
            case "quit" -> server.quit(player(a[1]));
            case "tab" -> out("[tab] " + String.join(", ", server.tab(player(a[1]), rest(t, 2))));
            // The right and shift flags are matched as whole words, case-insensitively, anywhere
            // in the line.
            case "click" -> cancelled(Actions.click(player(a[1]), Integer.parseInt(a[2]), has(a, "right"), has(a, "shift")), t);
            case "drag" -> cancelled(Actions.drag(player(a[1])), t);
            case "close" -> Actions.close(player(a[1]));
            case "chat" -> server.chat(player(a[1]), rest(t, 2));
            case "tick" -> server.tick(Integer.parseInt(a[1]));
            // Yaw and pitch are optional and default to 0.
            case "tp" -> player(a[1]).teleport(new Location(w, d(a[2]), d(a[3]), d(a[4]),
                    a.length > 5 ? (float) d(a[5]) : 0f, a.length > 6 ? (float) d(a[6]) : 0f));
            case "sneak" -> {
                Player p = player(a[1]);
                p.setSneaking(!p.isSneaking());
                out("[" + p.getName() + "] sneaking: " + p.isSneaking());
            }
            case "hand" -> {
                // An item string that parseItem cannot read gives null, which is reported and
                // leaves the hand unchanged.
                ItemStack it = ChristmasManager.parseItem(a[2]);
                if (it == null) out("[error] unknown item " + a[2]);
                else player(a[1]).getInventory().setItemInMainHand(it);
            }
            case "inv" -> {
                Player p = player(a[1]);
                Inventory top = p.getOpenInventory().getTopInventory();
                // The top inventory is listed only while the player has one open.
                if (top != null) print(p.getName() + " open '" + top.getTitle() + "'", top);
                print(p.getName() + " inventory, hand slot " + p.getInventory().getHeldItemSlot(), p.getInventory());
            }
            // With three coordinates the player right-clicks that block. With fewer, the player
            // right-clicks the air.
            case "use" -> Actions.use(player(a[1]), a.length >= 5 ? block(w, a, 2) : null);
            case "place" -> Actions.place(player(a[1]), block(w, a, 2), Material.matchMaterial(a[5]));
            case "break" -> cancelled(Actions.breakBlock(player(a[1]), block(w, a, 2)), t);
            case "drop" -> Actions.drop(player(a[1]));
            case "eat" -> cancelled(Actions.eat(player(a[1])), t);
            case "snowball" -> cancelled(Actions.snowball(player(a[1]), player(a[2])), t);
            case "buildsnowman" -> Actions.buildSnowman(player(a[1]), block(w, a, 2));
            case "shear" -> {
                Player p = player(a[1]);
                Entity target = null;
                // The nearest entity that is not a player, inside an 8-block box around the
                // player. With strict <, the first one found wins a tie.
                for (Entity e : p.getNearbyEntities(8, 8, 8))
                    if (!(e instanceof Player) && (target == null
                            || e.getLocation().distance(p.getLocation()) < target.getLocation().distance(p.getLocation()))) target = e;
                if (target == null) out("[error] nothing to shear near " + p.getName());
                else cancelled(Actions.shear(p, target), t);
            }
            case "explode" -> Actions.explode(new Location(w, d(a[1]), d(a[2]), d(a[3])), (float) d(a[4]));
            case "block" -> {
                Block b = block(w, a, 1);
                out("[block] " + b.getX() + " " + b.getY() + " " + b.getZ() + ": " + b.getType() + " " + b.getBlockData());
            }
            case "entities" -> {
                for (World world : server.worlds())
                    for (Entity e : world.getEntities()) out("[entity] " + e);
            }
            case "papi" -> {
                Player p = server.player(a[1]);
                // A name that is not online falls back to the server's offline player for that
                // name.
                out("[papi] " + PlaceholderAPI.setPlaceholders(p != null ? p : Bukkit.getOfflinePlayer(a[1]), rest(t, 2)));
            }
            case "region" -> {
                // The region runs from the corner (x1, y1, z1) to the corner (x2, y2, z2).
                Regions.define(a[1], w, d(a[2]), d(a[3]), d(a[4]), d(a[5]), d(a[6]), d(a[7]));
                out("[region] " + a[1] + " defined");
            }
            case "help" -> out("""
                    /<command> (console) | <name>: /<command> | tab <name> /<partial> | join <name> [op] | quit <name>
                    click <name> <slot> [right] [shift] | drag <name> | close <name> | chat <name> <text> | tick <n>
                    tp <name> <x> <y> <z> [yaw] [pitch] | sneak <name> | hand <name> <item> | inv <name>
                    use <name> [<x> <y> <z>] | place <name> <x> <y> <z> <material> | break <name> <x> <y> <z>
                    drop <name> | eat <name> | snowball <shooter> <victim> | buildsnowman <name> <x> <y> <z> | shear <name>
                    explode <x> <y> <z> <radius> | block <x> <y> <z> | entities | papi <name> <text>
                    region <id> <x1> <y1> <z1> <x2> <y2> <z2> | stop""");
            default -> out("[error] unknown line, try 'help': " + t);
        }
        return true;
    }

    private Player player(String name) {
        Player p = server.player(name);
        // This is thrown as a RuntimeException so that line() reports it as an error.
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private static double d(String s) { return Double.parseDouble(s); }

    private static Block block(World w, String[] a, int i) {
        // floor rounds toward negative infinity, so -0.5 becomes block -1, while an int cast alone
        // would give 0.
        return w.getBlockAt((int) Math.floor(d(a[i])), (int) Math.floor(d(a[i + 1])), (int) Math.floor(d(a[i + 2])));
    }

    private static boolean has(String[] a, String word) {
        for (String s : a) if (s.equalsIgnoreCase(word)) return true;
        return false;
    }

    /** The line after its first n words (trailing spaces kept, for tab completion). */
    private static String rest(String line, int n) {
        // Each pass skips the spaces and then one word, leaving i on the space after word n.
        // substring(i + 1) drops only that one space. For example, rest("tab Bob /kal ", 2) stops
        // at index 7 and returns "/kal ". When the line ends right at word n, the result is "".
        int i = 0;
        for (int k = 0; k < n; k++) {
            while (i < line.length() && line.charAt(i) == ' ') i++;
            while (i < line.length() && line.charAt(i) != ' ') i++;
        }
        return i < line.length() ? line.substring(i + 1) : "";
    }

    private void print(String title, Inventory inv) {
        out("[inv] " + title + ":");
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack it = inv.getItem(i);
            if (it != null && it.getType() != Material.AIR) out("  " + i + ": " + ChatColor.stripColor(it.toString()));
        }
    }

    private static void cancelled(boolean done, String line) {
        // Prints only when the action reported false.
        if (!done) out("[" + line.trim() + "] event cancelled or nothing to do");
    }

    private static void out(String s) { System.out.println(s); }

    /** Prints what was sent since the last call, and inventories newly opened. */
    void flush() {
        // The console inbox is shown first, then each online player's inbox and any newly opened
        // view.
        show(server.console().inbox, "console");
        for (Player p : server.online()) {
            show(p.inbox, p.getName());
            Inventory top = p.getOpenInventory().getTopInventory();
            // A closed view (null) differs from the stored inventory too, so closing updates the
            // record without printing. Reopening the same inventory later is then reported again.
            if (top != shownOpen.get(p)) {
                if (top != null) out("[" + p.getName() + "] sees inventory '" + ChatColor.stripColor(top.getTitle()) + "' (" + top.getSize() + " slots)");
                shownOpen.put(p, top);
            }
        }
    }

    private void show(Inbox in, String who) {
        // New counters start at zero, so the first flush for an inbox prints its whole history.
        int[] n = shown.computeIfAbsent(in, k -> new int[2]);
        n[0] = show(in.messages, n[0], "[" + who + "] ");
        n[1] = show(in.actionBars, n[1], "[" + who + " action bar] ");
    }

    private static int show(List<String> lines, int from, String prefix) {
        int size = lines.size();
        // Math.min keeps the start inside the list if it has shrunk. For example, with from = 3
        // and size = 5, entries 3 and 4 are printed and 5 becomes the new mark.
        for (int i = Math.min(from, size); i < size; i++) out(prefix + ChatColor.stripColor(lines.get(i)));
        return size;
    }
}
