// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.inventory.ItemStack;

/** A frame hanging on a block side, holding one item. */
public class ItemFrame extends Entity {
    private BlockFace facing = BlockFace.SOUTH;
    private boolean visible = true, fixed;
    private ItemStack item;

    public ItemFrame(Location at) { super(at); }

    @Override public BlockFace getFacing() { return facing; }
    public boolean setFacingDirection(BlockFace f, boolean force) { facing = f; return true; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean v) { visible = v; }
    public boolean isFixed() { return fixed; }
    public void setFixed(boolean f) { fixed = f; }
    public ItemStack getItem() { return item == null ? null : item.clone(); }
    public void setItem(ItemStack it) { setItem(it, true); }
    public void setItem(ItemStack it, boolean playSound) { item = it == null ? null : it.clone(); }
}
