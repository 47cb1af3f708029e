/*
 * Plugin entry point. onEnable stores the static instance first because other classes reach the
 * plugin through getInstance. It then loads events, language and data storage before initCache,
 * which reads the configured events. Next it registers the command and listener, starts the update
 * check whose callback sets the volatile fields read by the join handler, and enables the optional
 * expansion and the Christmas module. onDisable stops that module before closing the database
 * connection.
 */
package de.fendetro.adventskalender;

import de.fendetro.adventskalender.christmas.ChristmasManager;

import java.time.DateTimeException;
import java.time.ZoneId;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.plugin.java.JavaPlugin;

public final class Adventskalender extends JavaPlugin {

    private static Adventskalender instance;
    private NamespacedKey dataKey;

    private volatile boolean updateAvailable = false;
    private volatile String latestVersion = "";

    @Override
    public void onEnable() {
        instance = this;
        // Built from this plugin and a fixed name, so the key is the same on every start.
        dataKey = new NamespacedKey(this, "claimed_days_v2");

        saveDefaultConfig();
        reloadSettings();
        LanguageManager.setup();
        DataHandler.setup();
        AdventInventory.initCache();

        getCommand("adventskalender").setExecutor(new AdventCommand());
        getServer().getPluginManager().registerEvents(new AdventListener(), this);

        // The fields are volatile so that values written from the update check's callback thread
        // are seen by main-thread readers.
        new UpdateChecker(this, 130974).getVersion(latest -> {
            String current = getDescription().getVersion();
            if (isNewer(latest, current)) {
                updateAvailable = true;
                latestVersion = latest;
                getLogger().warning("Eine neue Version (" + latest + ") ist verfügbar!");
                getLogger().warning("Download: https://www.spigotmc.org/resources/130974/");
            } else {
                getLogger().info("Das Plugin ist auf dem neuesten Stand.");
            }
        });

        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new AdventCalendarExpansion().register();
        }

        ChristmasManager.enable(this);

        getLogger().info("Adventskalender erfolgreich gestartet!");
    }

    @Override
    public void onDisable() {
        ChristmasManager.disable();
        MySQLManager.close(); // Datenbankverbindung schliessen
    }

    public void reloadSettings() {
        EventManager.load();
    }

    /** Konfigurierte Zeitzone (general.timezone) oder die Server-Zeitzone als Fallback. */
    public ZoneId getZone() {
        // The empty default makes a missing setting fall back to the server zone. An invalid zone
        // logs a warning and falls back too.
        String tz = getConfig().getString("general.timezone", "");
        if (tz != null && !tz.isBlank()) {
            try {
                return ZoneId.of(tz.trim());
            } catch (DateTimeException e) {
                getLogger().warning("Ungültige Zeitzone '" + tz + "' in der config.yml - nutze Server-Zeitzone.");
            }
        }
        return ZoneId.systemDefault();
    }

    /** true, wenn remote eine echt hoehere numerische Version ist (z.B. 2.10.0 > 2.9.9). */
    private static boolean isNewer(String remote, String local) {
        // Compares dot-separated parts numerically and treats missing parts as 0. For "2.10.0"
        // against "2.9.9", 10 > 9 gives true; for "1.0" against "1.0.0", all parts are equal, so
        // the result is false.
        String[] r = remote.split("\\.");
        String[] l = local.split("\\.");
        for (int i = 0; i < Math.max(r.length, l.length); i++) {
            int a = part(r, i);
            int b = part(l, i);
            if (a != b) return a > b;
        }
        return false;
    }

    private static int part(String[] parts, int i) {
        if (i >= parts.length) return 0;
        // Strips non-digits, so "3-beta" becomes 3 and "beta" becomes 0.
        String digits = parts[i].replaceAll("[^0-9]", "");
        // length-Guard: mehr als 9 Ziffern wuerden Integer.parseInt ueberlaufen lassen (NumberFormatException)
        return (digits.isEmpty() || digits.length() > 9) ? 0 : Integer.parseInt(digits);
    }

    public static Adventskalender getInstance() { return instance; }
    public NamespacedKey getDataKey() { return dataKey; }
    public boolean isUpdateAvailable() { return updateAvailable; }
    public String getLatestVersion() { return latestVersion; }
}
