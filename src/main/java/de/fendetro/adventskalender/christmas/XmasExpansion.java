/*
 * Answers PlaceholderAPI requests under the xmas identifier by mapping the lowercased parameter to
 * values from the shared manager's countdown, the advent calculation and the per-player tree,
 * snowball, streak and wichteln data. Player-independent names are resolved first, the rest need a
 * player.
 */
package de.fendetro.adventskalender.christmas;

import java.time.LocalDate;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;

/**
 * PlaceholderAPI-Expansion für die Platzhalter %xmas_...%.
 */
final class XmasExpansion extends PlaceholderExpansion {

    private final ChristmasManager mgr;

    XmasExpansion(ChristmasManager mgr) {
        this.mgr = mgr;
    }

    @Override public String getIdentifier() { return "xmas"; }
    @Override public String getAuthor()     { return "Nordlicht"; }
    @Override public String getVersion()    { return mgr.plugin().getDescription().getVersion(); }
    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads.
     */
    @Override public boolean persist()      { return true; }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Lowercasing makes names case-insensitive, so "Days_Left" matches days_left.
        switch (params.toLowerCase()) {
            case "days_left" -> { return String.valueOf(mgr.countdown().daysLeft()); }
            // Color codes are stripped, so the countdown comes back as plain text.
            case "countdown" -> { return ChatColor.stripColor(mgr.countdown().text()); }
            case "advent"    -> { return String.valueOf(
                    WreathManager.adventNumber(LocalDate.now(mgr.plugin().getZone()), mgr)); }
        }
        // Without a player, per-player names yield an empty string rather than null.
        if (player == null) return "";
        switch (params.toLowerCase()) {
            case "trees"           -> { return String.valueOf(mgr.trees().countOf(player.getUniqueId())); }
            case "snowball_points" -> { return String.valueOf(mgr.snowball().points(player.getUniqueId())); }
            case "snowball_rank"   -> { return String.valueOf(mgr.snowball().rank(player.getUniqueId())); }
            case "streak"          -> { return String.valueOf(mgr.streaks().streak(player.getUniqueId())); }
            case "streak_best"     -> { return String.valueOf(mgr.streaks().best(player.getUniqueId())); }
            case "wichteln"        -> { return mgr.wichteln().targetName(player.getUniqueId()); }
            // Null marks the name as unknown to PlaceholderAPI, which then leaves the placeholder
            // unchanged.
            default                -> { return null; }
        }
    }
}
