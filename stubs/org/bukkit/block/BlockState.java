// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.profile.PlayerProfile;

/** A snapshot of a block that can be written back with update. */
public class BlockState {
    protected final Block block;
    protected BlockData data;
    protected PlayerProfile profile;

    public BlockState(Block block) {
        this(block, block.getBlockData());
        profile = block.getWorld().skullAt(block.getX(), block.getY(), block.getZ());
    }

    /** A state for the block that is not placed yet (e.g. a block about to form or grow). */
    public BlockState(Block block, BlockData data) {
        this.block = block;
        this.data = data.clone();
    }

    public int getX() { return block.getX(); }
    public int getY() { return block.getY(); }
    public int getZ() { return block.getZ(); }
    public Material getType() { return data.getMaterial(); }

    public boolean update(boolean force) { return update(force, true); }

    /** Writes the snapshot back; without force only while the block still has the snapshot's type. */
    public boolean update(boolean force, boolean applyPhysics) {
        if (!force && block.getType() != data.getMaterial()) return false;
        block.getWorld().setBlock(getX(), getY(), getZ(), data.clone(), profile);
        return true;
    }
}
