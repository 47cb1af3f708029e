/*
 * Holds the single Christmas add-on instance that builds, starts, reloads and shuts down every
 * feature manager and gives them config, messages and shared helpers. enable loads christmas.yml
 * before any manager is built, then creates all managers, loads or starts each one, starts the
 * snow task, and registers the optional PlaceholderAPI expansion, the commands and the listener.
 * disable and reload return at once until enable has run; reload re-reads config and messages and
 * restarts the config-driven tasks. Message lookups try the language file, then christmas.yml,
 * then a visible "Missing" marker. String item specs are turned into ItemStacks so that costs can
 * be checked and taken.
 */
package de.fendetro.adventskalender.christmas;

import de.fendetro.adventskalender.Adventskalender;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;
import org.bukkit.scheduler.BukkitTask;

/**
 * Zentrale Klasse des Christmas-Addons: Konfiguration, Nachrichten
 * (christmas_messages_<sprache>.yml), Platzhalter und der dekorative
 * Schneefall.
 */
public final class ChristmasManager {

    /**
     * Set by enable and cleared by disable, so get() returns null outside that window and
     * parseItem then reads every spec as a plain material.
     */
    private static ChristmasManager instance;
    public static final Random RANDOM = new Random();

    private final Adventskalender plugin;
    private YamlConfiguration cfg;
    /**
     * Player data key for snow: byte 0 means on, any other byte means off, and no entry means the
     * snow.default-on setting applies.
     */
    private final NamespacedKey snowOffKey;
    /**
     * The running particle timer; startSnow cancels it before making a new one, so a reload never
     * leaves two timers running.
     */
    private BukkitTask snowTask;

    private SantaEvent santa;
    private CrackerManager crackers;
    private MagicTreeManager trees;
    private SnowmanManager snowmen;
    private CookieManager cookies;
    private CountdownManager countdown;
    private WichtelnManager wichteln;
    private WreathManager wreaths;
    private SnowballGame snowball;
    private DecoManager deco;
    private LoginStreakManager streaks;
    private GreetingManager greetings;
    private StockingManager stockings;
    private HatManager hats;
    private QuizManager quiz;
    private WishManager wishes;
    private MarketManager market;
    private PortalManager portals;

    /**
     * Null until loadMessages first runs; raw and rawList check for that and fall back to
     * christmas.yml.
     */
    private YamlConfiguration msgs;

    private ChristmasManager(Adventskalender plugin) {
        this.plugin = plugin;
        this.snowOffKey = new NamespacedKey(plugin, "snow_off");
    }

    /**
     * Construction and start-up are two passes: all managers exist before the first load/start
     * call, so a manager that reaches another through the getters during loading finds it set.
     */
    public static void enable(Adventskalender plugin) {
        instance = new ChristmasManager(plugin);
        instance.loadConfig();
        instance.santa = new SantaEvent(instance);
        instance.crackers = new CrackerManager(instance);
        instance.trees = new MagicTreeManager(instance);
        instance.snowmen = new SnowmanManager(instance);
        instance.loadMessages();
        instance.cookies = new CookieManager(instance);
        instance.countdown = new CountdownManager(instance);
        instance.wichteln = new WichtelnManager(instance);
        instance.wreaths = new WreathManager(instance);
        instance.snowball = new SnowballGame(instance);
        instance.deco = new DecoManager(instance);
        instance.streaks = new LoginStreakManager(instance);
        instance.greetings = new GreetingManager(instance);
        instance.stockings = new StockingManager(instance);
        instance.hats = new HatManager(instance);
        instance.quiz = new QuizManager(instance);
        instance.wishes = new WishManager(instance);
        instance.market = new MarketManager(instance);
        instance.portals = new PortalManager(instance);
        // Second pass: every manager is built, so loading saved data and starting timers can use
        // any getter.
        instance.crackers.reload();
        instance.trees.load();
        instance.snowmen.start();
        instance.countdown.start();
        instance.wichteln.load();
        instance.wreaths.load();
        instance.snowball.load();
        instance.streaks.load();
        instance.greetings.start();
        instance.stockings.load();
        instance.quiz.start();
        instance.wishes.load();
        instance.market.load();
        instance.portals.load();
        instance.startSnow();
        // PlaceholderAPI is optional; catching Throwable also covers linkage errors from its
        // classes, so a failed registration only logs a warning and enabling goes on.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            try {
                new XmasExpansion(instance).register();
            } catch (Throwable t) {
                plugin.getLogger().warning("PlaceholderAPI-Platzhalter (xmas) konnten nicht registriert werden: " + t);
            }
        }

        ChristmasCommand cmd = new ChristmasCommand(instance);
        // One ChristmasCommand object handles execution and tab completion for both /christmas and
        // /cracker.
        plugin.getCommand("christmas").setExecutor(cmd);
        plugin.getCommand("christmas").setTabCompleter(cmd);
        plugin.getCommand("cracker").setExecutor(cmd);
        plugin.getCommand("cracker").setTabCompleter(cmd);
        plugin.getServer().getPluginManager().registerEvents(new ChristmasListener(instance), plugin);
    }

    public static void disable() {
        if (instance == null) {
            return;
        }
        // Persisting managers save before their tasks stop, and the snow timer is cancelled last
        // before the singleton is cleared.
        instance.santa.stop(false);
        instance.trees.save();
        instance.trees.shutdown();
        instance.snowmen.stop();
        instance.countdown.stop();
        instance.wichteln.save();
        instance.wreaths.stop();
        instance.snowball.shutdown();
        instance.streaks.save();
        instance.greetings.stop();
        instance.stockings.stop();
        instance.quiz.stop();
        instance.portals.stop();
        if (instance.snowTask != null) {
            instance.snowTask.cancel();
        }
        // With the singleton cleared, get() returns null, and reload and a second disable return
        // immediately.
        instance = null;
    }

    public static void reload() {
        if (instance == null) {
            return;
        }
        // Only config-driven parts are refreshed; saved manager data is not reloaded.
        // countdown.start stops its previous task itself, and startSnow cancels the old snow
        // timer.
        instance.loadConfig();
        instance.loadMessages();
        instance.crackers.reload();
        instance.countdown.start();
        instance.quiz.start();
        instance.market.refreshAll();
        instance.startSnow(); // Task mit geaenderten Werten neu anlegen
    }

    public static ChristmasManager get() {
        return instance;
    }

    private void loadConfig() {
        File f = new File(plugin.getDataFolder(), "christmas.yml");
        if (!f.exists()) {
            // saveResource with false never overwrites an existing file, so server edits survive;
            // the bundled copy is only written when the file is missing.
            plugin.saveResource("christmas.yml", false);
        }
        this.cfg = YamlConfiguration.loadConfiguration(f);
        // The bundled christmas.yml becomes the defaults, so keys missing from the server file
        // read the jar values. A read error is ignored, leaving no defaults.
        try (InputStream in = plugin.getResource("christmas.yml")) {
            if (in != null) {
                cfg.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
            }
        } catch (IOException ignored) {
        }
    }

    public Adventskalender plugin() { return plugin; }
    public YamlConfiguration cfg() { return cfg; }
    public SantaEvent santa() { return santa; }
    public CrackerManager crackers() { return crackers; }
    public MagicTreeManager trees() { return trees; }
    public SnowmanManager snowmen() { return snowmen; }
    public CookieManager cookies() { return cookies; }
    public CountdownManager countdown() { return countdown; }
    public WichtelnManager wichteln() { return wichteln; }
    public WreathManager wreaths() { return wreaths; }
    public SnowballGame snowball() { return snowball; }
    public DecoManager deco() { return deco; }
    public LoginStreakManager streaks() { return streaks; }
    public GreetingManager greetings() { return greetings; }
    public StockingManager stockings() { return stockings; }
    public HatManager hats() { return hats; }
    public QuizManager quiz() { return quiz; }
    public WishManager wishes() { return wishes; }
    public MarketManager market() { return market; }
    public PortalManager portals() { return portals; }

    /** true, wenn der Block zu einem Christmas-System gehoert. */
    public boolean isProtected(Block b) {
        // A block counts as protected as soon as any one of the four managers claims it; the check
        // stops at the first match.
        return trees.isProtected(b) || wreaths.isProtected(b)
                || portals.isProtected(b) || stockings.isProtected(b);
    }

    // --- Nachrichten aus christmas_messages_<sprache>.yml -------------------

    private void loadMessages() {
        // The language code is lowercased, and anything but letters and underscores (e.g. "en-us")
        // falls back to "de", so the value can only form a plain resource file name.
        String lang = plugin.getConfig().getString("general.language", "de").toLowerCase();
        if (!lang.matches("[a-z_]+")) {
            lang = "de";
        }
        String res = "christmas_messages_" + lang + ".yml";
        // If the jar has no file for that language, German is used. The file is copied to the data
        // folder once and then loaded with the bundled copy as defaults, as in loadConfig.
        if (plugin.getResource(res) == null) {
            res = "christmas_messages_de.yml"; // unbekannte Sprache -> Deutsch
        }
        File f = new File(plugin.getDataFolder(), res);
        if (!f.exists()) {
            plugin.saveResource(res, false);
        }
        msgs = YamlConfiguration.loadConfiguration(f);
        try (InputStream in = plugin.getResource(res)) {
            if (in != null) {
                msgs.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
            }
        } catch (IOException ignored) {
        }
    }

    /** Roher String aus den Nachrichten (Fallback auf christmas.yml, dann
     *  Platzhalter-Text) mit &-Codes. */
    public String raw(String key) {
        // Lookup order: language file, then christmas.yml, then a red "Missing: key" text. & codes
        // are translated in every case.
        String s = msgs == null ? null : msgs.getString("messages." + key);
        if (s == null) {
            s = cfg.getString("messages." + key);
        }
        return color(s != null ? s : "&cMissing: " + key);
    }

    public List<String> rawList(String key) {
        // The fallback depends only on emptiness, so an empty list in the language file still
        // falls through to the christmas.yml list.
        List<String> l = msgs == null ? List.of() : msgs.getStringList("messages." + key);
        if (l.isEmpty()) {
            l = cfg.getStringList("messages." + key);
        }
        List<String> out = new ArrayList<>();
        for (String s : l) {
            out.add(color(s));
        }
        return out;
    }

    /** Nachricht mit Prefix und Platzhaltern (Key-Value-Paare). */
    public String msg(String key, String... replacements) {
        String s = raw(key);
        // Replacements come in pairs, e.g. ("%days%", "3"); an odd trailing element is ignored
        // because i + 1 must stay in range. Pairs run in order with String.replace, so text
        // inserted by one pair can be matched by a later key.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            s = s.replace(replacements[i], replacements[i + 1]);
        }
        // The prefix is added after substitution, so placeholders in the prefix itself are never
        // replaced.
        return raw("prefix") + s;
    }

    public String prefixed(String text) {
        return raw("prefix") + text;
    }

    // --- Hilfen --------------------------------------------------------------

    /** Dauer in Sekunden ("30", "90s", "15m", "2h"); -1 bei Unsinn. */
    public static int parseDuration(String s) {
        if (s == null || s.isBlank()) {
            return -1;
        }
        s = s.trim().toLowerCase();
        int mult = 1;
        // Only one trailing unit is read: "15m" gives 15 * 60 = 900, "2h" gives 7200, "90s" and
        // "30" give themselves. "1h30m" and a bare "m" fail to parse and give -1, and "-5" comes
        // back as -5.
        char last = s.charAt(s.length() - 1);
        if (last == 's' || last == 'm' || last == 'h') {
            mult = last == 'm' ? 60 : last == 'h' ? 3600 : 1;
            s = s.substring(0, s.length() - 1);
        }
        try {
            return Integer.parseInt(s) * mult;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static String color(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }

    /** Parst "cracker:<id>" / "cookie:<id>" / "crystal[:n]" / "present[:n]"
     *  oder ein beliebiges Material (optional ":anzahl"). */
    public static ItemStack parseItem(String spec) {
        if (spec == null) {
            return null;
        }
        // The spec is split at every colon, so parts[1] is either an id or an amount, and parts[2]
        // is the amount after an id.
        String[] parts = spec.trim().split(":");
        String head = parts[0].trim().toLowerCase();
        // Special prefixes only resolve while the manager is enabled; before that, "cookie" or
        // "present" are looked up as material names.
        ChristmasManager m = instance;
        if (m != null) {
            // A number after the colon is an amount: "COOKIE:4" is the material, not a cookie id.
            if ((head.equals("cracker") || head.equals("cookie")) && parts.length > 1 && toInt(parts[1], -1) < 0) {
                // "cracker:gold:3" becomes crackers.create("gold", 3), and a missing or
                // non-numeric third part gives 1. The cookie branch returns null for an unknown
                // id, which hasAll and takeAll skip.
                int amount = parts.length > 2 ? toInt(parts[2], 1) : 1;
                return head.equals("cracker")
                        ? m.crackers.create(parts[1].trim(), amount)
                        : m.cookies.create(parts[1].trim(), amount);
            }
            if (head.equals("crystal")) {
                // "crystal" gives one item and "crystal:5" gives five; a non-numeric count gives
                // 1.
                return m.trees.crystal(parts.length > 1 ? toInt(parts[1], 1) : 1);
            }
            if (head.equals("present")) {
                return m.presentHead(parts.length > 1 ? toInt(parts[1], 1) : 1);
            }
        }
        // "diamond:3" yields three diamonds. The amount is at least 1, and unknown names,
        // non-items and air give null.
        Material mat = Material.matchMaterial(parts[0].trim());
        if (mat == null || !mat.isItem() || mat.isAir()) {
            return null;
        }
        return new ItemStack(mat, Math.max(1, parts.length > 1 ? toInt(parts[1], 1) : 1));
    }

    /** Geschenk-Kopf ("present") aus der Skin-Liste. */
    ItemStack presentHead(int amount) {
        // Picks a random texture URL from magic-tree.presents. An empty list or missing skull meta
        // returns a plain head. The profile UUID is name-based on the URL bytes, so the same URL
        // always gives the same profile id.
        ItemStack it = new ItemStack(Material.PLAYER_HEAD, Math.max(1, amount));
        List<String> skins = cfg.getStringList("magic-tree.presents");
        if (skins.isEmpty()) {
            return it;
        }
        SkullMeta meta = (SkullMeta) it.getItemMeta();
        if (meta == null) {
            return it;
        }
        String url = skins.get(RANDOM.nextInt(skins.size()));
        try {
            PlayerProfile prof = Bukkit.createPlayerProfile(UUID.nameUUIDFromBytes(url.getBytes()), "present");
            PlayerTextures tex = prof.getTextures();
            tex.setSkin(new URL(url));
            prof.setTextures(tex);
            meta.setOwnerProfile(prof);
            // The display name is only set when the URL is well formed; a malformed URL leaves an
            // unnamed plain head.
            meta.setDisplayName(raw("present-name"));
            it.setItemMeta(meta);
        } catch (MalformedURLException ignored) {
            // ungueltige URL: einfacher Kopf bleibt
        }
        return it;
    }

    /**
     * Any text that is not a whole number after trimming returns def, which callers use to choose
     * a default or to test whether a part is numeric.
     */
    static int toInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** true, wenn der Spieler alle Kosten-Items besitzt. */
    public static boolean hasAll(Player p, List<String> cost) {
        // Specs that parse to null are skipped and so count as owned, and an empty cost list
        // returns true. Each item needs at least its parsed amount.
        for (String c : cost) {
            ItemStack it = parseItem(c);
            if (it != null && !p.getInventory().containsAtLeast(it, it.getAmount())) {
                return false;
            }
        }
        return true;
    }

    public static void takeAll(Player p, List<String> cost) {
        // Stock is not checked here; removeItem takes as many matching items as exist, so calling
        // hasAll first is what makes sure the full cost is paid.
        for (String c : cost) {
            ItemStack it = parseItem(c);
            if (it != null) {
                p.getInventory().removeItem(it);
            }
        }
    }

    // --- Schnee ---------------------------------------------------------------

    public boolean isSnowEnabledFor(Player p) {
        Byte off = p.getPersistentDataContainer().get(snowOffKey, PersistentDataType.BYTE);
        if (off != null) {
            return off == 0;
        }
        return cfg.getBoolean("snow.default-on", true);
    }

    /** @return der neue Zustand */
    public boolean toggleSnow(Player p) {
        // Flips the current effective state, including the config default, and stores it, so after
        // the first toggle the default no longer affects this player.
        boolean now = !isSnowEnabledFor(p);
        p.getPersistentDataContainer().set(snowOffKey, PersistentDataType.BYTE, (byte) (now ? 0 : 1));
        return now;
    }

    private void startSnow() {
        if (snowTask != null) {
            snowTask.cancel();
        }
        snowTask = null;
        // When snow is disabled the method returns with snowTask null, so nothing runs until a
        // later reload enables it.
        if (!cfg.getBoolean("snow.enable", true)) {
            return;
        }
        // Interval is at least 1 tick and level is clamped to 1..5; level 3 spawns 3 * 4 = 12
        // flakes per player per run.
        int interval = Math.max(1, cfg.getInt("snow.display-task-interval", 2));
        int level = Math.max(1, Math.min(5, cfg.getInt("snow.level", 3)));
        List<String> blocked = cfg.getStringList("snow.disable-in-worlds");
        // Region limiting only applies when WorldGuard is installed; otherwise snow shows in every
        // world not on the block list.
        boolean regionsOnly = cfg.getBoolean("snow.enable-only-in-regions", false)
                && Bukkit.getPluginManager().getPlugin("WorldGuard") != null;
        // These values are captured in the lambda once, so config changes reach the running task
        // only through reload, which rebuilds it.
        List<String> regions = cfg.getStringList("snow.regions");

        // The first run comes after 20 ticks, then one every interval ticks.
        snowTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                World w = p.getWorld();
                if (blocked.contains(w.getName()) || !isSnowEnabledFor(p)) {
                    continue;
                }
                Location loc = p.getLocation();
                if (regionsOnly && !WorldGuardHook.inAnyRegion(loc, regions)) {
                    continue;
                }
                for (int i = 0; i < level * 4; i++) {
                    // Flakes land within 10 blocks of the player horizontally and 2 to 9 blocks
                    // above. With count 0 the offsets act as a direction, so each flake drifts
                    // downward. Player.spawnParticle shows them only to that player.
                    double x = loc.getX() + (RANDOM.nextDouble() - 0.5) * 20;
                    double z = loc.getZ() + (RANDOM.nextDouble() - 0.5) * 20;
                    double y = loc.getY() + 2 + RANDOM.nextDouble() * 7;
                    p.spawnParticle(Particle.SNOWFLAKE, x, y, z, 0, 0, -0.15, 0, 1);
                }
            }
        }, 20L, interval);
    }
}
