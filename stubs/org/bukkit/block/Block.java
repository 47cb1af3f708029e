// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Snow;

/** A view of one position in a world; its type and data live in the world. */
public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }

    public Material getType() { return world.blockData(x, y, z).getMaterial(); }
    public void setType(Material m) { setType(m, true); }
    /** Physics is not simulated, so applyPhysics changes nothing. */
    public void setType(Material m, boolean applyPhysics) { world.setBlock(x, y, z, m.createBlockData(), null); }

    public BlockData getBlockData() { return world.blockData(x, y, z).clone(); }
    public void setBlockData(BlockData d) { setBlockData(d, true); }
    public void setBlockData(BlockData d, boolean applyPhysics) { world.setBlock(x, y, z, d.clone(), null); }

    /** A snapshot; player and mob heads give a {@link Skull}. */
    public BlockState getState() {
        String n = getType().name();
        return n.endsWith("_HEAD") || n.endsWith("_SKULL") ? new Skull(this) : new BlockState(this);
    }

    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }
    public Block getRelative(BlockFace f) { return getRelative(f, 1); }
    public Block getRelative(BlockFace f, int n) { return getRelative(f.getModX() * n, f.getModY() * n, f.getModZ() * n); }

    public boolean isLiquid() { return getType() == Material.WATER || getType() == Material.LAVA; }

    /** Nothing to collide with: air, plants, liquids, a single snow layer. */
    public boolean isPassable() {
        BlockData d = world.blockData(x, y, z);
        return d instanceof Snow s ? s.getLayers() <= 1 : !d.getMaterial().isSolid();
    }

    @Override public boolean equals(Object o) {
        return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }
    @Override public int hashCode() { return (x * 31 + y) * 31 + z; }
    @Override public String toString() { return "Block{" + world.getName() + "," + x + "," + y + "," + z + "=" + getType() + "}"; }
}
