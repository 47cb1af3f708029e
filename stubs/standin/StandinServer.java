// Stand-in server (not part of the plugin): the plain host that loads the plugin for tests and the start command.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * One running server: world "world", the plugin from plugin.yml on the classpath (data folder
 * runDir/plugins/<name>/), the present plugins PlaceholderAPI and WorldGuard, players, commands,
 * chat, ticks. Players who joined are kept in runDir/players.yml, so they stay known after a restart.
 */
public final class StandinServer extends Server {

    private static volatile StandinServer current;

    private final File runDir;
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final PluginManager plugins = new PluginManager(this::log);
    private final BukkitScheduler scheduler = new BukkitScheduler(this::log);
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final List<Player> online = new CopyOnWriteArrayList<>();
    private final Map<String, UUID> known = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final List<BossBar> bossBars = new CopyOnWriteArrayList<>();
    private final Map<NamespacedKey, Recipe> recipes = new ConcurrentHashMap<>();
    private JavaPlugin plugin;

    private StandinServer(File runDir) { this.runDir = runDir; }

    /** The running server, null before start. */
    public static StandinServer get() { return current; }

    /** Starts a server in runDir and enables the plugin named by plugin.yml on the classpath. */
    public static StandinServer start(File runDir) {
        StandinServer prev = current, s = new StandinServer(runDir);
        current = s;
        PlaceholderAPI.unregisterAll();
        runDir.mkdirs();
        if (prev != null && prev.runDir.equals(runDir)) {
            // A restart keeps the worlds with their blocks and persistent entities, as a world folder does.
            for (World w : prev.worlds) {
                for (Entity e : w.getEntities()) if (!e.isPersistent()) w.removeEntity(e);
                s.worlds.add(w);
            }
        } else s.worlds.add(new World("world"));
        s.plugins.addPlugin(new Present("PlaceholderAPI"));
        s.plugins.addPlugin(new Present("WorldGuard"));
        YamlConfiguration players = YamlConfiguration.loadConfiguration(s.playersFile());
        for (String k : players.getKeys(false)) s.known.put(k.toLowerCase(), UUID.fromString(players.getString(k)));
        s.loadPlugin();
        return s;
    }

    /**
     * Before start: writes path=value settings into plugins/<name>/<file> of runDir, starting from
     * the file already there or the jar's copy (as saveDefaultConfig would make it).
     */
    public static void preset(File runDir, String file, Map<String, ?> values) {
        ClassLoader cl = StandinServer.class.getClassLoader();
        try (InputStream desc = cl.getResourceAsStream("plugin.yml")) {
            File target = new File(runDir, "plugins/" + new PluginDescriptionFile(desc).getName() + "/" + file);
            YamlConfiguration cfg = new YamlConfiguration();
            if (target.exists()) cfg = YamlConfiguration.loadConfiguration(target);
            else try (InputStream in = cl.getResourceAsStream(file)) {
                if (in != null) cfg.loadFromString(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            }
            for (Map.Entry<String, ?> e : values.entrySet()) cfg.set(e.getKey(), e.getValue());
            target.getParentFile().mkdirs();
            cfg.save(target);
        } catch (Exception e) {
            throw new IllegalStateException("cannot preset " + file, e);
        }
    }

    private void loadPlugin() {
        ClassLoader cl = StandinServer.class.getClassLoader();
        PluginDescriptionFile desc;
        try (InputStream in = cl.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("plugin.yml not found on the classpath");
            desc = new PluginDescriptionFile(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        try {
            plugin = (JavaPlugin) Class.forName(desc.getMain(), true, cl).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + desc.getMain(), e);
        }
        plugin.init(this, desc, new File(runDir, "plugins/" + desc.getName()), cl);
        desc.getCommands().forEach((name, c) -> {
            List<String> aliases = PluginDescriptionFile.strings(c.get("aliases"));
            PluginCommand cmd = new PluginCommand(name, str(c.get("permission")), str(c.get("usage")), plugin);
            List<String> labels = new ArrayList<>(aliases);
            labels.add(0, name);
            for (String l : labels) {
                commands.putIfAbsent(l.toLowerCase(), cmd);
                commands.putIfAbsent(desc.getName().toLowerCase() + ":" + l.toLowerCase(), cmd);
            }
        });
        desc.getPermissions().forEach((name, p) -> permissionDefaults.put(name, p.get("default") == null ? "op" : String.valueOf(p.get("default"))));
        plugins.addPlugin(plugin);
        log("Enabling " + desc.getFullName());
        plugin.setEnabled(true);
    }

    private static String str(Object o) { return o == null ? null : String.valueOf(o); }

    /** A plugin that is only present (PlaceholderAPI, WorldGuard: their APIs are stand-ins in stubs/). */
    private record Present(String getName) implements Plugin {
        @Override public boolean isEnabled() { return true; }
    }

    /** Disables the plugin and cancels its tasks, as a server shutdown does. */
    public void stop() {
        if (plugin == null) return;
        log("Disabling " + plugin.getDescription().getFullName());
        try {
            plugin.setEnabled(false);
        } finally {
            scheduler.cancelTasks(plugin);
            plugins.unregisterAll(plugin);
        }
    }

    // --- what the plugin reaches through Bukkit / getServer() ---

    @Override public PluginManager getPluginManager() { return plugins; }

    public BukkitScheduler getScheduler() { return scheduler; }

    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }

    public ConsoleCommandSender console() { return console; }

    public World world() { return worlds.get(0); }

    public World world(String name) {
        for (World w : worlds) if (w.getName().equals(name)) return w;
        return null;
    }

    public List<World> worlds() { return worlds; }

    /** Adds another (flat) world, e.g. one the config excludes. */
    public World createWorld(String name) {
        World w = world(name);
        if (w == null) worlds.add(w = new World(name));
        return w;
    }

    public Collection<Player> online() { return List.copyOf(online); }

    public Player player(String name) {
        for (Player p : online) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public List<BossBar> bossBars() { return bossBars; }

    public Map<NamespacedKey, Recipe> recipes() { return recipes; }

    public boolean addRecipe(Recipe recipe) {
        NamespacedKey key = ((Keyed) recipe).getKey();
        if (recipes.putIfAbsent(key, recipe) != null) throw new IllegalStateException("Duplicate recipe ignored with ID " + key);
        return true;
    }

    public List<String> log() { return log; }

    public void log(String line) {
        log.add(line);
        System.out.println(line);
    }

    /** plugin.yml default: true -> everyone, op -> ops, not op -> others, false -> nobody; undeclared -> ops. */
    public boolean permissionDefault(String permission, boolean op) {
        String d = permissionDefaults.getOrDefault(permission, "op").toLowerCase();
        return switch (d) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op" -> !op;
            default -> op;
        };
    }

    // --- players ---

    private File playersFile() { return new File(runDir, "players.yml"); }

    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public boolean hasPlayedBefore(UUID id) { return known.containsValue(id); }

    /** A player joins (and is op or not): PlayerJoinEvent, join message to everyone. */
    public Player join(String name, boolean op) {
        if (player(name) != null) throw new IllegalStateException(name + " is already online");
        UUID id = known.getOrDefault(name.toLowerCase(), offlineId(name));
        Player p = new Player(name, id, world());
        p.setOp(op);
        p.teleport(world().getSpawnLocation());
        online.add(p);
        PlayerJoinEvent e = callEvent(new PlayerJoinEvent(p, "§e" + name + " joined the game"));
        if (e.getJoinMessage() != null) broadcast(e.getJoinMessage());
        if (known.put(name.toLowerCase(), id) == null) {
            YamlConfiguration y = YamlConfiguration.loadConfiguration(playersFile());
            y.set(name, id.toString());
            try {
                y.save(playersFile());
            } catch (IOException ex) {
                log("[WARNING] cannot save " + playersFile() + ": " + ex);
            }
        }
        return p;
    }

    /** A player leaves: the open inventory is closed (InventoryCloseEvent), quit message to everyone. */
    public void quit(Player p) {
        p.closeInventory();
        online.remove(p);
        broadcast("§e" + p.getName() + " left the game");
    }

    /** Online player of that name, else a known one (played before), else an unknown one. */
    public OfflinePlayer offlinePlayer(String name) {
        Player p = player(name);
        if (p != null) return p;
        UUID id = known.get(name.toLowerCase());
        return new Offline(id != null ? id : offlineId(name), name);
    }

    private record Offline(UUID getUniqueId, String getName) implements OfflinePlayer { }

    public int broadcast(String message) {
        for (Player p : online) p.sendMessage(message);
        console.sendMessage(message);
        return online.size();
    }

    /** A player chats: AsyncPlayerChatEvent; not cancelled, "<name> text" goes to the recipients. */
    public void chat(Player p, String text) {
        AsyncPlayerChatEvent e = callEvent(new AsyncPlayerChatEvent(p, text, new LinkedHashSet<>(online)));
        if (e.isCancelled()) return;
        String line = String.format(e.getFormat(), p.getName(), e.getMessage());
        for (Player r : e.getRecipients()) r.sendMessage(line);
        log(line);
    }

    // --- commands ---

    /** Runs a command line (with or without '/') as the sender, as typed in chat or the console. */
    public boolean command(CommandSender sender, String line) {
        String l = line.startsWith("/") ? line.substring(1) : line;
        log(sender.getName() + " issued server command: /" + l);
        String[] parts = l.split(" ");
        PluginCommand cmd = getPluginCommand(parts[0]);
        if (cmd == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return cmd.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException e) {
            log("[SEVERE] Unhandled exception executing command '" + l + "' in plugin " + plugin.getName() + ": " + e);
            e.printStackTrace();
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /** Completions for a partly typed line: command labels, or what the command's completer gives. */
    public List<String> tab(CommandSender sender, String partialLine) {
        String l = partialLine.startsWith("/") ? partialLine.substring(1) : partialLine;
        int sp = l.indexOf(' ');
        if (sp < 0) {
            TreeSet<String> labels = new TreeSet<>();
            commands.forEach((label, c) -> {
                if (label.startsWith(l.toLowerCase()) && (c.getPermission() == null || sender.hasPermission(c.getPermission()))) labels.add(label);
            });
            return new ArrayList<>(labels);
        }
        PluginCommand cmd = getPluginCommand(l.substring(0, sp));
        if (cmd == null || (cmd.getPermission() != null && !sender.hasPermission(cmd.getPermission()))) return List.of();
        List<String> out = cmd.tabComplete(sender, l.substring(0, sp), l.substring(sp + 1).split(" ", -1));
        return out == null ? List.of() : out;
    }

    // --- events and ticks ---

    public <T extends Event> T callEvent(T event) {
        plugins.callEvent(event);
        return event;
    }

    public long currentTick() { return scheduler.currentTick(); }

    /**
     * Runs n ticks. Before each one, waits (up to 10 s) until running async tasks are done, so the
     * main-thread work they hand back with runTask runs in that tick.
     */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            if (!scheduler.awaitAsync(10_000)) log("[WARNING] async tasks still running after 10 s");
            for (World w : worlds) w.tick();
            scheduler.tick();
        }
    }
}
