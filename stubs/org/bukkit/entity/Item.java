// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/** A dropped item stack lying in the world. */
public class Item extends Entity {
    private ItemStack stack;

    public Item(Location at) { super(at); }

    /** A copy; changes take effect through setItemStack. */
    public ItemStack getItemStack() { return stack == null ? null : stack.clone(); }
    public void setItemStack(ItemStack s) { stack = s == null ? null : s.clone(); }
}
