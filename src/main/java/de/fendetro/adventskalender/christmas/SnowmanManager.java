/*
 * Manages two kinds of snowmen told apart by a string tag in each entity's persistent data
 * container: decorative ones spawned by command, and player-built ones tied to an owner UUID.
 * start schedules tick, which scans every loaded world. tick keeps each decorative snowman at or
 * near its stored home, optionally shows particles around it, and groups player snowmen by owner
 * to drop random configured gift items. Gift due times live only in the in-memory nextGift map.
 * onSnowForm decides whether snow trails are kept, suppressed, or placed and removed after a
 * delay, and stop clears any fading snow still tracked.
 */
package de.fendetro.adventskalender.christmas;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowman;
import org.bukkit.event.block.EntityBlockFormEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Schneemann-System:
 * - Deko-Schneemänner (auf Befehl gesetzt, optional mit Hut, optional um ihre Home-Position laufend)
 * - Spieler-Schneemänner (bauen kann jeder), die alle paar Minuten ein
 *   zufälliges Geschenk fallen lassen. Pro Spieler schenken nur seine
 *   max ältesten Schneemänner.
 */
public final class SnowmanManager {

    /**
     * Values stored under typeKey to mark a snowman's kind; tick ignores snowmen without either
     * tag.
     */
    private static final String DECO = "deco";
    private static final String PLAYER = "player";

    private final ChristmasManager mgr;
    /**
     * Persistent data keys: type and owner are strings, home is an "x;y;z" string, and walk is a
     * byte of 1 or 0.
     */
    private final NamespacedKey typeKey, ownerKey, homeKey, walkKey;
    /** schneemann-uuid -> nächster Geschenkzeitpunkt */
    private final Map<UUID, Long> nextGift = new HashMap<>();
    private BukkitTask task;
    /** Schnee-Blöcke des Weg-Effekts, die nach einigen Sekunden verschwinden. */
    private final Set<Block> trail = new HashSet<>();

    SnowmanManager(ChristmasManager mgr) {
        this.mgr = mgr;
        this.typeKey = new NamespacedKey(mgr.plugin(), "snowman_type");
        this.ownerKey = new NamespacedKey(mgr.plugin(), "snowman_owner");
        this.walkKey = new NamespacedKey(mgr.plugin(), "snowman_walk");
        this.homeKey = new NamespacedKey(mgr.plugin(), "snowman_home");
    }

    void start() {
        stop();
        // The first run comes after 100 ticks and then every 40 ticks, about every 2 seconds at 20
        // ticks per second; calling stop first means a second start never leaves two timers
        // running.
        task = Bukkit.getScheduler().runTaskTimer(mgr.plugin(), this::tick, 100L, 40L);
    }

    void stop() {
        if (task != null) task.cancel();
        task = null;
        // weg-Effekt-Schnee sofort entfernen
        for (Block b : trail) if (b.getType() == Material.SNOW) b.setType(Material.AIR, false);
        // Clearing turns any still-pending delayed removals into no-ops, since they only act when
        // trail.remove succeeds.
        trail.clear();
    }

    // =====================================================================
    // Weg-Effekt (Schnee-Trail)
    // =====================================================================

    /** Behandelt die Schneespur von Schneemännern je nach Einstellung (keep/none/fade). */
    public void onSnowForm(EntityBlockFormEvent e) {
        if (!(e.getEntity() instanceof Snowman)) return;
        if (e.getNewState().getType() != Material.SNOW) return;
        // Any mode other than keep or none behaves like fade, which is also the default.
        String mode = mgr.cfg().getString("snowman.trail", "fade").toLowerCase();
        if (mode.equals("keep")) return;
        if (mode.equals("none")) {
            e.setCancelled(true);
            return;
        }
        // "fade": Schnee setzen und nach einigen Sekunden wieder entfernen
        Block b = e.getBlock();
        trail.add(b);
        // At least 1 second; the default of 8 seconds gives 160 ticks.
        long ticks = Math.max(1, mgr.cfg().getLong("snowman.trail-fade-seconds", 8)) * 20L;
        Bukkit.getScheduler().runTaskLater(mgr.plugin(), () -> {
            // Only snow that is still tracked and still snow is removed, so a block a player has
            // replaced in the meantime is left alone.
            if (trail.remove(b) && b.getType() == Material.SNOW) {
                b.setType(Material.AIR, false);
            }
        }, ticks);
    }

    public boolean isDeco(Entity e) {
        return DECO.equals(type(e));
    }

    private String type(Entity e) {
        return e.getPersistentDataContainer().get(typeKey, PersistentDataType.STRING);
    }

    private UUID owner(Entity e) {
        String s = e.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
        try {
            // A malformed owner string yields null just like a missing one, so such a snowman
            // joins no owner group.
            return s == null ? null : UUID.fromString(s);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    // =====================================================================
    // Deko-Schneemänner
    // =====================================================================

    public Snowman spawnDeco(Location loc, String name) {
        return spawnDeco(loc, name, null);
    }

    /**
     * Baut einen Deko-Schneemann. walk=null -> Standard aus der config.
     * walk=true: Schneemann läuft im Umkreis seiner Home-Position.
     * walk=false: er bleibt stehen (kein KI).
     */
    public Snowman spawnDeco(Location loc, String name, Boolean walkMode) {
        boolean hat = mgr.cfg().getBoolean("snowman.deco.hat", true);
        // An explicit walkMode overrides the config default, and the choice is stored on the
        // entity.
        final boolean walk = walkMode != null ? walkMode
                : mgr.cfg().getBoolean("snowman.deco.walk", false);
        Snowman deco = loc.getWorld().spawn(loc, Snowman.class, s -> {
            // Without AI the snowman stays in place; walkDeco reapplies the stored flag on every
            // tick.
            s.setAI(walk);
            // Home-Position merken, zu der er zurückkehrt.
            setHome(s, loc);
            s.getPersistentDataContainer().set(walkKey,
                    PersistentDataType.BYTE, (byte) (walk ? 1 : 0));
            s.setInvulnerable(true);
            // Persistent and not removed when far away, so it outlasts chunk unloads.
            s.setPersistent(true);
            s.setRemoveWhenFarAway(false);
            s.setSilent(true);
            s.setDerp(!hat); // derp = ohne Kürbis
            if (name != null && !name.isBlank()) {
                s.setCustomName(ChristmasManager.color(name));
                s.setCustomNameVisible(true);
            }
            s.getPersistentDataContainer().set(typeKey, PersistentDataType.STRING, DECO);
        });
        loc.getWorld().spawnParticle(Particle.SNOWFLAKE, loc.clone().add(0, 1, 0),
                30, 0.4, 0.6, 0.4, 0.02);
        return deco;
    }

    /** Speichert die Home-Position im PDC. */
    private void setHome(Entity e, org.bukkit.Location l) {
        e.getPersistentDataContainer().set(homeKey,
                PersistentDataType.STRING,
                l.getX() + ";" + l.getY() + ";" + l.getZ());
    }

    private org.bukkit.Location home(Entity e) {
        String h = e.getPersistentDataContainer().get(homeKey,
                PersistentDataType.STRING);
        if (h == null) return null;
        try {
            String[] p = h.split(";");
            return new org.bukkit.Location(e.getWorld(), Double.parseDouble(p[0]),
                    Double.parseDouble(p[1]), Double.parseDouble(p[2]));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Hält einen Deko-Schneemann an seiner Home-Position bzw. im Laufradius
     * darum, je nach walk-Flag.
     */
    private void walkDeco(Snowman s, boolean defaultWalk, double radius) {
        // walk-Flag pro Schneemann aus PDC lesen
        byte walkFlag = s.getPersistentDataContainer().getOrDefault(walkKey,
                PersistentDataType.BYTE,
                defaultWalk ? (byte) 1 : (byte) 0);
        // A stored flag wins; the config default only applies to snowmen that have none.
        boolean walk = walkFlag == 1;
        if (s.hasAI() != walk) s.setAI(walk);
        org.bukkit.Location home = home(s);
        // With no readable home, the current position becomes the home and nothing else happens
        // this tick.
        if (home == null) {
            setHome(s, s.getLocation());
            return;
        }
        if (!walk) {
            // Bleibt stehen: zurück zur Home-Position, falls verschoben
            if (s.getLocation().distanceSquared(home) > 1.0) {
                s.teleport(home);
            }
            return;
        }
        // Lauf-Modus: per Pfadfinder zurück; bei mehr als 2,5×radius oder ohne Pfad zurückteleportieren
        double d = s.getLocation().distance(home);
        if (d <= radius) return; // im Radius um die Home-Pos -> fertig
        // Example with radius 8: at 10 blocks it tries to walk back, while at 21 blocks (more than
        // 20) or when no path starts it is teleported.
        if (d > radius * 2.5 || !pathTo(s, home)) {
            s.teleport(home);
        }
    }

    /** Lässt den Schneemann zur Position laufen, gibt true zurück wenn es klappt. */
    private boolean pathTo(Snowman s, org.bukkit.Location target) {
        try {
            // Looked up by reflection; if the method is missing or anything throws, false is
            // returned and walkDeco teleports instead.
            Object pf = s.getClass().getMethod("getPathfinder").invoke(s);
            Object r = pf.getClass().getMethod("moveTo", org.bukkit.Location.class, double.class)
                    .invoke(pf, target, 1.0);
            return r instanceof Boolean b && b;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Entfernt den nächsten Deko-Schneemann im Umkreis. */
    public boolean removeNearestDeco(Player p, double radius) {
        Snowman best = null;
        double bestDist = Double.MAX_VALUE;
        // The box search is narrowed by squared distance to the player so that the closest
        // decorative snowman is picked.
        for (Entity e : p.getNearbyEntities(radius, radius, radius)) {
            if (!(e instanceof Snowman s) || !isDeco(s)) continue;
            double d = s.getLocation().distanceSquared(p.getLocation());
            if (d < bestDist) {
                bestDist = d;
                best = s;
            }
        }
        if (best == null) return false;
        best.remove();
        return true;
    }

    // =====================================================================
    // Spieler-Schneemänner (gebaut von Spielern) werden hier zu geschenkenden
    // persistenten Schneemännern.
    // =====================================================================

    /** Wird aufgerufen, wenn ein Schneemann gebaut wurde. */
    public void onBuilt(Snowman s) {
        if (!mgr.cfg().getBoolean("snowman.player.enable", true)) return;
        // wer hat ihn gebaut? nächster Spieler im Umkreis von 12 Blöcken
        Player builder = null;
        // A builder must be within 12 blocks in the same world (a squared distance under 144), and
        // the closest player wins.
        double best = 12 * 12;
        for (Player p : s.getWorld().getPlayers()) {
            double d = p.getLocation().distanceSquared(s.getLocation());
            if (d < best) {
                best = d;
                builder = p;
            }
        }
        // With nobody nearby the snowman stays untagged and never gives gifts.
        if (builder == null) return;

        PersistentDataContainer pdc = s.getPersistentDataContainer();
        pdc.set(typeKey, PersistentDataType.STRING, PLAYER);
        pdc.set(ownerKey, PersistentDataType.STRING, builder.getUniqueId().toString());

        String name = mgr.cfg().getString("snowman.player.name", "&f%player%s Schneemann");
        s.setCustomName(ChristmasManager.color(name.replace("%player%", builder.getName())));
        s.setCustomNameVisible(true);
        s.setPersistent(true);
        s.setRemoveWhenFarAway(false);

        // The first gift comes one interval after building.
        nextGift.put(s.getUniqueId(), System.currentTimeMillis() + interval());

        int max = mgr.cfg().getInt("snowman.player.max-per-player", 3);
        // The new snowman is already tagged, so it counts here. Example: with max 3, building a
        // fourth gives a count of 4 and the limit message; it is kept, but only the three oldest
        // give gifts.
        long count = playerSnowmen(builder.getUniqueId()).size();
        builder.sendMessage(mgr.msg(count > max ? "snowman-limit" : "snowman-built",
                "%max%", String.valueOf(max)));
    }

    private long interval() {
        // Seconds from config, at least 10, converted to milliseconds; the default of 300 gives
        // 300000.
        return Math.max(10, mgr.cfg().getLong("snowman.player.gift-interval", 300)) * 1000L;
    }

    private List<Snowman> playerSnowmen(UUID owner) {
        List<Snowman> list = new ArrayList<>();
        for (World w : Bukkit.getWorlds()) {
            for (Snowman s : w.getEntitiesByClass(Snowman.class)) {
                if (PLAYER.equals(type(s)) && owner.equals(owner(s))) list.add(s);
            }
        }
        return list;
    }

    /** Heartbeat: Deko-Schneemänner bewegen, Partikel und Geschenke droppen. */
    private void tick() {
        long now = System.currentTimeMillis();
        boolean particles = mgr.cfg().getBoolean("snowman.deco.particles", true);
        boolean walk = mgr.cfg().getBoolean("snowman.deco.walk", false);
        // The walk radius is at least 2 blocks.
        double radius = Math.max(2.0, mgr.cfg().getDouble("snowman.deco.walk-radius", 8.0));
        int max = mgr.cfg().getInt("snowman.player.max-per-player", 3);
        List<String> gifts = mgr.cfg().getStringList("snowman.player.gifts");

        // Spieler-Schneemänner nach Besitzer gruppieren
        Map<UUID, List<Snowman>> byOwner = new HashMap<>();
        for (World w : Bukkit.getWorlds()) {
            for (Snowman s : w.getEntitiesByClass(Snowman.class)) {
                String t = type(s);
                if (DECO.equals(t)) {
                    walkDeco(s, walk, radius);
                    if (particles) {
                        w.spawnParticle(Particle.SNOWFLAKE, s.getLocation().add(0, 1.2, 0),
                                4, 0.5, 0.7, 0.5, 0.01);
                    }
                } else if (PLAYER.equals(t)) {
                    UUID o = owner(s);
                    if (o != null) byOwner.computeIfAbsent(o, k -> new ArrayList<>()).add(s);
                }
            }
        }

        // Geschenke droppen: nur die max ältesten Schneemänner eines Besitzers schenken.
        for (List<Snowman> list : byOwner.values()) {
            // Sorted by ticks lived in descending order, so the oldest come first and only the
            // first max of them can give gifts.
            list.sort(Comparator.comparingInt(Snowman::getTicksLived).reversed());
            for (int i = 0; i < list.size() && i < max; i++) {
                Snowman s = list.get(i);
                // A snowman without an entry, for example after the plugin restarts, gets its
                // first gift one interval after it is first seen here.
                long due = nextGift.computeIfAbsent(s.getUniqueId(), k -> now + interval());
                // With no gifts configured, due times are not advanced.
                if (now < due || gifts.isEmpty()) continue;
                // The next due time is set before parsing, so an unparsable gift entry still makes
                // the snowman wait a full interval.
                nextGift.put(s.getUniqueId(), now + interval());
                ItemStack it = ChristmasManager.parseItem(gifts.get(ChristmasManager.RANDOM.nextInt(gifts.size())));
                if (it == null) continue;
                Location at = s.getLocation().add(0, 1.2, 0);
                s.getWorld().dropItem(at, it);
                s.getWorld().spawnParticle(Particle.SNOWFLAKE, at, 20, 0.4, 0.4, 0.4, 0.03);
                s.getWorld().playSound(at, Sound.BLOCK_SNOW_PLACE, 1f, 1.2f);
            }
        }
        // Aufräumen: Schneemänner, die nicht mehr existieren, sobald mehr als 500 Einträge
        nextGift.keySet().removeIf(id -> org.bukkit.Bukkit.getEntity(id) == null && nextGift.size() > 500);
    }
}
