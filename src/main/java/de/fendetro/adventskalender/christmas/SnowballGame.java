/*
 * Runs a timed snowball fight inside a stored cylindrical arena and scores hits per shooter. load
 * reads the arena from snowball.yml and starts a once-per-second refill task that tops up every
 * player inside the arena, but only while a round is active. start clears the scores and arms a
 * second once-per-second countdown task, which updates each arena player's action bar and calls
 * stop(true) when time runs out. onHit adds to the shared points and names maps, and ranking sorts
 * those points to drive the rank display, the top lists and the rewards for the first three
 * places.
 */
package de.fendetro.adventskalender.christmas;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/**
 * Schneeballschlacht-Event auf einer vom Admin gesetzten Arena.
 * Alle Spieler in der Arena bekommen automatisch Schneebälle (Auffüll-Task).
 * Pro Treffer gibt es Punkte, Punkte und Rang stehen in der Actionbar und die Top 3
 * bekommen Belohnungen.
 */
public final class SnowballGame {

    private final ChristmasManager mgr;
    private final File file;

    /**
     * Arena centre and horizontal radius; hasArena treats a null world or a radius of 0 as no
     * arena.
     */
    private String arenaWorld;
    private double ax, ay, az;
    private int radius;

    private boolean active;
    /**
     * Remaining seconds of the current round, decremented once per countdown run.
     */
    private int left;
    private BukkitTask task;
    private BukkitTask arenaTask;
    /**
     * Points per shooter UUID; only players who landed a counted hit have an entry, so only they
     * appear in rankings.
     */
    private final Map<UUID, Integer> points = new HashMap<>();
    /**
     * Name remembered at each hit, so the top lines can still list players who have gone offline.
     */
    private final Map<UUID, String> names = new HashMap<>();

    SnowballGame(ChristmasManager mgr) {
        this.mgr = mgr;
        this.file = new File(mgr.plugin().getDataFolder(), "snowball.yml");
    }

    public boolean isActive() { return active; }
    public boolean hasArena() { return arenaWorld != null && radius > 0; }

    void load() {
        // The refill task starts even when no file exists, because each run checks hasArena and
        // active itself, so an arena set later is picked up without restarting the task.
        startArenaTask();
        if (!file.exists()) return;
        YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
        arenaWorld = y.getString("arena.world");
        ax = y.getDouble("arena.x");
        ay = y.getDouble("arena.y");
        az = y.getDouble("arena.z");
        // A missing radius reads as 0, which makes hasArena false.
        radius = y.getInt("arena.radius", 0);
    }

    /** Setzt die Arena am Standpunkt. */
    public void setArena(Location center, int r) {
        this.arenaWorld = center.getWorld().getName();
        this.ax = center.getX();
        this.ay = center.getY();
        this.az = center.getZ();
        // Radii below 3 are raised to 3, and every call rewrites the file with only the arena
        // keys.
        this.radius = Math.max(3, r);
        YamlConfiguration y = new YamlConfiguration();
        y.set("arena.world", arenaWorld);
        y.set("arena.x", ax);
        y.set("arena.y", ay);
        y.set("arena.z", az);
        y.set("arena.radius", radius);
        try {
            y.save(file);
        } catch (IOException e) {
            mgr.plugin().getLogger().warning("snowball.yml konnte nicht gespeichert werden: " + e.getMessage());
        }
    }

    /** Sorgt dafür, dass alle Spieler in der Arena Schneebälle haben. */
    private void startArenaTask() {
        // Cancelling the previous timer keeps repeated load calls from stacking refill tasks.
        if (arenaTask != null) arenaTask.cancel();
        arenaTask = Bukkit.getScheduler().runTaskTimer(mgr.plugin(), () -> {
            if (!hasArena()) return;
            if (!active) return;
            int refill = Math.max(1, mgr.cfg().getInt("snowball.refill-amount", 16));
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (!inArena(p)) continue;
                refill(p, refill);
            }
        }, 20L, 20L);
    }

    void shutdown() {
        stop(false);
        if (arenaTask != null) arenaTask.cancel();
        arenaTask = null;
    }

    public boolean inArena(Player p) {
        if (!hasArena()) return false;
        World w = p.getWorld();
        if (!w.getName().equals(arenaWorld)) return false;
        double dx = p.getLocation().getX() - ax;
        double dz = p.getLocation().getZ() - az;
        // The horizontal check is a circle and the vertical one a band of 40 blocks above and
        // below the centre height. Example: radius 10, dx 6, dz 8 gives 36 + 64 = 100 <= 100, so
        // the player is inside.
        return dx * dx + dz * dz <= (double) radius * radius
                && Math.abs(p.getLocation().getY() - ay) <= 40;
    }

    public boolean start(int seconds) {
        if (active || !hasArena()) return false;
        points.clear();
        names.clear();
        active = true;
        // Rounds last at least 10 seconds, so start(5) runs for 10.
        left = Math.max(10, seconds);
        Bukkit.broadcastMessage(mgr.msg("sb-started",
                "%time%", SantaEvent.formatDuration(left),
                "%world%", arenaWorld,
                "%x%", String.valueOf((int) ax),
                "%z%", String.valueOf((int) az)));
        // direkt alle Spieler in der Arena ausrüsten
        int refill = Math.max(1, mgr.cfg().getInt("snowball.refill-amount", 16));
        // Equipping right away avoids waiting up to a second for the next refill task run.
        for (Player p : Bukkit.getOnlinePlayers()) if (inArena(p)) refill(p, refill);
        task = Bukkit.getScheduler().runTaskTimer(mgr.plugin(), () -> {
            // Runs every 20 ticks, so left counts seconds; the round ends on the run where it
            // reaches 0.
            left--;
            if (left <= 0) {
                stop(true);
                return;
            }
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (!inArena(p)) continue;
                // Players without a hit are not ranked; they come after everyone who scored.
                int rank = rank(p.getUniqueId());
                String text = mgr.raw("sb-actionbar")
                        .replace("%points%", String.valueOf(points(p.getUniqueId())))
                        .replace("%rank%", String.valueOf(rank > 0 ? rank : ranking().size() + 1))
                        .replace("%time%", String.valueOf(left));
                p.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(text));
            }
        }, 20L, 20L);
        return true;
    }

    /**
     * Tops the total across all stacks up to amount instead of adding a fixed count. Example: with
     * amount 16, holding 10 adds 6 and holding 20 adds nothing.
     */
    private void refill(Player p, int amount) {
        int have = 0;
        for (ItemStack it : p.getInventory().getContents()) {
            if (it != null && it.getType() == Material.SNOWBALL) have += it.getAmount();
        }
        if (have < amount) p.getInventory().addItem(new ItemStack(Material.SNOWBALL, amount - have));
    }

    public void stop(boolean announce) {
        // The countdown is cancelled before the active check, so calling stop twice or with no
        // round running does no harm; stop(false) skips the results and rewards.
        if (task != null) task.cancel();
        task = null;
        if (!active) return;
        active = false;
        if (!announce) return;

        List<Map.Entry<UUID, Integer>> top = ranking();
        Bukkit.broadcastMessage(mgr.msg("sb-ended"));
        // At most three places are announced, and fewer when fewer players scored.
        for (int i = 0; i < Math.min(3, top.size()); i++) {
            Map.Entry<UUID, Integer> e = top.get(i);
            Bukkit.broadcastMessage(mgr.prefixed(mgr.raw("sb-top-line")
                    .replace("%rank%", String.valueOf(i + 1))
                    .replace("%player%", names.getOrDefault(e.getKey(), "?"))
                    .replace("%points%", String.valueOf(e.getValue()))));
            Player winner = Bukkit.getPlayer(e.getKey());
            // Offline winners still get their line but no reward; rewards come from the map list
            // under snowball.rewards.<place>.
            if (winner != null) {
                for (Map<?, ?> reward : mgr.cfg().getMapList("snowball.rewards." + (i + 1))) {
                    ChristmasExtras.applyMap(winner, reward);
                }
                winner.sendMessage(mgr.msg("sb-reward", "%rank%", String.valueOf(i + 1)));
            }
        }
    }

    /** Treffer-Zählung. */
    public void onHit(Player shooter, Player victim) {
        // Self-hits don't count, and shooter and victim must both stand in the arena.
        if (!active || shooter.equals(victim)) return;
        if (!inArena(shooter) || !inArena(victim)) return;
        points.merge(shooter.getUniqueId(),
                Math.max(1, mgr.cfg().getInt("snowball.points-per-hit", 1)), Integer::sum);
        names.put(shooter.getUniqueId(), shooter.getName());
    }

    public int points(UUID id) { return points.getOrDefault(id, 0); }

    private List<Map.Entry<UUID, Integer>> ranking() {
        List<Map.Entry<UUID, Integer>> list = new ArrayList<>(points.entrySet());
        // Sorts by points in descending order; List.sort is stable, so ties keep the HashMap's
        // iteration order.
        list.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        return list;
    }

    public int rank(UUID id) {
        List<Map.Entry<UUID, Integer>> r = ranking();
        // Returns the 1-based position, or 0 for players without an entry.
        for (int i = 0; i < r.size(); i++) if (r.get(i).getKey().equals(id)) return i + 1;
        return 0;
    }

    public List<String> topLines(int n) {
        List<String> out = new ArrayList<>();
        List<Map.Entry<UUID, Integer>> r = ranking();
        // An n larger than the number of scorers simply yields all of them.
        for (int i = 0; i < Math.min(n, r.size()); i++) {
            out.add(mgr.prefixed(mgr.raw("sb-top-line")
                    .replace("%rank%", String.valueOf(i + 1))
                    .replace("%player%", names.getOrDefault(r.get(i).getKey(), "?"))
                    .replace("%points%", String.valueOf(r.get(i).getValue()))));
        }
        return out;
    }
}
