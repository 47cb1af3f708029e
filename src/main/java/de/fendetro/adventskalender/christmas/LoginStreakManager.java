/*
 * Tracks each player's run of consecutive login days and best run in a UUID-keyed map, persisted
 * to streaks.yml through load and save. onJoin is the entry point: if the feature is enabled and
 * today falls inside the configured month-day window, it credits today at most once, advances or
 * resets the streak, saves the whole map at once, then schedules the rewards for the player's
 * position in the repeating cycle. streak and best read the same map and report 0 for unknown
 * players. load must run before the first join, or the empty map is saved over the file.
 */
package de.fendetro.adventskalender.christmas;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Taegliche Login-Streak-Belohnungen (standardmaessig im Dezember). Verpasst ein
 * Login einen Tag, faengt die Streak wieder bei 1 an. Die Belohnungen wiederholen
 * sich im konfigurierten Zyklus.
 */
public final class LoginStreakManager {

    private final ChristmasManager mgr;
    private final File file;

    /**
     * last is the last credited day, null for a fresh entry; streak is the current run and best
     * the highest run reached.
     */
    private static final class Data {
        LocalDate last;
        int streak, best;
    }

    private final Map<UUID, Data> data = new HashMap<>();

    LoginStreakManager(ChristmasManager mgr) {
        this.mgr = mgr;
        this.file = new File(mgr.plugin().getDataFolder(), "streaks.yml");
    }

    public int streak(UUID id) {
        Data d = data.get(id);
        return d == null ? 0 : d.streak;
    }

    public int best(UUID id) {
        Data d = data.get(id);
        return d == null ? 0 : d.best;
    }

    /**
     * Clears first so a reload drops players no longer in the file; a missing file or players
     * section leaves the map empty.
     */
    void load() {
        data.clear();
        if (!file.exists()) return;
        YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection s = y.getConfigurationSection("players");
        if (s == null) return;
        // Each key is a player UUID; an entry whose key is no UUID or whose date does not parse is
        // skipped, the rest still load, and missing numbers read as 0.
        for (String k : s.getKeys(false)) {
            try {
                Data d = new Data();
                String last = s.getString(k + ".last");
                d.last = last == null ? null : LocalDate.parse(last);
                d.streak = s.getInt(k + ".streak");
                d.best = s.getInt(k + ".best");
                data.put(UUID.fromString(k), d);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Builds a fresh document from the whole map and overwrites the file; a write failure is only
     * logged, so memory stays ahead of disk.
     */
    void save() {
        YamlConfiguration y = new YamlConfiguration();
        for (Map.Entry<UUID, Data> e : data.entrySet()) {
            String p = "players." + e.getKey();
            y.set(p + ".last", e.getValue().last == null ? null : e.getValue().last.toString());
            y.set(p + ".streak", e.getValue().streak);
            y.set(p + ".best", e.getValue().best);
        }
        try {
            y.save(file);
        } catch (IOException e) {
            mgr.plugin().getLogger().warning("streaks.yml konnte nicht gespeichert werden: " + e.getMessage());
        }
    }

    /**
     * Both bounds are MM-DD strings placed in today's year and checked inclusively, so with the
     * defaults December 31 passes and January 1 does not. Any parse or date error returns true, so
     * the streak then runs every day.
     */
    private boolean inWindow(LocalDate today) {
        try {
            String[] from = mgr.cfg().getString("login-streak.from", "12-01").split("-");
            String[] until = mgr.cfg().getString("login-streak.until", "12-31").split("-");
            LocalDate a = LocalDate.of(today.getYear(), Integer.parseInt(from[0].trim()), Integer.parseInt(from[1].trim()));
            LocalDate b = LocalDate.of(today.getYear(), Integer.parseInt(until[0].trim()), Integer.parseInt(until[1].trim()));
            return !today.isBefore(a) && !today.isAfter(b);
        } catch (Exception e) {
            return true;
        }
    }

    public void onJoin(Player p) {
        if (!mgr.cfg().getBoolean("login-streak.enable", true)) return;
        // The day boundary follows the zone returned by the plugin, not the server default.
        LocalDate today = LocalDate.now(mgr.plugin().getZone());
        if (!inWindow(today)) return;
        Data d = data.computeIfAbsent(p.getUniqueId(), k -> new Data());
        // A repeat join on the same day neither saves nor rewards.
        if (today.equals(d.last)) return; // heute schon vergeben
        // Counts on only when the last credited day is exactly yesterday: last day 3 with streak 3
        // and today day 4 gives 4, today day 6 gives 1; a null last also gives 1.
        d.streak = (d.last != null && d.last.plusDays(1).equals(today)) ? d.streak + 1 : 1;
        d.best = Math.max(d.best, d.streak);
        d.last = today;
        // Saved before the delayed reward so the credited day survives even if the player leaves
        // or the server stops first.
        save();
        // Clamped to at least 1 so the modulo below never divides by zero.
        int cycle = Math.max(1, mgr.cfg().getInt("login-streak.cycle", 7));
        // Maps the streak onto 1..cycle: with cycle 7, streak 7 gives 7, streak 8 gives 1, streak
        // 15 gives 1.
        final int day = ((d.streak - 1) % cycle) + 1;
        // Belohnung 5 Sekunden (100 Ticks) nach dem Join
        Bukkit.getScheduler().runTaskLater(mgr.plugin(), () -> {
            // A player who left during the delay gets nothing, although the day is already
            // counted.
            if (!p.isOnline()) return;
            // With no reward list for that cycle day, no items are given but the message is still
            // sent.
            for (Map<?, ?> reward : mgr.cfg().getMapList("login-streak.rewards." + day))
                ChristmasExtras.applyMap(p, reward);
            p.sendMessage(mgr.msg("streak-reward",
                    "%day%", String.valueOf(d.streak), "%cycle%", String.valueOf(day)));
        }, 100L);
    }
}
