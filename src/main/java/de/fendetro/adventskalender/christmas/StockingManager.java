/*
 * Runs personal Christmas stockings and placeable wall stockings with present boxes, and keeps
 * both in stockings.yml. For the yearly stocking, use() records a hang year between the hang-from
 * and open-on dates. From open-on onward, use() or the minute timer started by load() calls
 * deliver(), which stamps the claim year, saves and applies the configured reward maps.
 * Separately, place() spawns a fixed, invisible item frame holding red boots and records it in
 * placed, while present blocks registered for a stocking are keyed by "world;x;y;z" in presents
 * and consumed by openPresent(). load() starts the timer and the flight, and stop() cancels both.
 */
package de.fendetro.adventskalender.christmas;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.RayTraceResult;

/**
 * Weihnachtssocken: Aufhaengen ab dem konfigurierten Datum, Auslieferung ab dem Oeffnungsdatum;
 * dazu platzierbare Socken mit Geschenkboxen.
 */
public final class StockingManager {

    private final ChristmasManager mgr;
    private final File file;

    /**
     * Years instead of flags, so each new calendar year starts fresh without clearing anything: a
     * field equal to the current year means done this season, and the default 0 matches no year.
     */
    private static final class Data { int hungYear; int claimedYear; }
    private final Map<UUID, Data> data = new HashMap<>();
    private BukkitTask task;

    // --- platzierbare Socken + Geschenke ---
    static final class Placed {
        UUID id;            // ItemFrame-Entity-UUID
        UUID owner;
        String world;
        int x, y, z;        // Position des Frames
        /**
         * Null while no present box is registered for this stocking, and reset to null when the
         * box is opened.
         */
        String presentKey;  // "world;x;y;z" der Geschenkbox
        String lastDay = "";
    }
    private final Map<UUID, Placed> placed = new HashMap<>();
    /**
     * In memory the keys use ';' but in the YAML file they use '|', so load() and save() convert
     * between the two.
     */
    private final Map<String, UUID> presents = new HashMap<>(); // presentKey -> Besitzer
    private final NamespacedKey sockKey;
    private final StockingFlight flight;

    StockingManager(ChristmasManager mgr) {
        this.mgr = mgr;
        this.file = new File(mgr.plugin().getDataFolder(), "stockings.yml");
        this.sockKey = new NamespacedKey(mgr.plugin(), "stocking_frame");
        this.flight = new StockingFlight(mgr, this);
    }

    StockingFlight flight() { return flight; }

    void load() {
        data.clear();
        if (file.exists()) {
            YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
            ConfigurationSection s = y.getConfigurationSection("players");
            // Keys that are not valid UUIDs are skipped, and a missing hung or claimed value reads
            // as 0, i.e. not done this year.
            if (s != null) for (String k : s.getKeys(false)) {
                try { Data d = new Data();
                    d.hungYear = s.getInt(k + ".hung"); d.claimedYear = s.getInt(k + ".claimed");
                    data.put(UUID.fromString(k), d); } catch (IllegalArgumentException ignored) {}
            }
        }
        // platzierte Socken + Geschenke laden
        placed.clear();
        presents.clear();
        if (file.exists()) {
            YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
            ConfigurationSection ps = y.getConfigurationSection("placed");
            if (ps != null) for (String k : ps.getKeys(false)) {
                try {
                    Placed pl = new Placed();
                    pl.id = UUID.fromString(k);
                    // A missing owner defaults to "", which UUID.fromString rejects, so the whole
                    // entry is dropped by the catch below.
                    pl.owner = UUID.fromString(ps.getString(k + ".owner", ""));
                    pl.world = ps.getString(k + ".world", "");
                    pl.x = ps.getInt(k + ".x"); pl.y = ps.getInt(k + ".y"); pl.z = ps.getInt(k + ".z");
                    pl.presentKey = ps.getString(k + ".present");
                    pl.lastDay = ps.getString(k + ".last-day", "");
                    placed.put(pl.id, pl);
                } catch (IllegalArgumentException ignored) {}
            }
            ConfigurationSection gs = y.getConfigurationSection("presents");
            if (gs != null) for (String k : gs.getKeys(false)) {
                // Turns the stored '|' separators back into ';' so the keys match key(Block).
                try { presents.put(k.replace('|', ';'), UUID.fromString(gs.getString(k, ""))); }
                catch (IllegalArgumentException ignored) {}
            }
        }
        // Stopping first means a repeated load() cannot leave a second timer or flight running
        // alongside the new one.
        stop();
        flight.start();
        // jede Minute bei allen verbundenen Spielern die Auslieferung pruefen
        task = Bukkit.getScheduler().runTaskTimer(mgr.plugin(), () -> {
            // The first check runs after 400 ticks (20 s at 20 ticks per second), then every 1200
            // ticks (60 s).
            for (Player p : Bukkit.getOnlinePlayers()) tryDeliver(p, false);
        }, 20L * 20, 20L * 60);
    }
    /**
     * Also stops every running stocking flight, not just the delivery timer.
     */
    void stop() { if (task != null) task.cancel(); task = null; flight.stopAll(); }
    /**
     * Rebuilds the whole file from the in-memory maps, so anything no longer in data, placed or
     * presents disappears from disk.
     */
    void save() {
        YamlConfiguration y = new YamlConfiguration();
        for (var e : data.entrySet()) {
            y.set("players." + e.getKey() + ".hung", e.getValue().hungYear);
            y.set("players." + e.getKey() + ".claimed", e.getValue().claimedYear);
        }
        // platzierte Socken + Geschenke
        for (Placed pl : placed.values()) {
            String path = "placed." + pl.id;
            y.set(path + ".owner", pl.owner.toString());
            y.set(path + ".world", pl.world);
            y.set(path + ".x", pl.x); y.set(path + ".y", pl.y); y.set(path + ".z", pl.z);
            y.set(path + ".present", pl.presentKey);
            y.set(path + ".last-day", pl.lastDay);
        }
        for (var e : presents.entrySet())
            y.set("presents." + e.getKey().replace(';', '|'), e.getValue().toString());
        // A failed write is only logged, and the in-memory state stays as it is.
        try { y.save(file); } catch (IOException e) { mgr.plugin().getLogger().warning("stockings.yml konnte nicht gespeichert werden: " + e.getMessage()); }
    }

    /** Parst "MM-dd" aus Config in ein Datum des aktuellen Jahres (nutzt die Plugin-Zeitzone). */
    private LocalDate date(String key, String def) {
        LocalDate today = LocalDate.now(mgr.plugin().getZone());
        String[] p = mgr.cfg().getString(key, def).split("-");
        // "12-01" becomes December 1 of the current year. A missing dash, a non-number or an
        // impossible date such as "02-30" throws and falls back to December 25.
        try { return LocalDate.of(today.getYear(), Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim())); }
        catch (Exception e) { return LocalDate.of(today.getYear(), 12, 25); }
    }
    private LocalDate today() { return LocalDate.now(mgr.plugin().getZone()); }

    /** Socke aufhaengen bzw. ab dem Oeffnungsdatum auspacken. */
    public void use(Player p) {
        if (!mgr.cfg().getBoolean("stocking.enable", true)) return;
        LocalDate today = today(), from = date("stocking.hang-from", "12-01"), open = date("stocking.open-on", "12-25");
        int year = today.getYear();
        Data d = data.computeIfAbsent(p.getUniqueId(), k -> new Data());
        // Example with the defaults: on December 10 with hungYear 0, the stocking is hung and
        // saved; a second use() that day reports it is already hung; on November 20 the player is
        // told it is too early.
        if (today.isBefore(open)) {
            if (today.isBefore(from)) { p.sendMessage(mgr.msg("stocking-too-early", "%from%", from.getDayOfMonth() + "." + from.getMonthValue() + ".")); return; }
            if (d.hungYear == year) { p.sendMessage(mgr.msg("stocking-already", "%date%", open.getDayOfMonth() + "." + open.getMonthValue() + ".")); return; }
            d.hungYear = year; save();
            p.sendMessage(mgr.msg("stocking-hung", "%date%", open.getDayOfMonth() + "." + open.getMonthValue() + "."));
            return;
        }
        // ab dem Oeffnungsdatum: direkt ausliefern
        if (d.hungYear != year) { p.sendMessage(mgr.msg("stocking-nothing")); return; }
        if (d.claimedYear == year) { p.sendMessage(mgr.msg("stocking-claimed")); return; }
        deliver(p, d);
    }

    /** Liefert die Socke ab Open-Datum automatisch aus (auch nach Server-Neustart). */
    public void tryDeliver(Player p, boolean announceIfNone) {
        if (!mgr.cfg().getBoolean("stocking.enable", true)) return;
        LocalDate today = today();
        // Unlike use(), the automatic delivery also has an upper bound (stocking.until, default
        // 12-31). Both ends are inclusive because only isBefore and isAfter reject a day.
        if (today.isBefore(date("stocking.open-on", "12-25")) || today.isAfter(date("stocking.until", "12-31"))) return;
        Data d = data.get(p.getUniqueId());
        // Does not create a Data entry, so players who never hung a stocking leave no trace here.
        if (d != null && d.hungYear == today.getYear() && d.claimedYear != today.getYear()) deliver(p, d);
    }

    private void deliver(Player p, Data d) {
        // The claim is recorded and saved before any reward is applied, so a later timer tick
        // cannot deliver the same stocking twice.
        d.claimedYear = today().getYear();
        save();
        for (Map<?, ?> reward : mgr.cfg().getMapList("stocking.rewards")) {
            ChristmasExtras.applyMap(p, reward);
        }
        p.sendMessage(mgr.msg("stocking-received"));
        p.getWorld().spawnParticle(Particle.SNOWFLAKE, p.getLocation().add(0, 1.5, 0), 30, 0.5, 0.5, 0.5, 0.03);
    }

    // ================= platzieren / abreissen =================

    /** Alle platzierten Socken. */
    Map<UUID, Placed> placed() { return placed; }

    /**
     * Same "world;x;y;z" format as the keys of presents and Placed.presentKey.
     */
    private static String key(Block b) {
        return b.getWorld().getName() + ";" + b.getX() + ";" + b.getY() + ";" + b.getZ();
    }

    /** Was als Socken-Item an der Wand haengt: rote Lederstiefel. */
    private ItemStack sockItem() {
        ItemStack it = new ItemStack(Material.LEATHER_BOOTS);
        // If the meta is not leather armor meta, plain uncoloured boots are returned.
        if (it.getItemMeta() instanceof LeatherArmorMeta m) {
            m.setColor(Color.RED);
            m.setDisplayName(ChristmasManager.color("&cWeihnachtssocke"));
            it.setItemMeta(m);
        }
        return it;
    }

    /** Spieler platziert eine Socke: unsichtbarer Rahmen mit Lederstiefel an der Wand. */
    public void place(Player p) {
        if (!mgr.cfg().getBoolean("stocking.enable", true)) return;
        int max = mgr.cfg().getInt("stocking.max-placed-per-player", 3);
        // Counts this player's stockings across all worlds; players with xmas.admin skip the
        // limit.
        long mine = placed.values().stream().filter(x -> x.owner.equals(p.getUniqueId())).count();
        if (mine >= max && !p.hasPermission("xmas.admin")) {
            p.sendMessage(mgr.msg("stocking-place-limit", "%max%", String.valueOf(max))); return;
        }
        // Ray trace reaches at most 5 blocks; a top or bottom face is rejected, so only walls are
        // accepted.
        RayTraceResult r = p.rayTraceBlocks(5);
        if (r == null || r.getHitBlock() == null || r.getHitBlockFace() == null
                || r.getHitBlockFace() == BlockFace.UP || r.getHitBlockFace() == BlockFace.DOWN) {
            p.sendMessage(mgr.msg("stocking-place-usage")); return;   // an die WAND klicken, nicht den Boden
        }
        // The frame goes into the block in front of the clicked face. That block must be air and
        // must not already hold a stocking stored at that position.
        Block at = r.getHitBlock().getRelative(r.getHitBlockFace());
        if (!at.getType().isAir()) { p.sendMessage(mgr.msg("stocking-place-usage")); return; }
        // nicht ueber einer schon platzierten Socke
        for (Placed o : placed.values()) {
            if (o.world.equals(at.getWorld().getName()) && o.x == at.getX() && o.y == at.getY() && o.z == at.getZ()) {
                p.sendMessage(mgr.msg("stocking-place-usage")); return;
            }
        }
        BlockFace face = r.getHitBlockFace();
        // The consumer configures the frame before it is added to the world. Fixed and
        // invulnerable keep players from taking the boots or breaking it, and the owner UUID is
        // written under sockKey.
        ItemFrame f = at.getWorld().spawn(at.getLocation(), ItemFrame.class, fr -> {
            fr.setFacingDirection(face, true);
            fr.setVisible(false);                 // nur der Stiefel sichtbar
            fr.setItem(sockItem(), false);
            fr.setFixed(true);
            fr.setInvulnerable(true);
            fr.setPersistent(true);
            fr.getPersistentDataContainer().set(sockKey, PersistentDataType.STRING, p.getUniqueId().toString());
        });
        Placed pl = new Placed();
        // The frame's entity UUID becomes the map key that removeNearest() and frameOf() look up.
        pl.id = f.getUniqueId();
        pl.owner = p.getUniqueId();
        pl.world = at.getWorld().getName();
        pl.x = at.getX(); pl.y = at.getY(); pl.z = at.getZ();
        placed.put(pl.id, pl);
        save();
        at.getWorld().spawnParticle(Particle.SNOWFLAKE, at.getLocation().add(0.5, 0.5, 0.5), 20, 0.3, 0.3, 0.3, 0.02);
        p.sendMessage(mgr.msg("stocking-placed"));
    }

    /** Spieler baut seine eigene (oder beliebige, falls admin) Socke ab. */
    public void removeNearest(Player p) {
        // Searches a 6-block box around the player and keeps the closest frame by squared distance
        // among stockings the player owns, or among all stockings for admins.
        ItemFrame best = null; double bestDist = Double.MAX_VALUE;
        for (Entity e : p.getNearbyEntities(6, 6, 6)) {
            if (e instanceof ItemFrame f && placed.containsKey(f.getUniqueId())) {
                Placed pl = placed.get(f.getUniqueId());
                if (!pl.owner.equals(p.getUniqueId()) && !p.hasPermission("xmas.admin")) continue;
                double d = f.getLocation().distanceSquared(p.getLocation());
                if (d < bestDist) { bestDist = d; best = f; }
            }
        }
        if (best == null) { p.sendMessage(mgr.msg("stocking-none-near")); return; }
        Placed pl = placed.remove(best.getUniqueId());
        best.remove();
        // Also unregisters the linked present box key, so that block no longer counts as a
        // present.
        if (pl != null && pl.presentKey != null) presents.remove(pl.presentKey);
        save();
        p.sendMessage(mgr.msg("stocking-removed"));
    }

    // Aufraeumen: Frame in geladenem Chunk nicht mehr da -> Eintrag verwerfen
    void cleanup() {
        boolean changed = false;
        Iterator<Placed> it = placed.values().iterator();
        while (it.hasNext()) {
            Placed pl = it.next();
            World w = Bukkit.getWorld(pl.world);
            // x >> 4 turns a block coordinate into a chunk coordinate, e.g. 37 -> 2 and -1 -> -1.
            // Entries in unknown worlds or unloaded chunks are kept, because their frame cannot be
            // looked up.
            if (w == null || !w.isChunkLoaded(pl.x >> 4, pl.z >> 4)) continue; // Chunk entladen -> im Zweifel behalten
            // Only entries whose frame is gone from a loaded chunk are dropped, and the file is
            // written only if something changed.
            if (frameOf(pl) == null) { it.remove(); changed = true; }
        }
        if (changed) save();
    }

    /**
     * Returns null if the entity is not found, is not an item frame or is no longer valid.
     */
    ItemFrame frameOf(Placed pl) {
        Entity e = Bukkit.getEntity(pl.id);
        return (e instanceof ItemFrame f && f.isValid()) ? f : null;
    }

    // --- Geschenk-Boxen ---
    public boolean isPresentBlock(Block b) { return presents.containsKey(key(b)); }

    /**
     * Links the box to the stocking's owner but does not save; the link reaches disk on the next
     * save().
     */
    void registerPresent(Placed pl, Block b) {
        String k = key(b);
        presents.put(k, pl.owner);
        pl.presentKey = k;
    }

    /** Oeffnet eine Geschenkbox und vergibt die Belohnungen. */
    public void openPresent(Player p, Block b) {
        String k = key(b);
        UUID owner = presents.get(k);
        if (owner == null) return;
        // With owner-only (default true), only the owner or an xmas.admin may open the box.
        if (mgr.cfg().getBoolean("stocking-flight.owner-only", true)
                && !owner.equals(p.getUniqueId()) && !p.hasPermission("xmas.admin")) {
            p.sendMessage(mgr.msg("stocking-present-notyours")); return;
        }
        presents.remove(k);
        // Clears the link on every stocking that points at this box.
        for (Placed pl : placed.values()) if (k.equals(pl.presentKey)) pl.presentKey = null;
        // The false argument skips physics updates for the neighbouring blocks.
        b.setType(Material.AIR, false);
        World w = b.getWorld();
        w.spawnParticle(Particle.END_ROD, b.getLocation().add(0.5, 0.5, 0.5), 20, 0.3, 0.3, 0.3, 0.05);
        w.playSound(b.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1.4f);
        List<Map<?, ?>> rewards = mgr.cfg().getMapList("stocking-flight.rewards");
        // Uses the stocking rewards when stocking-flight.rewards is missing or empty.
        if (rewards.isEmpty()) rewards = mgr.cfg().getMapList("stocking.rewards");
        for (Map<?, ?> r : rewards) ChristmasExtras.applyMap(p, r);
        p.sendMessage(mgr.msg("stocking-present-opened"));
        save();
    }

    /** Geschuetzt sind die Geschenkboxen. */
    public boolean isProtected(Block b) { return isPresentBlock(b); }
}
