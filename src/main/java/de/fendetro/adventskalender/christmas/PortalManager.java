/*
 * Builds snow-frame portals in front of where a player is looking, removes them again, and carries
 * players who stand in a portal's opening to the market spawn after a countdown. Each portal is
 * kept twice: as a record in `portals`, and as frame block keys in `blocks` for quick protection
 * checks. `create`, `remove` and `load` keep these two in step, and `create` and `remove` rewrite
 * portals.yml. `load` starts a repeating `tick`, which tracks per-player countdowns in `entering`,
 * blocks instant re-entry through `cooldown`, and records a return spot in `origin` that `back`
 * uses later.
 */
package de.fendetro.adventskalender.christmas;

import de.fendetro.adventskalender.RewardUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Candle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/**
 * Portale zum Weihnachtsmarkt: ein begehbarer Schnee-Rahmen (5 breit, 5
 * hoch, Eingang 3x3), der Spieler nach kurzer Ladezeit zum Markt-Spawn bringt.
 * Im Block-Gedächtnis (O(1) pro Blockbruch-Check), persistiert in portals.yml.
 */
public final class PortalManager {

    private final ChristmasManager mgr;
    private final File file;

    /** Ein Portal: Standfläche in der Öffnungsmitte, axisX = Rahmen verläuft entlang der X-Achse. */
    private record Portal(UUID owner, String ownerName, String world,
                          int x, int y, int z, boolean axisX) {}

    /** Ein Baustein des Rahmens relativ zur Standfläche (u = seitlich, v = Höhe). */
    private record Part(int u, int v, Material material) {}

    /**
     * Authoritative list of portals; `save` writes exactly this list, and `remove` searches it
     * linearly.
     */
    private final List<Portal> portals = new ArrayList<>();
    /** Blöcke, die das Portal gerade physisch ausmachen. */
    private final Set<String> blocks = new HashSet<>();

    /** Ladezeit: seit wann steht der Spieler im Eingang. */
    private final Map<UUID, Long> entering = new HashMap<>();
    /** Schonfrist nach einer Teleportation (verhindert Sofort-Rücktransport). */
    private final Map<UUID, Long> cooldown = new HashMap<>();
    /** Rücksprungpunkt vor dem zuletzt benutzten Portal. */
    private final Map<UUID, Location> origin = new HashMap<>();

    /**
     * Handle of the repeating `tick` timer; it stays null until `load` runs.
     */
    private BukkitTask task;
    /**
     * Tick counter whose only use is to draw the portal particles on every second tick.
     */
    private int tickCount;

    PortalManager(ChristmasManager mgr) {
        this.mgr = mgr;
        this.file = new File(mgr.plugin().getDataFolder(), "portals.yml");
    }

    /**
     * Builds a new list of the 16 frame blocks on every call: 8 wing blocks, 3 crown blocks and 3
     * snow layers above them, and 2 candles. Rows v=0..3 at u=±2 plus the crown row at v=3 form a
     * frame 5 wide and 5 high around a free 3x3 opening (u -1..1, v 0..2).
     */
    private static List<Part> parts() {
        List<Part> list = new ArrayList<>();
        // Flügel
        for (int v = 0; v <= 3; v++) {
            list.add(new Part(-2, v, Material.SNOW_BLOCK));
            list.add(new Part(2, v, Material.SNOW_BLOCK));
        }
        // Krone: Schnee mit Meereslaterne in der Mitte
        for (int u = -1; u <= 1; u++) {
            list.add(new Part(u, 3, u == 0 ? Material.SEA_LANTERN : Material.SNOW_BLOCK));
            list.add(new Part(u, 4, Material.SNOW));
        }
        // Zwei rote Kerzen als Laternen beiderseits der Krone
        list.add(new Part(-2, 4, Material.RED_CANDLE));
        list.add(new Part(2, 4, Material.RED_CANDLE));
        return list;
    }

    /**
     * Turns the sideways offset u into a world X. Example: with axisX, x=10 and u=-2 this gives 8;
     * without axisX, X stays 10 and `bz` moves Z instead.
     */
    private static int bx(Portal p, int u) {
        return p.axisX() ? p.x() + u : p.x();
    }

    private static int bz(Portal p, int u) {
        return p.axisX() ? p.z() : p.z() + u;
    }

    /**
     * Text key "world;x;y;z" for the `blocks` set, so a protection check is one hash lookup and
     * never a walk over all portals.
     */
    private static String key(String world, int x, int y, int z) {
        return world + ";" + x + ";" + y + ";" + z;
    }

    // --- Laden, Speichern, Start/Stopp ---

    void load() {
        // Clears both collections first, so calling `load` again reloads the data without
        // duplicating portals.
        portals.clear();
        blocks.clear();
        if (file.exists()) {
            YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
            ConfigurationSection s = y.getConfigurationSection("portals");
            if (s != null) {
                for (String k : s.getKeys(false)) {
                    ConfigurationSection c = s.getConfigurationSection(k);
                    if (c == null) continue;
                    try {
                        // A missing or malformed owner makes `UUID.fromString` throw
                        // IllegalArgumentException, and the catch below skips that entry. The
                        // world is not checked here.
                        Portal p = new Portal(
                                UUID.fromString(c.getString("owner", "")),
                                c.getString("owner-name", "?"),
                                c.getString("world", "world"),
                                c.getInt("x"), c.getInt("y"), c.getInt("z"),
                                c.getBoolean("axis-x", true));
                        portals.add(p);
                        // Indexes each portal as soon as it is read, so its blocks are protected
                        // even if its world is not loaded.
                        index(p);
                    } catch (IllegalArgumentException ignored) {
                        // kaputter Eintrag → still überspringen
                    }
                }
            }
        }
        // Cancels any running timer first, so a reload never leaves two `tick` timers running.
        stop();
        // First run comes after 100 ticks, then one every 5 ticks, which is four times a second at
        // 20 TPS.
        task = Bukkit.getScheduler().runTaskTimer(mgr.plugin(), this::tick, 100L, 5L);
    }

    void stop() {
        if (task != null) task.cancel();
        task = null;
    }

    /**
     * Rewrites the whole file from `portals` and numbers the entries 0..n-1. After a removal the
     * numbering shifts, which is harmless because `load` ignores the key names.
     */
    private void save() {
        YamlConfiguration y = new YamlConfiguration();
        int i = 0;
        for (Portal p : portals) {
            String k = "portals." + (i++);
            y.set(k + ".owner", p.owner().toString());
            y.set(k + ".owner-name", p.ownerName());
            y.set(k + ".world", p.world());
            y.set(k + ".x", p.x());
            y.set(k + ".y", p.y());
            y.set(k + ".z", p.z());
            y.set(k + ".axis-x", p.axisX());
        }
        try {
            y.save(file);
        } catch (IOException e) {
            mgr.plugin().getLogger().warning("portals.yml konnte nicht gespeichert werden: " + e.getMessage());
        }
    }

    /**
     * Registers only the 16 frame blocks; the opening stays unprotected and open to walk through.
     */
    private void index(Portal p) {
        for (Part part : parts()) {
            blocks.add(key(p.world(), bx(p, part.u()), p.y() + part.v(), bz(p, part.u())));
        }
    }

    // --- Schutz vor Zerstörung ---

    public boolean isProtected(Block b) {
        // Used by block-break handling; true only for blocks registered through `index`.
        return blocks.contains(key(b.getWorld().getName(), b.getX(), b.getY(), b.getZ()));
    }

    public int countOf(UUID owner) {
        int n = 0;
        for (Portal p : portals) {
            if (p.owner().equals(owner)) n++;
        }
        return n;
    }

    // --- Kosten ---

    private List<String> cost() {
        // Item strings that `ChristmasManager.hasAll`, `takeAll` and `parseItem` understand; the
        // same list is charged on creation and refunded on removal.
        return mgr.cfg().getStringList("portal.cost");
    }

    // --- Anlegen und Entfernen ---

    /**
     * Baut am angepeilten Boden ein Portal und Richtung Blick. Prüft ALLE
     * Bedingungen erst und zieht die Kosten ganz am Ende – schlägt es unterwegs
     * fehl, gibt es keinen Materialverlust.
     *
     * @return Nachrichten-Key: portal-created, portal-need, portal-limit,
     *         portal-no-space, portal-no-market, portal-world oder
     *         portal-disabled.
     */
    public String create(Player p, Block ground) {
        // Checks go from cheapest to most expensive, and nothing in the world or inventory changes
        // until all of them pass.
        if (!mgr.cfg().getBoolean("portal.enable", true)) return "portal-disabled";
        if (mgr.market().spawn() == null) return "portal-no-market";

        List<String> worlds = mgr.cfg().getStringList("portal.allowed-worlds");
        if (!worlds.isEmpty() && !worlds.contains(p.getWorld().getName())) return "portal-world";

        // The limit is at least 1, even if the config says 0. Holders of `xmas.admin` skip the
        // limit entirely.
        int limit = Math.max(1, mgr.cfg().getInt("portal.limit-per-player", 1));
        if (!p.hasPermission("xmas.admin") && countOf(p.getUniqueId()) >= limit) return "portal-limit";

        // Ausrichtung: Eingang senkrecht zur Blickrichtung.
        BlockFace f = p.getFacing();
        // If the player faces north or south, the frame runs along X and the walk-through
        // direction is Z.
        boolean axisX = f == BlockFace.NORTH || f == BlockFace.SOUTH;
        // The portal's anchor is the block above the clicked ground, which is the standing surface
        // in the middle of the opening.
        Block base = ground.getRelative(BlockFace.UP);
        Portal portal = new Portal(p.getUniqueId(), p.getName(), p.getWorld().getName(),
                base.getX(), base.getY(), base.getZ(), axisX);

        // Bauplatz: freie Luft (passierbare Blöcke wie Gras dürfen verdrängt werden, Flüssigkeiten nicht)
        // und ein fester Boden unter der Öffnung.
        World w = p.getWorld();
        // Every frame cell must be `free`; a liquid or solid block anywhere cancels the build.
        for (Part part : parts()) {
            if (!free(w.getBlockAt(bx(portal, part.u()), portal.y() + part.v(), bz(portal, part.u()))))
                return "portal-no-space";
        }
        // The 3x3 opening must also be free, or players could not walk through it.
        for (int u = -1; u <= 1; u++) {
            for (int v = 0; v <= 2; v++) {
                if (!free(w.getBlockAt(bx(portal, u), portal.y() + v, bz(portal, u))))
                    return "portal-no-space";
            }
        }
        // All five blocks under the frame width (u -2..2, one below the anchor) must be solid.
        for (int u = -2; u <= 2; u++) {
            if (!w.getBlockAt(bx(portal, u), portal.y() - 1, bz(portal, u)).getType().isSolid())
                return "portal-no-space";
        }

        // Kosten prüfen und zum Schluss ziehen (Admins: gratis).
        List<String> cost = cost();
        // `takeAll` runs only after `hasAll` succeeds, so a player who lacks items loses nothing.
        if (!p.hasPermission("xmas.admin")) {
            if (!ChristmasManager.hasAll(p, cost)) return "portal-need";
            ChristmasManager.takeAll(p, cost);
        }

        // Bauen; die Kerzen werden brennend gesetzt.
        for (Part part : parts()) {
            Block b = w.getBlockAt(bx(portal, part.u()), portal.y() + part.v(), bz(portal, part.u()));
            // Candles get their own block data so they are placed already lit; every block is
            // placed with physics off.
            if (part.material() == Material.RED_CANDLE) {
                Candle c = (Candle) Material.RED_CANDLE.createBlockData();
                c.setLit(true);
                b.setBlockData(c, false);
            } else {
                b.setType(part.material(), false);
            }
        }
        // List, index and file are updated together; if the save fails, the portal still exists in
        // memory.
        portals.add(portal);
        index(portal);
        save();
        w.spawnParticle(Particle.END_ROD, bx(portal, 0) + 0.5, portal.y() + 1.5, bz(portal, 0) + 0.5,
                60, 1.0, 1.0, 1.0, 0.08);
        w.playSound(p.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 1f, 1.3f);
        return "portal-created";
    }

    /**
     * Air counts as free, and so do passable blocks such as grass, but water and lava do not.
     */
    private static boolean free(Block b) {
        return b.getType().isAir() || (b.isPassable() && !b.isLiquid());
    }

    /**
     * Entfernt das Portal, in dessen Rahmen der angeschaute Block sitzt.
     * Erstattet die Kosten (nur an den Besitzer), wenn portal.refund an ist.
     */
    public String remove(Player p, Block target) {
        // The first portal that has a frame block at the target position wins; a block inside the
        // opening matches none.
        Portal found = null;
        for (Portal portal : portals) {
            if (!portal.world().equals(target.getWorld().getName())) continue;
            for (Part part : parts()) {
                if (bx(portal, part.u()) == target.getX()
                        && portal.y() + part.v() == target.getY()
                        && bz(portal, part.u()) == target.getZ()) {
                    found = portal;
                    break;
                }
            }
            if (found != null) break;
        }
        if (found == null) return "portal-none";
        // The owner can always remove a portal; anyone else needs `xmas.admin`.
        if (!found.owner().equals(p.getUniqueId()) && !p.hasPermission("xmas.admin")) {
            return "portal-not-owner";
        }
        // If the world is not loaded, this skips both clearing the block keys and removing the
        // blocks, but the portal still leaves the list.
        World w = Bukkit.getWorld(found.world());
        if (w != null) {
            for (Part part : parts()) {
                blocks.remove(key(found.world(), bx(found, part.u()), found.y() + part.v(), bz(found, part.u())));
                w.getBlockAt(bx(found, part.u()), found.y() + part.v(), bz(found, part.u()))
                        .setType(Material.AIR, false);
            }
        }
        portals.remove(found);
        save();
        // A refund goes only to the owner removing their own portal; an admin removing someone
        // else's portal gets nothing back.
        if (mgr.cfg().getBoolean("portal.refund", true) && found.owner().equals(p.getUniqueId())) {
            for (String c : cost()) {
                ItemStack it = ChristmasManager.parseItem(c);
                if (it != null) RewardUtil.give(p, it);
            }
        }
        return "portal-removed";
    }

    /** Zurück vor das zuletzt benutzte Portal. */
    public String back(Player p) {
        // Return spots live only in memory and are set by `teleport`.
        Location l = origin.get(p.getUniqueId());
        if (l == null) return "portal-back-none";
        p.teleport(l);
        return "portal-back-ok";
    }

    // --- Laufzeit: Ladezeit und Teleport ---

    private void tick() {
        tickCount++;
        long now = System.currentTimeMillis();
        // The delay is at least 1 second; the cooldown may be 0.
        long delay = Math.max(1, mgr.cfg().getInt("portal.teleport-delay-seconds", 3)) * 1000L;
        long cd = Math.max(0, mgr.cfg().getInt("portal.cooldown-seconds", 10)) * 1000L;
        Set<UUID> inside = new HashSet<>();

        for (Portal portal : portals) {
            World w = Bukkit.getWorld(portal.world());
            // Skips portals whose world or chunk is not loaded; `>> 4` turns block coordinates
            // into chunk coordinates.
            if (w == null || !w.isChunkLoaded(portal.x() >> 4, portal.z() >> 4)) continue;
            boolean near = false;
            for (Player p : w.getPlayers()) {
                // Players within 40 blocks turn on the effects; only those within 6 blocks go on
                // to the cheaper-to-skip opening check.
                if (p.getLocation().distanceSquared(new Location(w, portal.x(),
                        portal.y(), portal.z())) <= 40 * 40) near = true;
                if (p.getLocation().distanceSquared(new Location(w, portal.x(),
                        portal.y(), portal.z())) > 6 * 6) continue;
                if (!inOpening(portal, p.getLocation())) continue;
                inside.add(p.getUniqueId());
                // A player on cooldown is still added to `inside`, but the countdown does not
                // start.
                if (cooldown.getOrDefault(p.getUniqueId(), 0L) > now) continue;
                // Records the first tick spent in the opening; later ticks reuse that start time.
                long start = entering.computeIfAbsent(p.getUniqueId(), k -> now);
                long left = delay - (now - start);
                if (left > 0) {
                    p.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(
                            mgr.raw("portal-countdown").replace("%s%",
                                    String.valueOf((left + 999) / 1000))));
                    w.spawnParticle(Particle.END_ROD, p.getLocation().add(0, 1, 0), 3, 0.3, 0.6, 0.3, 0.02);
                } else {
                    // Clearing `entering` and setting the cooldown stop the player from being sent
                    // again while still standing in the opening.
                    teleport(p, portal);
                    entering.remove(p.getUniqueId());
                    cooldown.put(p.getUniqueId(), now + cd);
                }
            }
            // Particles appear only if a player is near, and only every second tick, which is
            // every 10 server ticks.
            if (!near || tickCount % 2 != 0) continue;
            // Portal-Optik: kalte Funken und Schneewirbel in der Öffnung.
            double cx = bx(portal, 0) + 0.5;
            double cz = bz(portal, 0) + 0.5;
            for (int i = 0; i < 12; i++) {
                // Random spot across the opening: u from -1.4 up to 1.4 sideways, v from 0 up to 3
                // in height.
                double u = (ChristmasManager.RANDOM.nextDouble() * 2 - 1) * 1.4;
                double v = ChristmasManager.RANDOM.nextDouble() * 3.0;
                double x = portal.axisX() ? cx + u : cx;
                double z = portal.axisX() ? cz : cz + u;
                Color c = ChristmasManager.RANDOM.nextBoolean() ? Color.fromRGB(120, 200, 255) : Color.WHITE;
                spawnDust(w, x, portal.y() + v, z, c);
            }
            w.spawnParticle(Particle.SNOWFLAKE, cx, portal.y() + 1.5, cz, 6, 0.8, 1.2, 0.8, 0.01);
            w.spawnParticle(Particle.END_ROD, cx, portal.y() + 1.5, cz, 2, 0.9, 1.3, 0.9, 0.01);
        }
        // Wer den Eingang verlässt, verliert die Ladezeit.
        entering.keySet().removeIf(id -> !inside.contains(id));
    }

    /** Farbige Partikel – "DUST" (neu) oder "REDSTONE" (alt), versionssicher. */
    private void spawnDust(World w, double x, double y, double z, Color c) {
        // Looks the particle up by name on each call and uses whichever of the two names exists;
        // if neither exists, nothing is drawn.
        Particle dust;
        try {
            dust = Particle.valueOf("DUST");
        } catch (IllegalArgumentException e) {
            try {
                dust = Particle.valueOf("REDSTONE");
            } catch (IllegalArgumentException ex) {
                return;
            }
        }
        w.spawnParticle(dust, x, y, z, 1, 0, 0, 0, 0, new Particle.DustOptions(c, 1.2f));
    }

    /**
     * Hit box of the opening. Across the portal it spans the three opening blocks, and through it
     * the portal's block depth plus 0.4 on each side. Example: with axisX and x=10, X 9.0 to under
     * 12.0 counts.
     */
    private boolean inOpening(Portal p, Location l) {
        double x = l.getX(), y = l.getY(), z = l.getZ();
        if (y < p.y() - 0.2 || y > p.y() + 3) return false;
        if (p.axisX()) {
            return x >= p.x() - 1 && x < p.x() + 2
                    && z >= p.z() - 0.4 && z < p.z() + 1.4;
        }
        return z >= p.z() - 1 && z < p.z() + 2
                && x >= p.x() - 0.4 && x < p.x() + 1.4;
    }

    /**
     * The market spawn is read again here, because it may have been removed after the portal was
     * built.
     */
    private void teleport(Player p, Portal portal) {
        Location dest = mgr.market().spawn();
        if (dest == null) {
            p.sendMessage(mgr.msg("portal-no-market"));
            return;
        }
        // Rücksprung 2,5 Blöcke vor dem Portal, auf der Seite, auf der der Spieler stand, mit Blick zum Portal.
        double side = portal.axisX() ? Math.signum(p.getLocation().getZ() - (portal.z() + 0.5))
                : Math.signum(p.getLocation().getX() - (portal.x() + 0.5));
        // A player exactly on the middle line is placed on the positive side.
        if (side == 0) side = 1;
        // Example with axisX, z=5 and the player at z=4.2: side is -1, so the return spot is z=3.0
        // at yaw 0, facing +Z toward the portal.
        double ox = portal.axisX() ? portal.x() + 0.5 : portal.x() + 0.5 + side * 2.5;
        double oz = portal.axisX() ? portal.z() + 0.5 + side * 2.5 : portal.z() + 0.5;
        Location back = new Location(Bukkit.getWorld(portal.world()), ox, portal.y(), oz,
                portal.axisX() ? (side > 0 ? 180f : 0f) : (side > 0 ? 90f : -90f), 0f);
        // Only the latest return spot is kept per player.
        origin.put(p.getUniqueId(), back);

        // Particles at the departure spot, drawn before the move.
        p.getWorld().spawnParticle(Particle.END_ROD, p.getLocation().add(0, 1, 0),
                30, 0.4, 0.8, 0.4, 0.05);
        p.teleport(dest);
        // After the teleport, `p.getWorld()` is the destination world.
        p.getWorld().playSound(dest, Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 1.4f);
        p.getWorld().spawnParticle(Particle.SNOWFLAKE, dest.clone().add(0, 1, 0),
                40, 0.6, 0.8, 0.6, 0.03);
        // Meldung mit klickbarem Rücksprung-Button.
        TextComponent msg = new TextComponent(mgr.prefixed(mgr.raw("portal-teleported")) + " ");
        TextComponent click = new TextComponent(mgr.raw("portal-back-click"));
        // The click runs the command that leads to `back`.
        click.setClickEvent(new ClickEvent(
                ClickEvent.Action.RUN_COMMAND, "/xmas market back"));
        msg.addExtra(click);
        p.spigot().sendMessage(msg);
    }
}
