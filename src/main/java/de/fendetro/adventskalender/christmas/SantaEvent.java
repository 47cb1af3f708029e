/*
 * Runs a timed gift-giving event at one location. start spawns a model entity, optionally flies it
 * in with a sleigh and two horse reindeer, starts the melody and a patrol walk, then a
 * once-per-second timer counts down the boss bar, drops gifts and clears expired snow trail
 * blocks. Three scheduler tasks share `loc`: the per-second timer, the per-tick walk task and the
 * every-2-tick flight task; walking is paused while `flying` is true. stop cancels every task and
 * removes the placed snow, entities and bar, and start refuses to run again until stop has reset
 * `active`.
 */
package de.fendetro.adventskalender.christmas;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Horse;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Der Wichtel verteilt Geschenke (echte Geschenk-Items). Er erscheint an einem
 * Ort, bleibt dort fuer die angegebene Dauer (Boss-Bar) und verschwindet wieder.
 * Optional fliegt der Wichtel vorher mit Rentieren und einem Schlitten ein und landet.
 */
public final class SantaEvent {

    private final ChristmasManager mgr;

    /**
     * Guards the lifecycle: start returns early while true and stop returns early while false, so
     * each runs at most once per event.
     */
    private boolean active;
    /**
     * Fixed centre of the event: the patrol radius is measured from here and the flight ends here.
     */
    private Location origin;   // Zielort
    /**
     * Current position of the model; the flight and walk tasks overwrite it on every step, and
     * gifts, particles and the drop-message range follow it.
     */
    private Location loc;      // Standort des (Boden-)Wichtels
    private LivingEntity stand;
    private BossBar bar;
    private BukkitTask task;
    /**
     * Both counted in seconds; left drops by one each time the 20-tick timer runs.
     */
    private int total;
    private int left;

    // Patrouille
    private BukkitTask walkTask;
    /**
     * Null means the walk task must pick a new waypoint on its next tick.
     */
    private Location walkTarget;
    /**
     * Ticks still to wait before walking resumes.
     */
    private int walkPause;
    /**
     * Heading in degrees, turned at most 10 degrees per tick toward the waypoint.
     */
    private float walkYaw; // sanft gedrehte Blickrichtung
    private Block lastStep;

    // Schlitten / Anflug
    private boolean flying;
    private BukkitTask flightTask;
    /**
     * Holds the reindeer horses so endFlight and endFlightSilently can remove them.
     */
    private final List<LivingEntity> flightEntities = new ArrayList<>();
    private ArmorStand sleighStand;
    /**
     * Counts runs of the flight timer and is compared against the total step count.
     */
    private int flightStep;

    // Schneespuren
    private final Map<Block, Long> trail = new HashMap<>(); // Block -> Ablauf-Zeit

    // Melodie + Geschenk-Info-Takt
    private final SantaMelody melody;
    /**
     * Millis of the last drop notice; resetting it to 0 lets the first gift of an event announce
     * itself.
     */
    private long lastDropMsg;

    SantaEvent(ChristmasManager mgr) {
        this.mgr = mgr;
        this.melody = new SantaMelody(mgr);
    }

    public boolean isActive() { return active; }

    /**
     * Returns a copy, so callers cannot move the live position.
     */
    public Location getLocation() { return loc == null ? null : loc.clone(); }

    /** Zufaelliger konfigurierter Wichtel-Ort, sonst null. */
    public Location randomLocation() {
        // Picks up to 10 random entries, with repeats; entries whose world is not loaded are
        // skipped, and an empty list returns null at once.
        List<Map<?, ?>> list = mgr.cfg().getMapList("santa.locations");
        for (int tries = 0; tries < 10 && !list.isEmpty(); tries++) {
            Map<?, ?> m = list.get(ChristmasManager.RANDOM.nextInt(list.size()));
            World w = Bukkit.getWorld(String.valueOf(m.get("world")));
            if (w != null) {
                return new Location(w, num(m.get("x")), num(m.get("y")), num(m.get("z")));
            }
        }
        return null;
    }

    private static double num(Object o) {
        // Missing or non-numeric coordinates become 0.
        return o instanceof Number n ? n.doubleValue() : 0;
    }

    /** Dauer as readable string, e.g. "5 min" or "1h". */
    public static String formatDuration(int sec) {
        // Whole hours win, then whole minutes: 7200 gives "2h", 300 gives "5 min", 90 gives "90s",
        // and 0 gives "0s" because the minimum checks fail.
        if (sec % 3600 == 0 && sec >= 3600) return (sec / 3600) + "h";
        if (sec % 60 == 0 && sec >= 60) return (sec / 60) + " min";
        return sec + "s";
    }

    public void start(int seconds, Location where) {
        // Needs a location with a world; calls made while an event is running are ignored.
        if (active || where == null || where.getWorld() == null) return;
        active = true;
        origin = where.clone();
        loc = where.clone();
        // Enforces at least 5 seconds, so start(2, ...) runs for 5.
        total = left = Math.max(5, seconds);

        // The model appears at the target first; when the sleigh is on, the flight timer moves it
        // to the start of the flight on its first run.
        stand = createModel(loc);

        // The bar starts with no viewers; the timer adds all online players every second, so
        // players who join later also get it.
        bar = Bukkit.createBossBar(barTitle(), BarColor.RED, BarStyle.SOLID);
        if (mgr.cfg().getBoolean("santa.sleigh.enable", true)) {
            beginFlight();
        }
        Bukkit.broadcastMessage(mgr.msg("santa-started",
                "%x%", String.valueOf(loc.getBlockX()),
                "%y%", String.valueOf(loc.getBlockY()),
                "%z%", String.valueOf(loc.getBlockZ()),
                "%world%", loc.getWorld().getName(),
                "%duration%", formatDuration(total)));
        lastDropMsg = 0;
        melody.play(loc.getWorld());
        startWalking();

        // At least 1 second between drop chances; the chance is a percentage, so 100 means every
        // eligible second drops.
        int dropEvery = Math.max(1, mgr.cfg().getInt("santa.drop-interval", 3));
        double chance = mgr.cfg().getDouble("santa.drop-chance", 100);

        // Runs first after 20 ticks and then every 20 ticks, about once per second.
        task = Bukkit.getScheduler().runTaskTimer(mgr.plugin(), () -> {
            left--;
            fadeTrail(false);
            // stop(true) cancels this very task, so the return stops this run from touching the
            // removed bar.
            if (left <= 0) { stop(true); return; }
            bar.setTitle(barTitle());
            // The ratio is clamped to 0..1, the only range a Bukkit boss bar accepts.
            bar.setProgress(Math.max(0, Math.min(1, left / (double) total)));
            for (Player p : Bukkit.getOnlinePlayers()) bar.addPlayer(p);
            loc.getWorld().spawnParticle(Particle.SNOWFLAKE, loc.clone().add(0, 2, 0), 20, 1, 1, 1, 0.02);
            // Elapsed seconds decide eligibility: with dropEvery 3, drops may happen at seconds 3,
            // 6, 9, and so on. Gifts can also fall during the flight, around the flying model.
            if ((total - left) % dropEvery == 0 && ChristmasManager.RANDOM.nextDouble() * 100 < chance) {
                dropGift();
            }
        }, 20L, 20L);
    }

    /**
     * Create the Santa model — a Mannequin where supported (with the configured
     * skin), otherwise/on failure a red ArmorStand.
     */
    LivingEntity createModel(Location loc) {
        LivingEntity stand = null;
        String name = ChristmasManager.color(mgr.cfg().getString("santa.name", "&cSanta Claus"));
        String skin = mgr.cfg().getString("santa.skin-url", "");
        String model = mgr.cfg().getString("santa.model", "AUTO").toUpperCase();
        String skinPlayer = mgr.cfg().getString("santa.skin-player", "");
        // A Mannequin is used unless the config asks for ARMOR_STAND or MannequinSupport reports
        // no support.
        boolean mannequin = !model.equals("ARMOR_STAND") && MannequinSupport.supported();

        if (mannequin) {
            try {
                stand = MannequinSupport.spawn(loc, name, skin, skinPlayer);
                // No skin and no player skin — give the default appearance a red outfit.
                if (skin.isBlank() && skinPlayer.isBlank()) {
                    EntityEquipment eq = stand.getEquipment();
                    eq.setHelmet(dyed(Material.LEATHER_HELMET));
                    eq.setChestplate(dyed(Material.LEATHER_CHESTPLATE));
                    eq.setLeggings(dyed(Material.LEATHER_LEGGINGS));
                    eq.setBoots(dyed(Material.LEATHER_BOOTS));
                }
            } catch (Throwable t) {
                mgr.plugin().getLogger().warning("Mannequin konnte nicht erzeugt werden, nutze Rüstungsständer: " + t);
                if (stand != null) stand.remove();
                stand = null;
            }
        }
        // Fallback model; a configured skin URL becomes a textured player head, otherwise the head
        // is a red leather helmet.
        if (stand == null) {
            stand = loc.getWorld().spawn(loc, ArmorStand.class, s -> {
                s.setPersistent(false);
                s.setInvulnerable(true);
                s.setGravity(false);
                s.setArms(true);
                s.setCustomName(name);
                s.setCustomNameVisible(true);
                ItemStack head = skin.isBlank() ? dyed(Material.LEATHER_HELMET) : skull(skin);
                s.getEquipment().setHelmet(head);
                s.getEquipment().setChestplate(dyed(Material.LEATHER_CHESTPLATE));
                s.getEquipment().setLeggings(dyed(Material.LEATHER_LEGGINGS));
                s.getEquipment().setBoots(dyed(Material.LEATHER_BOOTS));
            });
        }
        return stand;
    }

    private String barTitle() {
        // Fills %time% with the seconds still left.
        return mgr.raw("santa-bossbar").replace("%time%", String.valueOf(left));
    }

    private static ItemStack dyed(Material m) {
        ItemStack it = new ItemStack(m);
        // The cast only holds for leather armor, which is all this class passes in.
        LeatherArmorMeta meta = (LeatherArmorMeta) it.getItemMeta();
        if (meta != null) { meta.setColor(Color.RED); it.setItemMeta(meta); }
        return it;
    }

    /**
     * The profile UUID is derived from the URL bytes, so the same URL always yields the same UUID.
     * A malformed URL returns a plain head without the profile.
     */
    private static ItemStack skull(String url) {
        ItemStack it = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) it.getItemMeta();
        if (meta == null) return it;
        try {
            PlayerProfile prof = Bukkit.createPlayerProfile(
                    UUID.nameUUIDFromBytes(url.getBytes()), "santa");
            PlayerTextures tex = prof.getTextures();
            tex.setSkin(new URL(url));
            prof.setTextures(tex);
            meta.setOwnerProfile(prof);
            it.setItemMeta(meta);
        } catch (MalformedURLException ignored) {}
        return it;
    }

    // =============================================================
    // Patrouille: der Wichtel läuft im konfigurierten Radius umher
    // und drückt winterliche Spuren in den Schnee
    // =============================================================
    private void startWalking() {
        // Cancels any earlier walk task first so two never run at once; a radius of 0 or less
        // turns walking off.
        stopWalking();
        if (mgr.cfg().getDouble("santa.walk-radius", 0.0) <= 0) return;
        walkYaw = loc.getYaw();
        walkTask = Bukkit.getScheduler().runTaskTimer(mgr.plugin(), this::walkStep, 20L, 1L);
    }

    private void stopWalking() {
        if (walkTask != null) walkTask.cancel();
        walkTask = null;
        walkTarget = null;
    }

    /** Standfläche (Kopf-Freiheit + fester Untergrund) auf einer Säule, sonst NaN. */
    private double groundAt(World w, double x, double z, double fromY) {
        // Scans five levels, from fromY+1 down to fromY-3: for fromY 64.3 it checks 65, 64, 63, 62
        // and 61. It returns the first level with open feet, air overhead and a solid floor below.
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        for (int by = (int) Math.floor(fromY) + 1; by >= (int) Math.floor(fromY) - 3; by--) {
            Block feet = w.getBlockAt(bx, by, bz);
            if (feet.getType().isSolid() || feet.isLiquid()) continue;          // Füße
            if (!w.getBlockAt(bx, by + 1, bz).getType().isAir()) continue;      // Kopf
            if (w.getBlockAt(bx, by - 1, bz).getType().isSolid()) return by;
        }
        return Double.NaN;
    }

    /** Ein Tick der Patrouille (jeden Tick). */
    private void walkStep() {
        // The task keeps running while flying but does nothing until the flight ends.
        if (!active || flying || stand == null || stand.isDead()) return;
        // The radius is read from the config every tick, so changes take effect without
        // restarting.
        double radius = mgr.cfg().getDouble("santa.walk-radius", 0.0);
        if (radius <= 0) return;

        if (walkPause > 0) { walkPause--; return; } // Pause zwischen Wegpunkten

        World w = loc.getWorld();
        if (walkTarget == null) {
            // neues Ziel: zufällig im Radius
            double ang = ChristmasManager.RANDOM.nextDouble() * Math.PI * 2;
            // The distance is 2 + rand * max(1, r-1), clamped to the radius: radius 10 gives 2 to
            // 10 blocks, and radius 1 always gives exactly 1.
            double dist = 2 + ChristmasManager.RANDOM.nextDouble() * Math.max(1, radius - 1);
            double tx = origin.getX() + Math.cos(ang) * Math.min(dist, radius);
            double tz = origin.getZ() + Math.sin(ang) * Math.min(dist, radius);
            double gy = groundAt(w, tx, tz, loc.getY());
            // No ground near the waypoint: wait 20 ticks and try a new one.
            if (Double.isNaN(gy)) { walkPause = 20; return; }
            walkTarget = new Location(w, tx, gy, tz);
        }

        double dx = walkTarget.getX() - loc.getX();
        double dz = walkTarget.getZ() - loc.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Reaching 0.25 blocks horizontally counts as arrival.
        if (dist < 0.25) {
            walkTarget = null;
            // 30 to 109 ticks, about 1.5 to 5.45 seconds at 20 ticks per second.
            walkPause = 30 + ChristmasManager.RANDOM.nextInt(80); // 1.5–5.5 s stehenbleiben
            return;
        }

        // Blick sanft zur Laufrichtung drehen
        float want = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // Takes the shortest turn: for want 170 and walkYaw -170, (340 + 540) % 360 - 180 = -20, a
        // 20-degree turn rather than 340.
        float diff = ((want - walkYaw + 540) % 360) - 180; // -180..180
        walkYaw += Math.max(-10, Math.min(10, diff));
        // The model only moves once its heading is within 45 degrees of the target, so it turns on
        // the spot first.
        if (Math.abs(diff) > 45) return; // erst umdrehen, dann gehen

        // Blocks per tick, at least 0.02; the default 0.07 is about 1.4 blocks per second.
        double speed = Math.max(0.02, mgr.cfg().getDouble("santa.walk-speed", 0.07)); // Blöcke/Tick
        double rad = Math.toRadians(walkYaw);
        // Uses the same yaw convention as the target heading, so moving along walkYaw approaches
        // the waypoint.
        double nx = loc.getX() - Math.sin(rad) * speed;
        double nz = loc.getZ() + Math.cos(rad) * speed;

        // Bleib im Radius, steig höchstens eine Stufe
        double ox = nx - origin.getX(), oz = nz - origin.getZ();
        // A step that would leave the radius is treated like missing ground.
        double gy = (ox * ox + oz * oz > radius * radius) ? Double.NaN : groundAt(w, nx, nz, loc.getY());
        // Drops above or below 1.01 blocks are refused, and after a 10 to 29 tick pause a new
        // waypoint is chosen.
        if (Double.isNaN(gy) || Math.abs(gy - loc.getY()) > 1.01) {
            walkTarget = null; walkPause = 10 + ChristmasManager.RANDOM.nextInt(20);
            return;
        }
        // Height changes by at most 0.25 per tick, so a one-block step takes 4 ticks.
        double ny = loc.getY() + Math.max(-0.25, Math.min(0.25, gy - loc.getY())); // weich folgen

        Location next = new Location(w, nx, ny, nz, walkYaw, 0);
        stand.teleport(next);
        loc = next;

        // leiser Schritt-Ton alle paar Ticks
        if (stand.getTicksLived() % 9 == 0) {
            w.playSound(next, Sound.BLOCK_SNOW_STEP, 0.6f, 1.0f);
        }

        // Schneespuren: nur wo freie Luft ist
        Block feet = w.getBlockAt(next.getBlockX(), (int) Math.floor(gy), next.getBlockZ());
        // Checks only when the model enters a new block, so each block is snowed and timed once
        // per visit.
        if (!feet.equals(lastStep)) {
            lastStep = feet;
            if (mgr.cfg().getBoolean("santa.snow-trail.enabled", true)
                    && feet.getType() == Material.AIR) {
                feet.setType(Material.SNOW, false); // false: ohne Physik-Update
                // Lives at least 1 second; expiry is checked by the per-second timer, so removal
                // can lag by up to about a second.
                long fade = Math.max(1, mgr.cfg().getLong("santa.snow-trail.fade-seconds", 5)) * 1000L;
                trail.put(feet, System.currentTimeMillis() + fade);
            }
        }
    }

    /** Schneespuren nach ihrer kurzen Lebensdauer wieder wegräumen. */
    private void fadeTrail(boolean all) {
        // With all=true every placed layer goes; otherwise only expired ones. A block is reset to
        // air only if it is still snow, so blocks changed since are left alone.
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<Block, Long>> it = trail.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Block, Long> e = it.next();
            if (all || e.getValue() <= now) {
                if (e.getKey().getType() == Material.SNOW) {
                    e.getKey().setType(Material.AIR, false);
                }
                it.remove();
            }
        }
    }

    // =============================================================
    // Schlitten + Rentiere: Anflug aus der Ferne, Landung am Ziel
    // =============================================================
    private void beginFlight() {
        // Clamped so the flight usually ends before the event: total 60 with a config of 15 gives
        // 15. Because of the minimum of 5, a 5-second event flies for 5.
        int seconds = Math.max(5, Math.min(total - 2, mgr.cfg().getInt("santa.sleigh.flight-seconds", 15)));
        double dist = Math.max(20, mgr.cfg().getDouble("santa.sleigh.distance", 70));
        double height = Math.max(8, mgr.cfg().getDouble("santa.sleigh.height", 30));

        double ang = ChristmasManager.RANDOM.nextDouble() * Math.PI * 2;
        Vector dir = new Vector(Math.cos(ang), 0, Math.sin(ang)); // Flugrichtung
        // Starts dist blocks back against the flight direction and height blocks above the target.
        Location from = origin.clone().add(dir.clone().multiply(-dist)); // Start entgegen der Flugrichtung
        from.setY(origin.getY() + height);

        // The flight timer runs every 2 ticks, 10 runs per second at 20 ticks per second; 15
        // seconds gives 150 steps.
        final int steps = seconds * 10; // 10 Schritte/Sekunde
        this.flying = true;
        this.flightStep = 0;
        World w = origin.getWorld();

        // Schlitten (roter Kasten, wie eine Geschenkkiste auf Kufen)
        sleighStand = w.spawn(from, ArmorStand.class, s -> {
            s.setPersistent(false); s.setInvulnerable(true); s.setGravity(false);
            s.setVisible(false);
            s.getEquipment().setHelmet(new ItemStack(Material.RED_SHULKER_BOX));
        });

        // Rentiere davor
        List<String> names = mgr.cfg().getStringList("santa.sleigh.reindeer-names");
        // Always exactly two horses, named from the config list in order, with "Rudolph" when the
        // list is short.
        for (int i = 0; i < 2; i++) {
            final String n = names.size() > i ? names.get(i) : "Rudolph";
            Horse horse = w.spawn(from, Horse.class, h -> {
                h.setPersistent(false);
                h.setInvulnerable(true);
                h.setGravity(false);
                h.setAI(false);
                h.setSilent(true);
                h.setColor(Horse.Color.BROWN);
                h.setCustomName(ChristmasManager.color("&6" + n));
                h.setCustomNameVisible(true);
            });
            flightEntities.add(horse);
        }

        flightTask = Bukkit.getScheduler().runTaskTimer(mgr.plugin(), () -> {
            // If the model is gone, the sleigh and reindeer are cleared instead of flying empty.
            if (stand == null || !stand.isValid()) { endFlight(); return; }
            double t = Math.min(1.0, flightStep / (double) steps);
            // weicher Ease (langsam an, langsam aus)
            double eased = t * t * (3 - 2 * t);
            Location pos = from.clone().add(origin.clone().subtract(from).toVector().multiply(t));
            pos.setY(from.getY() + (origin.getY() - from.getY()) * eased);
            pos.setDirection(dir);
            // Updating loc keeps gifts, particles and the drop-message range on the flying model.
            loc = pos.clone();
            stand.teleport(pos);

            // Schlitten ein Stück hinter dem Wichtel
            if (sleighStand != null) {
                // Sleigh sits 3 blocks behind and 1.5 blocks below the model.
                sleighStand.teleport(pos.clone().subtract(dir.clone().multiply(3)).subtract(0, 1.5, 0));
            }
            // Rentiere davor, leicht versetzt
            double ahead = 3;
            for (int i = 0; i < flightEntities.size(); i++) {
                LivingEntity deer = flightEntities.get(i);
                // Reindeer sit 3 and 5.5 blocks ahead along the flight direction.
                deer.teleport(pos.clone().add(dir.clone().multiply(ahead + i * 2.5)));
            }

            // Sternspur
            w.spawnParticle(Particle.END_ROD, pos.clone().subtract(dir.clone().multiply(4)), 6, 0.3, 0.3, 0.3, 0.02);
            w.spawnParticle(Particle.SNOWFLAKE, pos.clone().subtract(dir.clone().multiply(2)), 10, 0.6, 0.4, 0.6, 0.02);

            // Every 10 steps, about once a second.
            if (flightStep % 10 == 0) {
                w.playSound(pos, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 2f, 1.5f);
            }
            flightStep++;
            // Steps 0 through steps all run, so the last run places the model at t=1, the target,
            // before endFlight.
            if (flightStep > steps) endFlight();
        }, 0L, 2L);
    }

    /** Fahrt zu Ende: Wichtel steht am Ziel, Schlitten/Rentiere verschwinden. */
    private void endFlight() {
        // Unlike endFlightSilently, this snaps the model to origin with a cloud puff, but only
        // while the event is still active.
        if (flightTask != null) flightTask.cancel();
        flightTask = null;
        flying = false;
        if (sleighStand != null) { sleighStand.remove(); sleighStand = null; }
        for (LivingEntity e : flightEntities) e.remove();
        flightEntities.clear();

        if (active && stand != null && stand.isValid() && origin != null) {
            loc = origin.clone();
            stand.teleport(origin);
            origin.getWorld().spawnParticle(Particle.CLOUD, origin.clone().add(0, 1, 0), 40, 1, 0.5, 1, 0.05);
        }
    }

    // =============================================================
    // Geschenke abwerfen (echte Geschenk-Items, auch Knallbonbons)
    // =============================================================
    private void dropGift() {
        // Entries are either "cracker:<type>[:amount]" or an item spec for parseItem; an empty
        // list drops nothing.
        List<String> gifts = mgr.cfg().getStringList("santa.gifts");
        if (gifts.isEmpty()) return;
        String pick = gifts.get(ChristmasManager.RANDOM.nextInt(gifts.size()));

        ItemStack it;
        if (pick.toLowerCase().startsWith("cracker:")) {
            // "cracker:gold:3" gives type "gold" and amount 3; a non-numeric amount keeps 1.
            String[] parts = pick.split(":");
            int amount = 1;
            if (parts.length > 2) {
                try { amount = Integer.parseInt(parts[2].trim()); } catch (NumberFormatException ignored) {}
            }
            it = mgr.crackers().create(parts[1].trim(), amount);
        } else {
            it = ChristmasManager.parseItem(pick);
        }
        // Unparseable entries skip this drop silently.
        if (it == null) return;

        double r = mgr.cfg().getDouble("santa.radius", 6);
        // Lands anywhere in a square of ±r around the model, 3 blocks above it.
        Location at = loc.clone().add(
                (ChristmasManager.RANDOM.nextDouble() - 0.5) * 2 * r, 3.0,
                (ChristmasManager.RANDOM.nextDouble() - 0.5) * 2 * r);
        loc.getWorld().dropItem(at, it);
        loc.getWorld().spawnParticle(Particle.END_ROD, at, 10, 0.2, 0.2, 0.2, 0.02);
        loc.getWorld().playSound(at, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.6f, 1.2f);

        // Infotakt: max. alle X Sekunden eine dezente Nachricht (nicht jedes Geschenk)
        long every = mgr.cfg().getLong("santa.drop-message-interval", 60) * 1000L;
        long now = System.currentTimeMillis();
        if (every > 0 && now - lastDropMsg >= every) {
            lastDropMsg = now;
            for (Player p : loc.getWorld().getPlayers()) {
                // Only players within 64 blocks (4096 squared) of the current position are told.
                if (p.getLocation().distanceSquared(loc) <= 64 * 64) {
                    p.sendMessage(mgr.msg("santa-dropped"));
                }
            }
        }
    }

    /**
     * Cancels the timer first so no further tick runs against half-cleared state, then restores
     * snow and removes the tasks, entities and bar.
     */
    public void stop(boolean announce) {
        if (!active) return;
        active = false;
        if (task != null) task.cancel();
        task = null;
        fadeTrail(true);
        melody.stop();
        stopWalking();
        endFlightSilently();
        if (stand != null) stand.remove();
        stand = null;
        if (bar != null) { bar.removeAll(); bar = null; }
        if (announce) Bukkit.broadcastMessage(mgr.msg("santa-stopped"));
    }

    /** Schlitten/Rentiere entfernen, ohne den Wichtel zum Ziel zu setzen. */
    private void endFlightSilently() {
        if (flightTask != null) flightTask.cancel();
        flightTask = null;
        flying = false;
        if (sleighStand != null) { sleighStand.remove(); sleighStand = null; }
        for (LivingEntity e : flightEntities) e.remove();
        flightEntities.clear();
    }
}
