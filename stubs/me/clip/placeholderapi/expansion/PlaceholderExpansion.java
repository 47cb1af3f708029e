// Stand-in for PlaceholderAPI, not part of the plugin.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** A placeholder provider for %identifier_params%. */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() { return false; }

    /** Records this expansion under its identifier (a later one with the same id replaces it). */
    public boolean register() { return PlaceholderAPI.register(this); }

    /** Default: the online player (or null) handed to onPlaceholderRequest. */
    public String onRequest(OfflinePlayer player, String params) {
        Player online = player instanceof Player p ? p : player == null ? null : Bukkit.getPlayer(player.getUniqueId());
        return onPlaceholderRequest(online, params);
    }

    public String onPlaceholderRequest(Player player, String params) { return null; }
}
