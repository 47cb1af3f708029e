// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.util;

/** A mutable 3D vector; the change methods return this. */
public class Vector implements Cloneable {
    protected double x, y, z;

    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }

    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }

    @Override public Vector clone() { return new Vector(x, y, z); }
    @Override public boolean equals(Object o) { return o instanceof Vector v && v.x == x && v.y == y && v.z == z; }
    @Override public int hashCode() { return Double.hashCode(x) * 961 + Double.hashCode(y) * 31 + Double.hashCode(z); }
}
