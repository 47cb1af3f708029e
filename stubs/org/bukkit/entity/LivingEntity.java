// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

import standin.StandinServer;

/** An entity with health, equipment, AI and potion effects that run out tick by tick. */
public class LivingEntity extends Entity {
    private boolean ai = true;
    private double health = 20;
    private final EntityEquipment equipment = new EntityEquipment();
    private record Running(PotionEffect effect, long end) {}
    private final Map<PotionEffectType, Running> effects = new LinkedHashMap<>();

    public LivingEntity(Location at) { super(at); }
    protected LivingEntity(Location at, java.util.UUID id) { super(at, id); }

    public boolean hasAI() { return ai; }
    public void setAI(boolean a) { ai = a; }
    public void setRemoveWhenFarAway(boolean r) { }
    public EntityEquipment getEquipment() { return equipment; }
    public double getHealth() { return health; }
    /** Damage taken lowers health (not below 0); invulnerable entities take none. */
    public void damage(double amount) { if (!isInvulnerable()) health = Math.max(0, health - amount); }

    private static long now() { StandinServer s = StandinServer.get(); return s == null ? 0 : s.currentTick(); }

    public boolean addPotionEffect(PotionEffect e) {
        effects.put(e.getType(), new Running(e, now() + e.getDuration()));
        return true;
    }

    /** Effects still running, with the ticks they have left. */
    public Collection<PotionEffect> getActivePotionEffects() {
        List<PotionEffect> out = new ArrayList<>();
        long now = now();
        effects.values().removeIf(r -> r.end <= now);
        for (Running r : effects.values())
            out.add(new PotionEffect(r.effect.getType(), (int) (r.end - now), r.effect.getAmplifier()));
        return out;
    }

    public PotionEffect getPotionEffect(PotionEffectType t) {
        for (PotionEffect e : getActivePotionEffects()) if (e.getType() == t) return e;
        return null;
    }

    public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }

    /** The first block that is not air or liquid along the line of sight, within the distance. */
    public Block getTargetBlockExact(int maxDistance) {
        RayTraceResult r = rayTraceBlocks(maxDistance);
        return r == null ? null : r.getHitBlock();
    }

    /** Steps block by block along the view from the eye; null when nothing is hit in range. */
    public RayTraceResult rayTraceBlocks(double maxDistance) {
        Location eye = getEyeLocation();
        Vector d = eye.getDirection();
        double[] o = {eye.getX(), eye.getY(), eye.getZ()}, dir = {d.getX(), d.getY(), d.getZ()};
        int[] pos = new int[3], step = new int[3];
        double[] next = new double[3], delta = new double[3];
        for (int i = 0; i < 3; i++) {
            pos[i] = (int) Math.floor(o[i]);
            step[i] = dir[i] > 0 ? 1 : dir[i] < 0 ? -1 : 0;
            delta[i] = step[i] == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(dir[i]);
            next[i] = step[i] == 0 ? Double.POSITIVE_INFINITY
                    : (step[i] > 0 ? pos[i] + 1 - o[i] : o[i] - pos[i]) * delta[i];
        }
        BlockFace[][] faces = {{BlockFace.WEST, BlockFace.EAST}, {BlockFace.DOWN, BlockFace.UP},
                {BlockFace.NORTH, BlockFace.SOUTH}};
        BlockFace face = null;
        double t = 0;
        while (t <= maxDistance) {
            Block b = getWorld().getBlockAt(pos[0], pos[1], pos[2]);
            if (!b.getType().isAir() && !b.isLiquid())
                return new RayTraceResult(b, face);
            int a = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            t = next[a];
            next[a] += delta[a];
            pos[a] += step[a];
            face = faces[a][step[a] > 0 ? 0 : 1];
        }
        return null;
    }
}
