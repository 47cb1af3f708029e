// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.inventory.ItemStack;

/** A frame hanging on a block side, holding one item. */
public class ItemFrame extends Entity {
    private ItemStack item;

    public ItemFrame(Location at) { super(at); }

    public boolean setFacingDirection(BlockFace f, boolean force) { return true; }
    public void setVisible(boolean v) { }
    public void setFixed(boolean f) { }
    public ItemStack getItem() { return item == null ? null : item.clone(); }
    public void setItem(ItemStack it, boolean playSound) { item = it == null ? null : it.clone(); }
}
