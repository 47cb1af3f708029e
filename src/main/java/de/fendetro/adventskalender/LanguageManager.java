package de.fendetro.adventskalender;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * All state is static and filled by setup(). The getters need setup() to have run first, since cfg
 * is null before that.
 */
public class LanguageManager {

    private static YamlConfiguration cfg;
    private static String prefix;

    /**
     * Laedt die Sprachdatei gemaess {@code general.language} samt gebuendelten Defaults
     * und cached das globale Prefix.
     */
    public static void setup() {
        Adventskalender plugin = Adventskalender.getInstance();
        // Lowercasing comes before the check, so "EN" is accepted as "en".
        String lang = plugin.getConfig().getString("general.language", "de").toLowerCase();
        // Nur einfache Sprachcodes zulassen (schuetzt vor Pfad-Traversal im Dateinamen)
        if (!lang.matches("[a-z_]+")) lang = "de";
        String resName = "messages_" + lang + ".yml";
        File f = new File(plugin.getDataFolder(), resName);

        // Auf Deutsch zurueckfallen, wenn die Sprache weder lokal noch gebuendelt existiert
        if (!f.exists() && plugin.getResource(resName) == null) {
            plugin.getLogger().warning("Sprachdatei '" + resName + "' existiert nicht - nutze 'de'.");
            resName = "messages_de.yml";
            f = new File(plugin.getDataFolder(), resName);
        }
        // The bundled file is copied only when no local file exists, so local edits are never
        // overwritten.
        if (!f.exists()) plugin.saveResource(resName, false);
        cfg = YamlConfiguration.loadConfiguration(f);

        // gebuendelte Defaults, damit fehlende Keys nicht leer bleiben
        try (InputStream in = plugin.getResource(resName)) {
            if (in != null) {
                cfg.setDefaults(YamlConfiguration.loadConfiguration(
                        new InputStreamReader(in, StandardCharsets.UTF_8)));
            }
        } catch (IOException ignored) {}

        // The prefix is read once. A changed prefix only takes effect after setup() runs again.
        prefix = ChatColor.translateAlternateColorCodes('&', cfg.getString("prefix", "&6[Advent] "));
    }

    /**
     * Holt einen Text mit uebersetzten {@code &}-Farbcodes, ohne Prefix.
     * Fehlt der Key, wird eine sichtbare Fehlermeldung geliefert statt {@code null}.
     */
    public static String getString(String path) {
        String s = cfg.getString(path);
        // A missing key yields a visible red marker naming the path, never null.
        return s == null ? "§cKey error: " + path
                : ChatColor.translateAlternateColorCodes('&', s);
    }

    /** Prueft, ob der Key existiert. */
    public static boolean has(String path) { return cfg.contains(path); }

    /** Nachricht mit globalem Prefix. */
    public static String getMessage(String path) { return prefix + getString(path); }

    /**
     * Nachricht mit dem Prefix unter {@code prefixKey}, falls vorhanden; sonst mit dem globalen Prefix.
     */
    public static String getMessage(String path, String prefixKey) {
        return prefixOf(prefixKey) + getString(path);
    }

    /**
     * Nicht-Advent-Events nutzen {@code events.<id>.prefix}, Advent (oder {@code null}) das globale Prefix.
     */
    public static String getMessage(String path, CalendarEvent event) {
        // Advent and a null event both use the global prefix. Other events look for their own
        // prefix key.
        return getMessage(path, (event == null || event.isAdvent()) ? null
                : "events." + event.getId() + ".prefix");
    }

    private static String prefixOf(String prefixKey) {
        // Falls back to the cached global prefix when no key is given or the key does not exist.
        if (prefixKey != null && cfg.contains(prefixKey)) {
            return ChatColor.translateAlternateColorCodes('&', cfg.getString(prefixKey, ""));
        }
        return prefix;
    }

    /** Liste mit uebersetzten {@code &}-Farbcodes. */
    public static List<String> getStringList(String path) {
        return cfg.getStringList(path).stream()
                .map(s -> ChatColor.translateAlternateColorCodes('&', s))
                .collect(Collectors.toList());
    }
}
