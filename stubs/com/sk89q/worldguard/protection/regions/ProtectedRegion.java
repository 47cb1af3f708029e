// Stand-in for WorldGuard/WorldEdit (only what WorldGuardHook calls), not part of the plugin.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.util.Location;

/** A box region: id (lower case, as WorldGuard keeps ids), world name and two corners. */
public class ProtectedRegion {
    private final String id;
    private final String world;
    private final double[] min;
    private final double[] max;

    public ProtectedRegion(String id, String world, double x1, double y1, double z1, double x2, double y2, double z2) {
        this.id = id.toLowerCase();
        this.world = world;
        this.min = new double[] {Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2)};
        this.max = new double[] {Math.max(x1, x2) + 1, Math.max(y1, y2) + 1, Math.max(z1, z2) + 1};
    }

    public String getId() { return id; }

    boolean contains(Location l) {
        return world.equals(l.getWorldName()) && l.getX() >= min[0] && l.getX() < max[0]
                && l.getY() >= min[1] && l.getY() < max[1] && l.getZ() >= min[2] && l.getZ() < max[2];
    }
}
