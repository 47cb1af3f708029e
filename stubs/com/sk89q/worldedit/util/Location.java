// Stand-in for WorldGuard/WorldEdit (only what WorldGuardHook calls), not part of the plugin.
package com.sk89q.worldedit.util;

/** A position in a world, as WorldEdit hands it to WorldGuard's queries. */
public class Location {
    private final String worldName;
    private final double x;
    private final double y;
    private final double z;

    public Location(String worldName, double x, double y, double z) {
        this.worldName = worldName;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public String getWorldName() { return worldName; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
}
