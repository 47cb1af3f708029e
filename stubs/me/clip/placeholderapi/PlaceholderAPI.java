// Stand-in for PlaceholderAPI, not part of the plugin.
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/** Registered expansions, and %identifier_params% replaced through them. */
public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() { }

    public static boolean register(PlaceholderExpansion expansion) {
        String id = expansion.getIdentifier();
        if (id == null || id.isEmpty()) return false;
        EXPANSIONS.put(id.toLowerCase(), expansion);
        if (standin.StandinServer.get() != null) standin.StandinServer.get().log("[PlaceholderAPI] expansion " + id + " registered");
        return true;
    }

    public static PlaceholderExpansion getExpansion(String identifier) { return EXPANSIONS.get(identifier.toLowerCase()); }

    public static void unregisterAll() { EXPANSIONS.clear(); }

    /** Unknown identifiers and null answers leave the placeholder as it is. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null) return null;
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion e = getExpansion(m.group(1));
            String value = e == null ? null : e.onRequest(player, m.group(2));
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
