/*
 * Runs a timed gift flight to placed stockings: a repeating check launches a flight when the date
 * window, config flags, online players and the minimum interval all allow it. launch() keeps only
 * stockings whose frame exists in a loaded chunk, picks the world with the most of them, orders
 * them by a greedy nearest-neighbour route and spawns a floating, non-persistent santa model. A
 * per-tick task then flies the model to each hover point, drops a present during the hover and
 * finally flies away. The route state (queue, index, hover, leaving, yaw) is shared across ticks,
 * and finish() clears it.
 */
package de.fendetro.adventskalender.christmas;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Santa-Flug zu den Strümpfen: fliegt die platzierten Strümpfe einer Welt
 * nacheinander an und legt unter jedem ein Geschenk ab. Alles temporär,
 * mit Sound- und Partikel-Effekten.
 */
final class StockingFlight {

    private final ChristmasManager mgr;
    private final StockingManager stockings;

    /**
     * checkTask repeats the eligibility check; flightTask is non-null exactly while a flight runs,
     * which running() and launch() rely on.
     */
    private BukkitTask checkTask;
    private BukkitTask flightTask;
    private LivingEntity santa;
    /**
     * Milliseconds of the last successful launch; it starts at zero, so the first check passes the
     * interval test.
     */
    private long lastFlight;

    private List<StockingManager.Placed> queue = new ArrayList<>();
    /**
     * Position in queue of the stocking currently targeted.
     */
    private int index;
    /**
     * Zero while approaching; from 1 upward it counts hover ticks at the stocking.
     */
    private int hover;
    private boolean leaving;
    private int leaveTicks;
    private Location leaveTarget;

    /**
     * Kept across ticks so turning can be limited per tick instead of snapping.
     */
    private float yaw;
    private int tickCount;

    StockingFlight(ChristmasManager mgr, StockingManager stockings) {
        this.mgr = mgr;
        this.stockings = stockings;
    }

    void start() {
        if (checkTask != null) checkTask.cancel();
        // Cancelling first keeps repeated start() calls from stacking timers; 600 ticks is 30
        // seconds at 20 ticks per second, for both the first delay and the period.
        checkTask = Bukkit.getScheduler().runTaskTimer(mgr.plugin(), this::check, 600L, 600L);
    }

    void stopAll() {
        if (checkTask != null) checkTask.cancel();
        checkTask = null;
        finish();
    }

    boolean running() {
        return flightTask != null;
    }

    private LocalDate date(String key, String def) {
        LocalDate today = LocalDate.now(mgr.plugin().getZone());
        // Reads "MM-DD" into the current year; a missing part, a non-number or an impossible date
        // falls back to December 24 for either key.
        String[] p = mgr.cfg().getString(key, def).split("-");
        try {
            return LocalDate.of(today.getYear(), Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()));
        } catch (Exception e) {
            return LocalDate.of(today.getYear(), 12, 24);
        }
    }

    boolean inWindow() {
        LocalDate today = LocalDate.now(mgr.plugin().getZone());
        // Both ends are inclusive, so with the defaults both December 24 and 25 count; because
        // both dates use the current year, the window is only non-empty when from is on or before
        // until.
        return !today.isBefore(date("stocking-flight.from", "12-24"))
                && !today.isAfter(date("stocking-flight.until", "12-25"));
    }

    private void check() {
        // Cleanup runs on every check, even while a flight is in progress.
        stockings.cleanup();
        if (flightTask != null) return;
        if (!mgr.cfg().getBoolean("stocking-flight.enable", true)) return;
        if (!mgr.cfg().getBoolean("stocking.enable", true)) return;
        if (!inWindow() || Bukkit.getOnlinePlayers().isEmpty()) return;
        // Config minutes are clamped to at least 1; the default 20 gives 1,200,000 ms between
        // launches.
        long every = Math.max(1, mgr.cfg().getLong("stocking-flight.interval-minutes", 20)) * 60_000L;
        if (System.currentTimeMillis() - lastFlight < every) return;
        launch(false);
    }

    /**
     * Startet einen Flug in der Welt mit den meisten anfliegbaren Strümpfen.
     * Mit {@code force} werden auch Strümpfe angeflogen, die heute schon
     * beschenkt wurden oder noch ein Geschenk haben.
     */
    boolean launch(boolean force) {
        // Only one flight may run at a time.
        if (flightTask != null) return false;
        String today = LocalDate.now(mgr.plugin().getZone()).toString();
        Map<String, List<StockingManager.Placed>> byWorld = new HashMap<>();
        for (StockingManager.Placed pl : new ArrayList<>(stockings.placed().values())) {
            World w = Bukkit.getWorld(pl.world);
            // Stockings in a missing world or an unloaded chunk are skipped; shifting block x and
            // z right by 4 gives the chunk coordinates.
            if (w == null || !w.isChunkLoaded(pl.x >> 4, pl.z >> 4)) continue;
            ItemFrame f = stockings.frameOf(pl);
            if (f == null) continue;
            // Without force, a stocking gifted today or still holding a present is not visited.
            if (!force && (today.equals(pl.lastDay) || pl.presentKey != null)) continue;
            byWorld.computeIfAbsent(pl.world, k -> new ArrayList<>()).add(pl);
        }
        List<StockingManager.Placed> best = new ArrayList<>();
        for (List<StockingManager.Placed> l : byWorld.values()) {
            // Only a strictly larger list replaces best, so on a tie the world met first in
            // HashMap order wins.
            if (l.size() > best.size()) best = l;
        }
        if (best.isEmpty()) return false;

        // Route: ab einem zufälligen Strumpf jeweils zum nächstgelegenen
        int max = Math.max(1, mgr.cfg().getInt("stocking-flight.max-stockings-per-flight", 12));
        List<StockingManager.Placed> pool = new ArrayList<>(best);
        queue = new ArrayList<>();
        StockingManager.Placed cur = pool.remove(ChristmasManager.RANDOM.nextInt(pool.size()));
        queue.add(cur);
        while (!pool.isEmpty() && queue.size() < max) {
            StockingManager.Placed from = cur;
            StockingManager.Placed next = pool.stream()
                    .min(Comparator.comparingDouble(x -> dist2(from, x))).get();
            pool.remove(next);
            queue.add(next);
            cur = next;
        }

        World w = Bukkit.getWorld(queue.get(0).world);
        Location first = hoverPoint(queue.get(0));
        double ang = ChristmasManager.RANDOM.nextDouble() * Math.PI * 2.0;
        // Spawns at a random point on a 45-block circle around the first hover point, 22 blocks
        // higher.
        Location spawn = first.clone().add(Math.cos(ang) * 45.0, 22.0, Math.sin(ang) * 45.0);
        try {
            santa = mgr.santa().createModel(spawn);
            santa.setGravity(false);
            santa.setInvulnerable(true);
            santa.setSilent(true);
            santa.setPersistent(false);
        } catch (Throwable t) {
            mgr.plugin().getLogger().warning("Santa-Flug konnte nicht gestartet werden: " + t);
            finish();
            return false;
        }
        // Set only after a successful spawn, so forced launches also restart the interval.
        lastFlight = System.currentTimeMillis();
        index = 0;
        hover = 0;
        leaving = false;
        tickCount = 0;
        yaw = spawn.getYaw();

        for (Player p : w.getPlayers()) p.sendMessage(mgr.msg("stocking-flight-started"));
        w.playSound(spawn, Sound.BLOCK_AMETHYST_BLOCK_CHIME, SoundCategory.RECORDS, 4f, 1.4f);
        // Ticks every game tick, starting one tick later.
        flightTask = Bukkit.getScheduler().runTaskTimer(mgr.plugin(), this::tick, 1L, 1L);
        return true;
    }

    private double dist2(StockingManager.Placed a, StockingManager.Placed b) {
        double dx = a.x - b.x, dy = a.y - b.y, dz = a.z - b.z;
        return dx * dx + dy * dy + dz * dz;
    }

    private Location hoverPoint(StockingManager.Placed pl) {
        // Hovers at the centre of the frame's block, 2.2 blocks above it.
        return new Location(Bukkit.getWorld(pl.world), pl.x + 0.5, pl.y + 2.2, pl.z + 0.5);
    }

    private void tick() {
        // Ends the flight if the model was removed or died.
        if (santa == null || !santa.isValid()) {
            finish();
            return;
        }
        World w = santa.getWorld();
        Location pos = santa.getLocation();
        tickCount++;

        // Schweif + leichter Sound-Tick (ab und zu)
        w.spawnParticle(Particle.END_ROD, pos.clone().add(0, 1.0, 0), 2, 0.3, 0.3, 0.3, 0.01);
        w.spawnParticle(Particle.SNOWFLAKE, pos.clone().add(0, 0.8, 0), 4, 0.4, 0.4, 0.4, 0.02);
        if (tickCount % 16 == 0) {
            // Picks a random semitone offset from -4 to +3; for example, nextInt returning 4 gives
            // pitch 2^0 = 1.0.
            float pitch = (float) Math.pow(2.0, (ChristmasManager.RANDOM.nextInt(8) - 4) / 12.0);
            w.playSound(pos, Sound.BLOCK_NOTE_BLOCK_BELL, SoundCategory.RECORDS, 2.5f, pitch);
        }

        if (leaving) {
            // The departure lasts 70 ticks at 0.9 blocks per tick and ends then, whether or not
            // leaveTarget is reached.
            leaveTicks--;
            moveToward(pos, leaveTarget, 0.9);
            if (leaveTicks <= 0) finish();
            return;
        }

        // Zum nächsten noch vorhandenen Strumpf überspringen
        while (index < queue.size() && stockings.frameOf(queue.get(index)) == null) index++;
        if (index >= queue.size()) {
            startLeaving(pos);
            return;
        }

        StockingManager.Placed pl = queue.get(index);
        Location target = hoverPoint(pl);
        if (hover == 0) {
            // Anfliegen mit gedämpfter Geschwindigkeit -> sanfte Landung
            double d = pos.distance(target);
            double speed = Math.max(0.2, mgr.cfg().getDouble("stocking-flight.speed", 0.7));
            // Slows near the target: at distance 10 the value is 1.2, capped to the default 0.7;
            // at 2 it is 0.24; near 0.5 the 0.08 floor applies.
            moveToward(pos, target, Math.min(speed, Math.max(0.08, d * 0.12)));
            // d is measured before this tick's move, so hovering starts on the tick after arriving
            // within half a block.
            if (d < 0.5) hover = 1;
            return;
        }

        hover++;
        // The present appears on the 14th hover count, and the route moves on once the counter
        // passes 36.
        if (hover == 14) placePresent(pl);
        if (hover > 36) {
            hover = 0;
            index++;
        }
    }

    /** Bewegt Santa {@code step} Blöcke in Richtung {@code target} und dreht ihn. */
    private void moveToward(Location pos, Location target, double step) {
        double dx = target.getX() - pos.getX();
        double dy = target.getY() - pos.getY();
        double dz = target.getZ() - pos.getZ();
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 1.0e-6) return;
        // Limiting f to 1 puts the model exactly on the target instead of overshooting it.
        double f = Math.min(1.0, step / len);
        double nx = pos.getX() + dx * f;
        double ny = pos.getY() + dy * f;
        double nz = pos.getZ() + dz * f;
        double hx = target.getX() - pos.getX(), hz = target.getZ() - pos.getZ();
        // Turns only when the target is more than half a block away horizontally, so the model
        // does not spin while directly above it.
        if (hx * hx + hz * hz > 0.25) {
            float want = (float) Math.toDegrees(Math.atan2(-hx, hz));
            // Wraps the difference into roughly -180..180; for want 170 and yaw -170,
            // (340+540)%360-180 = -20, the short way round; each tick turns at most 14 degrees.
            float diff = (want - yaw + 540f) % 360f - 180f;
            yaw += Math.max(-14f, Math.min(14f, diff));
        }
        santa.teleport(new Location(pos.getWorld(), nx, ny, nz, yaw, 0f));
    }

    private void startLeaving(Location pos) {
        leaving = true;
        leaveTicks = 70;
        double ang = ChristmasManager.RANDOM.nextDouble() * Math.PI * 2.0;
        leaveTarget = pos.clone().add(Math.cos(ang) * 60.0, 35.0, Math.sin(ang) * 60.0);
    }

    private void placePresent(StockingManager.Placed pl) {
        World w = Bukkit.getWorld(pl.world);
        if (w == null) return;
        String today = LocalDate.now(mgr.plugin().getZone()).toString();
        Block frame = w.getBlockAt(pl.x, pl.y, pl.z);
        Block spot = null;
        // Checks one and then two blocks below the frame: the first air block is used, and a solid
        // block at the first step ends the search.
        for (int i = 1; i <= 2 && spot == null; i++) {
            Block b = frame.getRelative(0, -i, 0);
            if (b.getType().isAir()) spot = b;
            else if (b.getType().isSolid()) break;
        }
        // Without a spot, lastDay is not set, so the stocking stays eligible for a later flight.
        if (spot == null) return;

        List<String> skins = mgr.cfg().getStringList("magic-tree.presents");
        // A plain chest is used when no present skins are configured.
        if (skins.isEmpty()) spot.setType(Material.CHEST, false);
        else mgr.trees().setSkin(spot, skins.get(ChristmasManager.RANDOM.nextInt(skins.size())));

        stockings.registerPresent(pl, spot);
        // Marking the day and saving keeps the stocking from being gifted again today unless a
        // flight is forced.
        pl.lastDay = today;
        stockings.save();

        Location at = spot.getLocation().add(0.5, 0.6, 0.5);
        w.spawnParticle(Particle.END_ROD, at, 25, 0.3, 0.3, 0.3, 0.05);
        w.spawnParticle(Particle.HAPPY_VILLAGER, at, 12, 0.3, 0.3, 0.3, 0.0);
        w.playSound(at, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.3f);
        w.playSound(at, Sound.BLOCK_NOTE_BLOCK_CHIME, SoundCategory.RECORDS, 1.5f, 1.5f);

        // Only an online owner gets the coordinates message.
        Player owner = Bukkit.getPlayer(pl.owner);
        if (owner != null) {
            owner.sendMessage(mgr.msg("stocking-present-placed",
                    "%x%", String.valueOf(spot.getX()),
                    "%y%", String.valueOf(spot.getY()),
                    "%z%", String.valueOf(spot.getZ())));
        }
    }

    private void finish() {
        if (flightTask != null) flightTask.cancel();
        flightTask = null;
        if (santa != null) {
            try {
                // Errors while removing the model are ignored so that santa is still cleared.
                santa.remove();
            } catch (Throwable ignored) {
            }
            santa = null;
        }
        // Emptying the queue makes currentSock() return null once a flight ends.
        queue = new ArrayList<>();
        leaving = false;
    }

    /** ID des Strumpfs, der gerade angeflogen wird, sonst {@code null}. */
    UUID currentSock() {
        // This is also null while leaving, because index has passed the end of the queue.
        return index < queue.size() ? queue.get(index).id : null;
    }
}
