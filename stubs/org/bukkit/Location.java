// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit;

import java.util.Objects;

import org.bukkit.block.Block;
import org.bukkit.util.Vector;

/** A position with view direction in a world; the change methods return this. */
public class Location implements Cloneable {
    private World world;
    private double x, y, z;
    private float yaw, pitch;

    public Location(World world, double x, double y, double z) { this(world, x, y, z, 0, 0); }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() { return world; }
    public boolean isWorldLoaded() { return world != null && Bukkit.getWorld(world.getName()) == world; }
    public void setWorld(World w) { world = w; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public void setY(double v) { y = v; }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Block getBlock() { return world.getBlockAt(this); }

    public Location add(double dx, double dy, double dz) { x += dx; y += dy; z += dz; return this; }
    public Location add(Vector v) { return add(v.getX(), v.getY(), v.getZ()); }
    public Location subtract(double dx, double dy, double dz) { return add(-dx, -dy, -dz); }
    public Location subtract(Vector v) { return add(-v.getX(), -v.getY(), -v.getZ()); }
    public Location subtract(Location l) { return add(-l.x, -l.y, -l.z); }

    public double distanceSquared(Location o) {
        // Two locations that both have a null world are measured here without complaint, unlike
        // Bukkit, which throws IllegalArgumentException when either world is null.
        if (o == null || o.world != world) throw new IllegalArgumentException("cannot measure across worlds");
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double distance(Location o) { return Math.sqrt(distanceSquared(o)); }
    public Vector toVector() { return new Vector(x, y, z); }

    /** Unit vector of the view: yaw 0 looks to +Z, 90 to -X; pitch 90 looks down. */
    public Vector getDirection() {
        double ry = Math.toRadians(yaw), rp = Math.toRadians(pitch), h = Math.cos(rp);
        return new Vector(-h * Math.sin(ry), -Math.sin(rp), h * Math.cos(ry));
    }

    public Location setDirection(Vector v) {
        double h = Math.sqrt(v.getX() * v.getX() + v.getZ() * v.getZ());
        if (h == 0) {
            pitch = v.getY() > 0 ? -90 : 90;
            return this;
        }
        // Yaw comes out in -180..180 here, while Bukkit wraps it into 0..360: a vector (1, 0, 0)
        // gives atan2(-1, 0) = -90 here but 270 in Bukkit.
        yaw = (float) Math.toDegrees(Math.atan2(-v.getX(), v.getZ()));
        pitch = (float) Math.toDegrees(Math.atan(-v.getY() / h));
        return this;
    }

    @Override public Location clone() { return new Location(world, x, y, z, yaw, pitch); }

    @Override public boolean equals(Object o) {
        return o instanceof Location l && l.world == world && l.x == x && l.y == y && l.z == z
                && l.yaw == yaw && l.pitch == pitch;
    }
    @Override public int hashCode() { return Objects.hash(world, x, y, z, yaw, pitch); }
    @Override public String toString() {
        return "Location{" + (world == null ? null : world.getName()) + "," + x + "," + y + "," + z + "," + yaw + "," + pitch + "}";
    }
}
