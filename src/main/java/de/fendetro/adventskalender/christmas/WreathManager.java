package de.fendetro.adventskalender.christmas;

import java.io.File;
import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.Candle;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.scheduler.BukkitTask;

/**
 * Adventskränze: ein Ring aus Fichtenlaub mit rotem Teppich in der Mitte und
 * vier Kerzen darüber, die je nach Adventssonntag (0–4) automatisch brennen.
 */
public final class WreathManager {

    /** Mitte des Kranzes, auf der Bodenebene. */
    private record Wreath(String world, int x, int y, int z) {}

    /** Kerzen-Slots relativ zur Mitte, in Reihenfolge des 1. bis 4. Advents. */
    private static final int[][] CANDLE_OFFSETS = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};

    /**
     * Candle colour for each slot, indexed like CANDLE_OFFSETS; slot 2 (third Advent) is pink, the
     * others purple.
     */
    private static final Material[] CANDLES = {
        Material.PURPLE_CANDLE, Material.PURPLE_CANDLE,
        Material.PINK_CANDLE, Material.PURPLE_CANDLE
    };

    private final ChristmasManager mgr;
    private final File file;
    private final List<Wreath> wreaths = new ArrayList<>();
    /** Alle geschützten Blöcke als "welt;x;y;z": Kranzebene und die Kerzenebene darüber. */
    private final Set<String> blocks = new HashSet<>();
    /** Merker, welcher Advent schon angekündigt wurde (kein Doppel-Broadcast nach Neustart). */
    private String lastAnnounced = "";
    private BukkitTask task;

    WreathManager(ChristmasManager mgr) {
        this.mgr = mgr;
        this.file = new File(mgr.plugin().getDataFolder(), "wreaths.yml");
    }

    /**
     * Advents-Zahl für einen Tag: 0 vor dem 1. Advent, sonst 1–4 ab dem
     * jeweiligen Adventssonntag, nach dem Termin "wreath.burn-until" wieder 0.
     */
    public static int adventNumber(LocalDate today, ChristmasManager mgr) {
        // Fourth Advent is the Sunday on or before 24 December, or the 24th itself if that is a
        // Sunday.
        LocalDate fourth = LocalDate.of(today.getYear(), 12, 24);
        while (fourth.getDayOfWeek() != DayOfWeek.SUNDAY) fourth = fourth.minusDays(1);
        // Default end date, kept if the config value has no '-', is not numeric or is not a valid
        // date.
        LocalDate burnUntil = LocalDate.of(today.getYear(), 12, 26);
        String until = mgr.cfg().getString("wreath.burn-until", "12-26");
        try {
            String[] p = until.split("-");
            burnUntil = LocalDate.of(today.getYear(), Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()));
        } catch (Exception ignored) {
            // ungültiger Wert → Standard 12-26
        }
        // burnUntil is in the same year as today, so January days count as before the first Advent
        // and also give 0.
        if (today.isAfter(burnUntil)) return 0;
        // 4. Advent = Sonntag am/vor dem 24.12.; 3. = 1 Woche früher; 2. = 2 Wochen; 1. = 3 Wochen.
        int n = 0;
        for (int i = 0; i < 4; i++) {
            // Week i+1 starts 3-i weeks before the fourth Advent. If the fourth Advent falls on
            // the 22nd, the 8th passes the 1st and the 8th, giving 2.
            if (!today.isBefore(fourth.minusWeeks(3L - i))) n = i + 1;
        }
        return n;
    }

    private int currentAdvent() {
        return adventNumber(LocalDate.now(mgr.plugin().getZone()), mgr);
    }

    /** Schlüssel eines Blocks im Format der geschützten Blöcke. */
    private static String key(Block b) {
        // Must match the string format built in index() and removeNear(), or protection lookups
        // miss.
        return b.getWorld().getName() + ";" + b.getX() + ";" + b.getY() + ";" + b.getZ();
    }

    /** {@code true}, wenn der Block zu irgendeinem Kranz gehört (geschützt). */
    public boolean isProtected(Block b) {
        return blocks.contains(key(b));
    }

    // ---- Lebenszyklus ------------------------------------------------------

    void load() {
        wreaths.clear();
        blocks.clear();
        if (file.exists()) {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            // Restores the last announced year and Advent so a restart does not broadcast again.
            lastAnnounced = yaml.getString("announced", "");
            ConfigurationSection sec = yaml.getConfigurationSection("wreaths");
            if (sec != null) {
                for (String id : sec.getKeys(false)) {
                    ConfigurationSection c = sec.getConfigurationSection(id);
                    // Keys that are not sections are skipped.
                    if (c == null) continue;
                    Wreath w = new Wreath(c.getString("world", "world"),
                            c.getInt("x"), c.getInt("y"), c.getInt("z"));
                    wreaths.add(w);
                    index(w);
                }
            }
        }
        // Cancels any earlier timer so repeated load() calls never run two ticks in parallel.
        stop();
        // First run after 100 ticks, then every 600 ticks (5 s and 30 s at 20 ticks per second).
        task = Bukkit.getScheduler().runTaskTimer(mgr.plugin(), this::tick, 100L, 600L);
    }

    void stop() {
        if (task != null) task.cancel();
        task = null;
    }

    /**
     * Rewrites the whole file; wreath keys are renumbered from 0 in list order.
     */
    private void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("announced", lastAnnounced);
        int i = 0;
        for (Wreath w : wreaths) {
            yaml.set("wreaths." + i + ".world", w.world());
            yaml.set("wreaths." + i + ".x", w.x());
            yaml.set("wreaths." + i + ".y", w.y());
            yaml.set("wreaths." + i + ".z", w.z());
            i++;
        }
        try {
            yaml.save(file);
        } catch (IOException e) {
            mgr.plugin().getLogger().warning("wreaths.yml konnte nicht gespeichert werden: " + e.getMessage());
        }
    }

    private void index(Wreath w) {
        // 3×3 auf der Kranzebene (Laub + Teppich), 3×3 darüber (Kerzen).
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                blocks.add(w.world() + ";" + (w.x() + dx) + ";" + w.y() + ";" + (w.z() + dz));
                // y is the carpet level and y+1 the candle level. Both are protected.
                blocks.add(w.world() + ";" + (w.x() + dx) + ";" + (w.y() + 1) + ";" + (w.z() + dz));
            }
        }
    }

    // ---- Bauen / Entfernen -------------------------------------------------

    /**
     * Baut einen Kranz auf dem gegebenen Block: Laubring mit rotem Teppich in
     * der Mitte eine Ebene darüber, dann die Kerzen für den aktuellen Advent.
     */
    public boolean create(Block ground) {
        // The wreath is stored at the level above the clicked block, so w.y() is the carpet level.
        Block center = ground.getRelative(0, 1, 0);
        World world = center.getWorld();
        Leaves leaves = (Leaves) Material.SPRUCE_LEAVES.createBlockData();
        leaves.setPersistent(true); // darf nie von selbst verwittern
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                Block b = world.getBlockAt(center.getX() + dx, center.getY(), center.getZ() + dz);
                b.setBlockData(leaves, false);
            }
        }
        world.getBlockAt(center.getX(), center.getY(), center.getZ()).setType(Material.RED_CARPET, false);
        Wreath w = new Wreath(world.getName(), center.getX(), center.getY(), center.getZ());
        wreaths.add(w);
        index(w);
        save();
        // Candles are set at once and do not wait for the next tick. The method always returns
        // true.
        applyCandles(w, currentAdvent());
        return true;
    }

    /** Kranz innerhalb von 2 Blöcken (XZ) / 3 (Y) um einen Block entfernen. */
    public boolean removeNear(Block b) {
        // Iterates over a copy because the list is modified. Only the first wreath in range is
        // removed.
        for (Wreath w : new ArrayList<>(wreaths)) {
            if (!w.world().equals(b.getWorld().getName())) continue;
            if (Math.abs(w.x() - b.getX()) > 2 || Math.abs(w.z() - b.getZ()) > 2
                    || Math.abs(w.y() - b.getY()) > 3) continue;
            World world = b.getWorld();
            // Kranzebene + Kerzenebene (je 3×3) wegräumen, Blöcke für den Schutz vergessen.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dy = 0; dy <= 1; dy++) {
                        blocks.remove(w.world() + ";" + (w.x() + dx) + ";" + (w.y() + dy) + ";" + (w.z() + dz));
                        world.getBlockAt(w.x() + dx, w.y() + dy, w.z() + dz).setType(Material.AIR, false);
                    }
                }
            }
            wreaths.remove(w);
            save();
            return true;
        }
        return false;
    }

    // ---- Kerzen ------------------------------------------------------------

    private void applyCandles(Wreath w, int advent) {
        World world = Bukkit.getWorld(w.world());
        // An unloaded world is skipped; the next tick tries again.
        if (world == null) return;
        // Ungeladene Chunks nicht erzwingen.
        if (!world.isChunkLoaded(w.x() >> 4, w.z() >> 4)) return;
        for (int i = 0; i < 4; i++) {
            Block b = world.getBlockAt(w.x() + CANDLE_OFFSETS[i][0], w.y() + 1, w.z() + CANDLE_OFFSETS[i][1]);
            Candle candle = (Candle) CANDLES[i].createBlockData();
            // Slots below the Advent number burn: 0 leaves all unlit, 4 lights all.
            candle.setLit(i < advent);
            candle.setCandles(1);
            b.setBlockData(candle, false);
        }
    }

    private void tick() {
        int advent = currentAdvent();
        // Candles are rewritten every run, so changes made by hand are reverted.
        for (Wreath w : wreaths) applyCandles(w, advent);
        if (advent > 0 && !wreaths.isEmpty() && mgr.cfg().getBoolean("wreath.announce", true)) {
            // The ID is year plus Advent number. It is saved before broadcasting so a crash cannot
            // cause a repeat.
            String id = LocalDate.now(mgr.plugin().getZone()).getYear() + "-" + advent;
            if (!id.equals(lastAnnounced)) {
                lastAnnounced = id;
                save();
                Bukkit.broadcastMessage(mgr.msg("wreath-advent", "%n%", String.valueOf(advent)));
            }
        }
    }
}
